package info.obneto.lib;

/** Automatically generated resource class. */
public final class R {
	public static final class string {
		/** The android resource id of the 'R.string.app_name' value. */
		public static final int app_name = 0x7f0d0012;
	}
}
