/*
 * Holds shared constants: a regular expression that splits comma-separated lines while keeping
 * quoted text whole, and map areas built as bounds from southwest and northeast corner points.
 */
package info.obneto.a2beasy.common;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class AppConsts {

    public static final long ImmutableEntityTypeId_StatusType = 1;
    public static final String regex_otherThanQuote = " [^\"] ";
    public static final String regex_quotedString = String.format(" \" %s* \" ", regex_otherThanQuote);
    /**
     * Free-spacing mode ignores the literal spaces, so a comma matches only when the rest of the
     * line holds whole quoted strings; splitting 1,"a,b",2 gives 1, "a,b" and 2.
     */
    public static final String regex_TflJsonNoFieldsnamesParser = String.format("(?x) ,          (?=          (            %s*        %s       )*         %s*        $        )          ", regex_otherThanQuote, regex_quotedString, regex_otherThanQuote);
    public static final LatLng TFL_BUS_AREA_SW = new LatLng(51.238706, -0.574265);
    public static final LatLng TFL_BUS_AREA_NE = new LatLng(51.762740, 0.554581);
    public static final LatLngBounds TFL_BUS_AREA_BOUNDS = new LatLngBounds(TFL_BUS_AREA_SW, TFL_BUS_AREA_NE);
    //Traffic cameras use the same area as the buses
    public static final LatLngBounds TFL_TRAFFICCAM_AREA_BOUNDS = new LatLngBounds(TFL_BUS_AREA_SW, TFL_BUS_AREA_NE);
    private static final LatLng BICYCLESTATION_SW = new LatLng(51.477427, -0.239153);
    private static final LatLng BICYCLESTATION_NE = new LatLng(51.559570, 0.013704);
    public static final LatLngBounds BICYCLESTATION_BOUNDS = new LatLngBounds(BICYCLESTATION_SW, BICYCLESTATION_NE);
}
