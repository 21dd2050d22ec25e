/*
 * Shared named coordinates, in latitude and longitude degrees, plus integer constants named as
 * meter counts for distances and radii.
 */
package info.obneto.gmaps;

import com.google.android.gms.maps.model.LatLng;

public final class GmapConsts {

	public static final LatLng WATERLOO_BRIDGE = new LatLng(51.509871, -0.118178);
	public static final LatLng HOLBORN = new LatLng(51.516434, -0.119190);
	public static final LatLng VICTORIA = new LatLng(51.496962, -0.139460);
	public static final LatLng CHELSEA_BRIDGE = new LatLng(51.488011, -0.148337);
	public static final LatLng PICCADILLY_CIRCUS = new LatLng(51.509954, -0.134508);
	public static final LatLng DIVEWISE = new LatLng(35.925101, 14.493373);
	public static final LatLng MALTA = new LatLng(35.891754, 14.448466);

	/**
	 * These are plain ints; GmapFuncs.distanceBetween and MapMarkerCache.pruneMarkers work in
	 * meters, so comparing against these values is meaningful only under that reading.
	 */
	public static final int _10_METERS = 10;
	public static final int _50_METERS = 50;
	public static final int _100_METERS = 100;
	public static final int _200_METERS = 200;
	public static final int _300_METERS = 300;
	public static final int _400_METERS = 400;
	public static final int _500_METERS = 500;
	public static final int _600_METERS = 600;
	public static final int _800_METERS = 800;
	public static final int _1500_METERS = 1500;
	public static final int _5000_METERS = 5000;

}
