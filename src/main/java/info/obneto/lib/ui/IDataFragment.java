package info.obneto.lib.ui;

/**
 * Implemented by any fragment whose shown data can be reloaded on request.
 */
public interface IDataFragment {
	/** This procedure is called any time the data shown in this fragment should be updated. */
	public void refreshData();

}
