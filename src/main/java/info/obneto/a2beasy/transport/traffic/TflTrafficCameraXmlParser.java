/*
 * Turns TfL's camera list XML into a DataCache of TrafficCamera objects using an Android pull
 * parser. parse positions the parser on the root element, and readFeed walks its children, passing
 * header elements to readHeader and camera lists to readCamerList, which calls readCamera for each
 * camera element. Unrecognised elements are passed over with skipElement, and next, readString,
 * readDouble, getAttributes and _namespace come from the XmlParser base class. The expiry is
 * non-zero only when the feed has both a publish time and at least one camera.
 */
package info.obneto.a2beasy.transport.traffic;

import android.util.Xml;

import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TflTrafficCameraXmlParser extends XmlParser {
    /**
     * Element and attribute names expected in the feed, compared against parser.getName() by exact
     * string match.
     */
    private final static String _syndicatedFeed = "syndicatedFeed";
    private final static String _header = "header";
    private final static String _publishDateTime = "publishDateTime";
    private final static String _cameraList = "cameraList";
    private final static String _rooturl = "rooturl";
    private final static String _camera = "camera";
    private final static String _id = "id";
    private final static String _available = "available";
    private final static String _location = "location";
    private final static String _file = "file";
    private final static String _captureTime = "captureTime";
    private final static String _lat = "lat";
    private final static String _lng = "lng";
    private final static String _postCode = "postCode";

    /**
     * Every exception, including malformed XML and I/O errors, is wrapped in TflApiException. The
     * input stream is always closed, and any failure to close it is ignored.
     */
    public DataCache<TrafficCamera> parse(InputStream inStream) throws TflApiException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns element names as written, which is
            // what the string constants are matched against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser work out the document encoding itself.
            parser.setInput(inStream, null);
            // nextTag moves past the prolog and whitespace to the root start tag, which readFeed
            // then requires to be syndicatedFeed.
            parser.nextTag();
            return readFeed(parser);
        } catch (Exception e) {
            throw new TflApiException("Exception while parsing TFL traffic camera API response XML!", e);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {}
        }
    }
    
    private DataCache<TrafficCamera> readFeed(XmlPullParser parser)
            throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, _namespace, _syndicatedFeed);
        Header header = null;
        CameraList cameraList = null;
        // Each child reader consumes its element up to that element's own end tag, so the END_TAG
        // that stops this loop is the end of syndicatedFeed itself. Text and other non-start
        // events are passed over.
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals(_header)) {
                header = readHeader(parser);
            } else if (name.equals(_cameraList)) {
                cameraList = readCamerList(parser);
            } else {
                skipElement(parser);
            }
        }
        // An expiry of 0 makes the DAO treat the data as stale at once. For example, a feed with a
        // header but no cameras is returned with expiry 0 and is refetched on the next call.
        long expiry = 0;
        if (header != null && !LibFuncs.isNullOrEmpty(header.publishDateTimeString) &&
        	cameraList != null && cameraList.cameras.size() > 0) {
        	expiry = LibFuncs.now() + Settings.trafficCameraStaticDataTtl; // 2 mins from now
        }
        // A feed without a cameraList element still yields an empty, non-null list.
        final List<TrafficCamera> cameras = (cameraList != null) ? cameraList.cameras : new ArrayList<TrafficCamera>();
        final DataCache<TrafficCamera> result = new DataCache<TrafficCamera>(cameras, expiry);
        return result;
    }
    
    private Header readHeader(XmlPullParser parser) 
            throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, _namespace, _header);
        final Header header = new Header();
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals(_publishDateTime)) {
            	header.publishDateTimeString = readString(parser, name);
            } else {
                skipElement(parser);
            }
        }
        return header;
    }

    /**
     * Only the publish time is kept, and its "" default lets readFeed test it the same way whether
     * or not the element was present.
     */
    final class Header {
    	String publishDateTimeString = "";
    }
    
    final class CameraList {
    	String rooturl = "";
    	List<TrafficCamera> cameras = new ArrayList<TrafficCamera>();
    }

    private CameraList readCamerList(XmlPullParser parser) 
            throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, _namespace, _cameraList);
        final CameraList cameraList = new CameraList();
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals(_rooturl)) {
            	cameraList.rooturl = readString(parser, name);
            } else if (name.equals(_camera)) {
            	TrafficCamera tc = readCamera(parser);
                if (tc != null) {
                	cameraList.cameras.add(tc);
                }
            } else {
                skipElement(parser);
            }
        }
        return cameraList;
    }
    
    /**
     * The id and available attributes are read while the parser is still on the camera start tag,
     * before next() moves past it. Latitude and longitude default to 0.0 and are applied once
     * after the loop, so their order in the XML does not matter; a camera with only
     * <lat>51.5</lat> ends up at (51.5, 0.0).
     */
    private TrafficCamera readCamera(XmlPullParser parser) 
            throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, _namespace, _camera);
        TrafficCamera tc = new TrafficCamera();
        HashMap<String, String> attributes = getAttributes(parser);
        tc.setId(attributes.get(_id));
        tc.available = LibFuncs.toBoolean(attributes.get(_available));
        double latitude = 0.0;
        double longitude = 0.0;
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals(_location)) { 
            	tc.locationName = readString(parser, name);
            } else if (name.equals(_file)) { 
            	tc.file = readString(parser, name);
            } else if (name.equals(_captureTime)) { 
            	tc.captureTimeString = readString(parser, name);
            } else if (name.equals(_lat)) { 
            	latitude = readDouble(parser, name);
            } else if (name.equals(_lng)) { 
            	longitude = readDouble(parser, name);
            } else if (name.equals(_postCode)) { 
            	tc.postCode = readString(parser, name);
            } else {
                skipElement(parser);
            }
        }
        tc.setLatLng(latitude, longitude);
        return tc;
    }
}
