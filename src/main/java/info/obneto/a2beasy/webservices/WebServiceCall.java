/*
 * Describes one web service request: its URL, a random UUID that identifies it, and its outcome.
 * The response starts as an empty string and is filled in through the protected setters.
 */
package info.obneto.a2beasy.webservices;

import java.util.UUID;

public class WebServiceCall {

	private UUID _uuid;
	private String _url;
	private String _response;
	private Throwable _throwable;
	private boolean _isComplete;

	public WebServiceCall(String url) {
		_uuid = UUID.randomUUID();
		_url = "";
		_response = "";
		_throwable = null;
		_isComplete = false;
		_url = url;
	}

	/**
	 * Only a response marks the call complete; setThrowable does not, so a failed call can report
	 * isFailed true while isComplete stays false.
	 */
	protected void setResponse(String response) {
		_response = response;
		_isComplete = true;
	}

	protected void setThrowable(Throwable throwable) {
		_throwable = throwable;
	}

	public UUID getUuid() {
		return _uuid;
	}

	public String getUrl() {
		return _url;
	}

	public String getResponse() {
		return _response;
	}

	public boolean isComplete() {
		return _isComplete;
	}

	public boolean isFailed() {
		return _throwable != null;
	}

	public Throwable getThrowable() {
		return _throwable;
	}

}
