/*
 * Builds a BusTrip from a prediction cache. Trip id, line and destination come from the first
 * prediction the cache's iterator yields, and the whole cache is passed on as the trip's
 * predictions.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.transport.DataCache;

public class BusTripFromBusPredictionsBuilder
    implements BusTrip.IBuilder
{
    private DataCache<BusPrediction> _busPredictions = new DataCache<BusPrediction>();
    private BusPrediction _busPrediction;
    
    public BusTripFromBusPredictionsBuilder( DataCache<BusPrediction> busPredictions )
    {
        _busPredictions = busPredictions;
        // The cache must hold at least one prediction, since that first prediction supplies every
        // field except the predictions themselves.
        _busPrediction = busPredictions.getIterator().next();
    }
    
    public Object getTripId()
    {
        return( _busPrediction.busTripId );
    }
    
    public Object getBusLineId()
    {
        return( _busPrediction.busLineId );
    }
    
    public String getDestinationText()
    {
        return( _busPrediction.destinationText );
    }
    
    public DataCache<BusPrediction> getBusPredictions()
    {
        return( _busPredictions );
    }
}
