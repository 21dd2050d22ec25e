/*
 * Maps one array of string fields to BusPrediction.IBuilder by fixed position: 1 name, 2 stop id,
 * 3 visit number, 4 line, 5 destination, 6 vehicle, 7 trip, 8 estimated time and 9 expiry, with
 * index 0 unread. The array needs at least ten entries. Numeric fields are parsed on each call and
 * throw NumberFormatException on bad text.
 */
package info.obneto.a2beasy.transport.bus;

public class BusPredictionJsonBuilder
    implements BusPrediction.IBuilder
{
    /**
     * The caller's array is kept by reference.
     */
    private String[] _fields;

    public BusPredictionJsonBuilder( String[] fields )
    {
        _fields = fields;
    }

    public Object getBusStopId()
    {
        return _fields[2];
    }

    public String getStopPointName()
    {
        return _fields[1];
    }

    public String getBusLineId()
    {
        return _fields[4];
    }

    public String getDestinationText()
    {
        return _fields[5];
    }

    public Object getVehicleId()
    {
        return _fields[6];
    }

    public Object getBusTripId()
    {
        return _fields[7];
    }

    public int getVisitNumber()
    {
        return Integer.parseInt( _fields[3] );
    }

    public long getEstimatedTime()
    {
        return Long.parseLong( _fields[8] );
    }

    public long getExpireTime()
    {
        return Long.parseLong( _fields[9] );
    }
}
