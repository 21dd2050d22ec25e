/*
 * A geolocated bus stop with its own caches of arrival predictions and stop messages. Each cache
 * is replaced whole by its setter and checked for staleness through DataCache.isStale. Both start
 * as empty DataCache instances.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.gmaps.GeolocatedEntity;
import info.obneto.lib.LibFuncs;

public class BusStop
    extends GeolocatedEntity
{
    public String stopPointIndicator;
    public String stopPointName;
    public String towards;
    private DataCache<BusPrediction> _predictions = new DataCache<BusPrediction>();
    private DataCache<BusStopMessage> _messages = new DataCache<BusStopMessage>();

    public void setPredictions( DataCache<BusPrediction> newPredictions )
    {
        _predictions = newPredictions;
    }

    public DataCache<BusPrediction> getPredictions()
    {
        return( _predictions );
    }

    public boolean isPredictionsStale()
    {
        return( _predictions.isStale() );
    }

    public void setMessages( DataCache<BusStopMessage> newMessages )
    {
        _messages = newMessages;
    }

    public DataCache<BusStopMessage> getMessages()
    {
        return( _messages );
    }

    public boolean isMessagesStale()
    {
        return( _messages.isStale() );
    }

    /**
     * Example: name "High Street" with indicator "B" gives "High Street (B)". A null or empty
     * indicator, or the literal text "null", gives the name alone.
     */
    public String getTitle()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( stopPointName );
        if( LibFuncs.isNullOrEmpty( stopPointIndicator ) == false && stopPointIndicator.equals( "null" ) == false )
        {
            sb.append( " (" + stopPointIndicator + ")" );
        }
        return( sb.toString() );
    }
}
