/*
 * One predicted bus arrival at a stop, filled field by field or from an IBuilder such as
 * BusPredictionJsonBuilder. Predictions sort from earliest to latest estimated time, and each
 * expires once the current time passes expireTime.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.lib.LibFuncs;

public class BusPrediction
    implements Comparable<BusPrediction>
{
    public Object busStopId;
    public String stopPointName;
    public String busLineId;
    public Object busTripId;
    public int visitNumber;
    public long estimatedTime;
    public long expireTime;
    public String destinationText;
    public Object vehicleId;

    public BusPrediction()
    {
    }

    /**
     * Each getter is called once, so a builder that parses text can throw from here.
     */
    public BusPrediction( IBuilder builder )
    {
        busStopId = builder.getBusStopId();
        stopPointName = builder.getStopPointName();
        busLineId = builder.getBusLineId();
        destinationText = builder.getDestinationText();
        vehicleId = builder.getVehicleId();
        busTripId = builder.getBusTripId();
        visitNumber = builder.getVisitNumber();
        estimatedTime = builder.getEstimatedTime();
        expireTime = builder.getExpireTime();
    }

    /**
     * Example: stop "123", trip "45" and time 1000 give "123:45:1000"; both ids must be non-null.
     */
    public Object getId()
    {
        String id = busStopId.toString() + ":" + busTripId.toString() + ":" + String.valueOf( estimatedTime );
        return( id );
    }

    // Earlier -> later
    public int compareTo( BusPrediction another )
    {
        // Explicit comparisons avoid the overflow that subtracting two longs and casting to int
        // could cause.
        return( another.estimatedTime < estimatedTime ? 1 : another.estimatedTime > estimatedTime ? -1 : 0 );
    }

    public boolean isExpired()
    {
        // Expired only strictly after expireTime.
        return( LibFuncs.now() > expireTime );
    }

    public interface IBuilder
    {
        public Object getBusStopId();

        public String getStopPointName();

        public String getBusLineId();

        public String getDestinationText();

        public Object getVehicleId();

        public Object getBusTripId();

        public int getVisitNumber();

        public long getEstimatedTime();

        public long getExpireTime();
    }
}
