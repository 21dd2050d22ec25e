/*
 * Holds a background task's outcome: a value on success, or a throwable plus an optional message
 * that otherwise stays empty.
 */
package info.obneto.lib;

public class AsyncTaskResult<T> {
	private String _message = LibConsts.EMPTYSTRING;
	private T _value;
	private Throwable _exception;
	
	public AsyncTaskResult(T value) {
		_value = value;
	}
	
	public AsyncTaskResult(Throwable exception) {
		_exception = exception;
	}
	
    public AsyncTaskResult(String message, Throwable exception) {
		this(exception);
		_message = message;
	}

	public T getValue() {
		return _value;
	}
	
	public Throwable getException() {
		return _exception;
	}
	
	public String getMessage() {
		return _message;
	}
	
	/**
	 * Judged by the value alone: a null value means failure, even when no exception was given.
	 */
	public boolean isSucessful() {
		return (_value != null);
	}
}
