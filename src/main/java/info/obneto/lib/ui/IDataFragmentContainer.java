package info.obneto.lib.ui;

/**
 * Implementers need only be able to show or hide their progress bar.
 */
public interface IDataFragmentContainer {
	/** Shows or hides the progressbar of this container. */
	public void setProgressBarVisible(boolean visible);

}
