/*
 * One bus trip, identified by its trip id, holding its line, destination and prediction cache, all
 * taken from an IBuilder. Its staleness is that of its predictions. initFromBuilder is public, so
 * an existing trip can be refilled and every field replaced.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.lib.Entity;

public class BusTrip
    extends Entity
{
    public interface IBuilder
    {
        public Object getTripId();
        
        public Object getBusLineId();
        
        public String getDestinationText();
        
        public DataCache<BusPrediction> getBusPredictions();
    }
    
    private Object _busLineId;
    private String _destinationText;
    /**
     * The constructor always overwrites this through initFromBuilder.
     */
    private DataCache<BusPrediction> _predictions = new DataCache<BusPrediction>();
    
    public BusTrip( IBuilder builder )
    {
        initFromBuilder( builder );
    }
    
    public void initFromBuilder( IBuilder builder )
    {
        setId( builder.getTripId() );
        _busLineId = builder.getBusLineId();
        _destinationText = builder.getDestinationText();
        // The builder's cache is stored as is, so the trip and the builder share the same cache.
        _predictions = builder.getBusPredictions();
    }
    
    public void setPredictions( DataCache<BusPrediction> newPredictions )
    {
        _predictions = newPredictions;
    }
    
    public DataCache<BusPrediction> getPredictions()
    {
        return( _predictions );
    }
    
    public boolean isStale()
    {
        return( _predictions.isStale() );
    }
    
    public Object getLineId()
    {
        return( _busLineId );
    }
    
    public String getDestinationText()
    {
        return( _destinationText );
    }
}
