/*
 * Keeps a process-wide cache of hire stations keyed by station id, filled from the TFL bicycle
 * hire feed and parsed by TflBicycleStationXmlParser. getWithinRange and get both refetch the
 * whole feed once the cache expiry has passed, then answer from the map. getWithinRange filters by
 * distance from a location. get looks up one id and also refetches when that id is missing or that
 * station's own expiry has passed. updateCache builds a new map and then swaps the reference, so
 * the existing map is never altered in place.
 */
package info.obneto.a2beasy.transport.bicycle;

import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.webservices.WebServiceCall;
import info.obneto.a2beasy.webservices.WebServiceClient;
import info.obneto.a2beasy.webservices.WebServiceClientException;
import info.obneto.lib.LibFuncs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TflBicycleStationDao
{
    /**
     * Insertion order follows the feed; a repeated id keeps its first position but holds the last
     * station put.
     */
    private static LinkedHashMap<Object,BicycleStation> _bicycleDataCache = new LinkedHashMap<Object,BicycleStation>();
    /**
     * Starts at 0, so the first call finds the cache stale as long as LibFuncs.now() is positive.
     */
    private static long _expiry = 0;
    
    private static boolean isCacheStale()
    {
        // Stale only strictly after expiry; a time equal to expiry still counts as current.
        return( LibFuncs.now() > _expiry );
    }
    
    public static void flushCache()
    {
        // Empties the map and takes whatever expiry an empty DataCache reports.
        updateCache( new DataCache<BicycleStation>() );
    }
    
    private static void updateCache( DataCache<BicycleStation> newBicycleStationData )
    {
        LinkedHashMap<Object,BicycleStation> newCache = new LinkedHashMap<Object,BicycleStation>();
        for( BicycleStation bs : newBicycleStationData.getValues() )
        {
            newCache.put( bs.getId(), bs );
        }
        _expiry = newBicycleStationData.getExpiry();
        _bicycleDataCache = newCache;
    }
    
    /**
     * Fetches and parses the full feed; client failures are rethrown as TflApiException and
     * nothing here touches the cache.
     */
    private static DataCache<BicycleStation> getBicycleStationsFromTflApi( String serviceUrl )
        throws TflApiException
    {
        Settings.logger.i( "Requesting update from TFL bicycle hire API." );
        WebServiceCall webServiceCall = new WebServiceCall( serviceUrl );
        try
        {
            webServiceCall = (new WebServiceClient()).callWebService( webServiceCall );
        }
        catch( WebServiceClientException wsce )
        {
            throw new TflApiException( "Could not access TFL bicycle hire station data service!", wsce );
        }
        
        Settings.logger.i( "Received response from TFL bicycle hire API." );
        String response = webServiceCall.getResponse();
        // An empty response is only logged and parsing goes on; an empty body then fails in the
        // parser as a TflApiException.
        if( LibFuncs.isNullOrEmpty( response ) )
        {
            Settings.logger.w( "Empty response from TFL bicycle hire API!" );
            response = "";
        }
        // getBytes uses the platform default charset, while the parser is given no encoding and
        // works it out from the bytes.
        InputStream inStream = new ByteArrayInputStream( response.getBytes() );
        TflBicycleStationXmlParser parser = new TflBicycleStationXmlParser();
        DataCache<BicycleStation> latestBicycleStationData = parser.parse( inStream );
        
        // An empty result is only logged; it is still returned and will replace the whole cache.
        if( latestBicycleStationData.getValues().size() == 0 )
        {
            Settings.logger.d( "No bicycle stations returned from TFL bicycle hire API." );
        }
        return(latestBicycleStationData);
    }
    
    /**
     * Takes no criteria, so every refresh fetches every station and filtering happens locally.
     */
    private static String prepareSearchUrl()
    {
        return( Settings.tflCycleHireUpdatesUrl );
    }
    
    /**
     * Example: with radius 500, stations 320 and exactly 500 away are returned and one 501 away is
     * not; units follow distanceTo and getRadius.
     */
    public static DataCache<BicycleStation> getWithinRange( RadiusUpdateCriteria updateCriteria )
        throws A2bEasyException
    {
        if( isCacheStale() == false )
        {
            Settings.logger.d( "Bicycle station DAO data cache is current, expires : " + (new Date(_expiry)).toString() );
        }
        else
        {
            Settings.logger.d( "Bicycle station DAO data cache is stale." );
            String serviceUrl = prepareSearchUrl();
            // If the fetch or parse throws, updateCache is skipped, the old map and expiry remain,
            // and the next call tries again.
            DataCache<BicycleStation> latestBicycleStationData = getBicycleStationsFromTflApi( serviceUrl );
            updateCache( latestBicycleStationData );
        }
        
        List<BicycleStation> list = new LinkedList<BicycleStation>();
        for( BicycleStation bs : _bicycleDataCache.values() )
        {
            double distance = bs.getLocation().distanceTo( updateCriteria.getLocation() );
            if( distance <= updateCriteria.getRadius() )
            {
                list.add( bs );
            }
        }
        // The result carries the cache-wide expiry, not each station's own.
        DataCache<BicycleStation> result = new DataCache<BicycleStation>( list, _expiry );
        return( result );
    }
    
    /**
     * Returns null when the id is still absent after a refetch, so each call with an id missing
     * from the feed triggers a fetch.
     */
    public static BicycleStation get( Object bicycleStationId )
        throws A2bEasyException
    {
        // Validate input parameters
        if( bicycleStationId == null )
        {
            throw( new A2bEasyException( "NULL bicycle station ID passed to DAO!" ) );
        }
        
        boolean refreshCache = false;
        BicycleStation bs;
        if( isCacheStale() == true )
        {
            Settings.logger.d( "Bicycle station DAO data cache is stale." );
            refreshCache = true;
        }
        else
        {
            bs = _bicycleDataCache.get( bicycleStationId );
            if( bs == null )
            {
                Settings.logger.w( "Unknown bicycle station ID passed to DAO! (" + bicycleStationId + ")" );
                refreshCache = true;
            }
            else
            {
                // The parser sets each station's expiry before it adds the static-data extension
                // to the cache expiry, so a station can be stale while the cache is current, which
                // forces a refetch here.
                if( bs.isStale() == false )
                {
                    Settings.logger.d( "Bicycle station DAO details data cache is current, expires : " + (new Date(bs.getExpiry())).toString() );
                    return( bs );
                }
                else
                {
                    Settings.logger.d( "Bicycle station DAO details data cache is stale" );
                    refreshCache = true;
                }
            }
        }
        
        if( refreshCache == true )
        {
            String serviceUrl = prepareSearchUrl();
            DataCache<BicycleStation> latestBicycleStationData = getBicycleStationsFromTflApi( serviceUrl );
            updateCache( latestBicycleStationData );
        }
        
        // Read again because updateCache replaced the map.
        bs = _bicycleDataCache.get( bicycleStationId );
        return( bs );
    }
}
