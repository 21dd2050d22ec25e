/*
 * Turns the TFL bicycle hire XML feed into a DataCache of BicycleStation with a pull parser. parse
 * sets up the parser and wraps every failure as TflApiException. readFeed walks the root stations
 * element, passes each station element to readStation and skips any other element. readStation
 * returns null for stations that are not installed, are locked, are not yet installed or are
 * already removed, and those stations are dropped. Expiry comes from the root's lastUpdate
 * attribute plus a TTL. It is pushed further out when every station parsed and at least one was
 * kept.
 */
package info.obneto.a2beasy.transport.bicycle;

import android.util.Xml;

import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TflBicycleStationXmlParser
    extends XmlParser
{
    /**
     * Element and attribute names of the feed, matched exactly as the parser reports them with
     * namespaces off.
     */
    private static final String _stations = "stations";
    private static final String _station = "station";
    private static final String _id = "id";
    private static final String _name = "name";
    private static final String _lat = "lat";
    private static final String _long = "long";
    private static final String _install = "installed";
    private static final String _locked = "locked";
    private static final String _installDate = "installDate";
    private static final String _removalDate = "removalDate";
    private static final String _lastUpdate = "lastUpdate";
    private static final String _nbBikes = "nbBikes";
    private static final String _nbEmptyDocks = "nbEmptyDocks";

    /**
     * Catches Exception, so an empty body, malformed XML or a missing or non-numeric lastUpdate
     * all end up as TflApiException; the stream is closed in the finally block.
     */
    public DataCache<BicycleStation> parse( InputStream inStream )
        throws TflApiException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            // A null encoding lets the parser detect the charset from the stream.
            parser.setInput( inStream, null );
            // Moves to the root start tag, which readFeed requires to be stations.
            parser.nextTag();
            return( readFeed( parser ) );
        }
        catch( Exception e )
        {
            throw( new TflApiException( "Exception while parsing TFL bicycle hire API response XML!", e ) );
        }
        finally
        {
            try
            {
                inStream.close();
            }
            catch( IOException e )
            {
            }
        }
    }

    private DataCache<BicycleStation> readFeed( XmlPullParser parser )
        throws XmlPullParserException, IOException
    {
        List<BicycleStation> bsList = new ArrayList<BicycleStation>();

        parser.require( XmlPullParser.START_TAG, _namespace, _stations );
        String lastUpdateString = parser.getAttributeValue( null, _lastUpdate );
        // parseLong throws NumberFormatException when the attribute is absent; that ends the whole
        // parse through the catch in parse.
        long lastUpdate = Long.parseLong( lastUpdateString );
        // Example: lastUpdate 1000000 and a TTL of 60000 give an expiry of 1060000.
        long expiry = lastUpdate + Settings.bicycleStationDataTtl;
        boolean hasParsingErrors = false;
        // Child elements are consumed by readStation or skipElement, and a station that fails is
        // read on to its own end tag, so the END_TAG that ends this loop is the root's.
        while( next( parser ) != XmlPullParser.END_TAG )
        {
            // Text and whitespace between elements are ignored.
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String eName = parser.getName();

            if( eName.equals( _station ) )
            {
                // The depth is recorded so that a failed station can be skimmed to its own end
                // tag.
                int stationDepth = parser.getDepth();
                try
                {
                    BicycleStation bs = readStation( parser );
                    if( bs != null )
                    {
                        // Every station gets the same timestamp, the feed's lastUpdate.
                        bs.timestamp = lastUpdate;
                        // This is set before any extension below, so a station's expiry can be
                        // earlier than the cache's.
                        bs.setExpiry( expiry );
                        bsList.add( bs );
                    }
                }
                catch( XmlPullParserException xpe )
                {
                    Settings.logger.e( "Failed to parse bicycle hire API XML.", xpe );
                    hasParsingErrors = true;
                    // Stops on the END_TAG at the station's depth; the outer next() then moves on
                    // to the next sibling. IOException is not caught and still aborts the parse.
                    while( parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > stationDepth )
                    {
                        next( parser );
                    }
                }
            }
            else
            {
                skipElement( parser );
            }

        }

        // If no parsing errors, and data returned, extend
        // the expiry by an hour.
        if( ( hasParsingErrors == false ) && ( bsList.size() > 0 ) )
        {
            // The extension applies only to the returned cache expiry; in the example above,
            // 1060000 plus the static TTL.
            expiry += Settings.bicycleStationStaticDataTtl;
        }

        DataCache<BicycleStation> result = new DataCache<BicycleStation>( bsList, expiry );
        return( result );

    }

    /**
     * Consumes everything up to the station's end tag; unknown children are skipped and each field
     * keeps the last value read.
     */
    private BicycleStation readStation( XmlPullParser parser )
        throws XmlPullParserException, IOException
    {
        parser.require( XmlPullParser.START_TAG, _namespace, _station );
        BicycleStation bs = new BicycleStation();
        // Missing coordinates stay 0.
        double latitude = 0;
        double longitude = 0;

        boolean installed = false;
        boolean locked = false;
        // A missing installDate stays at the maximum, so the station counts as not yet installed
        // and is dropped; a removalDate of 0 means no removal.
        long installDate = Long.MAX_VALUE;
        long removalDate = 0;

        while( next( parser ) != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String eName = parser.getName();
            if( eName.equals( _id ) )
            {
                bs.setId( readString( parser, eName ) );
            }
            else if( eName.equals( _name ) )
            {
                bs.name = readString( parser, eName );
            }
            else if( eName.equals( _lat ) )
            {
                latitude = readDouble( parser, eName );
            }
            else if( eName.equals( _long ) )
            {
                longitude = readDouble( parser, eName );
            }
            else if( eName.equals( _install ) )
            {
                installed = readBoolean( parser, eName );
            }
            else if( eName.equals( _locked ) )
            {
                locked = readBoolean( parser, eName );
            }
            else if( eName.equals( _installDate ) )
            {
                installDate = readLong( parser, eName );
            }
            else if( eName.equals( _removalDate ) )
            {
                removalDate = readLong( parser, eName );
            }
            else if( eName.equals( _nbBikes ) )
            {
                bs.bicycles = readInt( parser, eName );
            }
            else if( eName.equals( _nbEmptyDocks ) )
            {
                bs.emptyDocks = readInt( parser, eName );
            }
            else
            {
                skipElement( parser );
            }

        }

        // Feed dates are compared directly with LibFuncs.now(). Example: a past installDate with
        // removalDate 0 is kept, but the same station with a past removalDate is dropped.
        if( installed == false )
        {
            bs = null;
        }
        else if( locked == true )
        {
            bs = null;
        }
        else
        {
            long currentDate = LibFuncs.now();
            if( installDate > currentDate )
            {
                bs = null;
            }
            else if( ( removalDate > 0 ) && ( removalDate < currentDate ) )
            {
                bs = null;
            }
            else
            {
                // Coordinates are applied only to stations that pass every check.
                bs.setLatLng( latitude, longitude );
            }
        }

        return( bs );

    }
}
