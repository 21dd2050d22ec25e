/*
 * Serves traffic camera data from one static in-memory map that is replaced wholesale from TfL's
 * camera list XML once its expiry has passed, and downloads individual camera images.
 * getWithinRange and get both check staleness, call getTrafficCamerasFromTflApi (a web service
 * call followed by TflTrafficCameraXmlParser), and then hand the result to updateCache, which
 * swaps in a new map and expiry together. getTrafficCameraImage is independent of the cache: it
 * fetches one image file over HTTP and decodes it into a Bitmap.
 */
package info.obneto.a2beasy.transport.traffic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TflTrafficCameraDao{
    
	@SuppressWarnings("serial")
	private static HashMap<Object, TrafficCamera> _dataCache = new HashMap<Object, TrafficCamera>();
	/**
	 * The parser writes 0 when a feed lacks a publish time or cameras, and with 0 the cache counts
	 * as stale on the next call.
	 */
	private static long _expiry = 0;
	
	/**
	 * The comparison is strict, so at exactly the expiry instant the cache still counts as
	 * current.
	 */
	private static boolean isCacheStale() {
		return (LibFuncs.now() > _expiry);
	}
	
	/**
	 * Installs an empty map and takes whatever expiry an empty DataCache carries.
	 */
	public static void flushCache() {
		updateCache(new DataCache<TrafficCamera>());
	}
    
	/**
	 * Builds a fresh map and then reassigns the field, so a loop already iterating the old map is
	 * not affected by the rebuild. If the feed repeats an ID, the later camera wins.
	 */
	private static void updateCache(DataCache<TrafficCamera> newTrafficCameraData) {
		final HashMap<Object, TrafficCamera> newCache = new HashMap<Object, TrafficCamera>();
		for(TrafficCamera tc : newTrafficCameraData.getValues()) {
			newCache.put(tc.getId(), tc);
		}
		_expiry = newTrafficCameraData.getExpiry();
		_dataCache = newCache;
    }
    
	private static DataCache<TrafficCamera> getTrafficCamerasFromTflApi(String serviceUrl) throws TflApiException {
		Settings.logger.i("Requesting update from TFL traffic camera API.");
		WebServiceCall webServiceCall = new WebServiceCall(serviceUrl);
		try {
			webServiceCall = new WebServiceClient().callWebService(webServiceCall);
		} catch (WebServiceClientException wsce) {
			throw new TflApiException("Could not access TFL traffic camera data service!", wsce);
		}
		
		Settings.logger.i("Received response from TFL traffic camera API.");
		String response = webServiceCall.getResponse();
		// A null response becomes an empty string so that getBytes can run; the parser then
		// decides what an empty document yields.
		if (LibFuncs.isNullOrEmpty(response)) {
			Settings.logger.w("Empty response from TFL traffic camera API!");
			response = "";
		}

		// getBytes uses the platform default charset to turn the text back into bytes for the pull
		// parser.
		final InputStream inStream = new ByteArrayInputStream(response.getBytes());
		final TflTrafficCameraXmlParser parser = new TflTrafficCameraXmlParser();
		final DataCache<TrafficCamera> latestTrafficCameraData = parser.parse(inStream); 
		if (latestTrafficCameraData.getValues().size() == 0) Settings.logger.d("No traffic cameras returned from TFL traffic camera API.");
		return latestTrafficCameraData; 
	}
	
	private static String prepareSearchUrl() {
		return Settings.tflTrafficCameraMaterListUrl;	
	}
	
	/**
	 * If the cache is stale it is refreshed first, and an API or parse failure propagates with the
	 * cache left unchanged. The result is every cached camera whose distance from the criteria
	 * location is at most the radius, and it carries the cache's expiry.
	 */
	public static DataCache<TrafficCamera> getWithinRange(RadiusUpdateCriteria updateCriteria) throws A2bEasyException {
		if (!isCacheStale()) {
			Settings.logger.d("Traffic camera DAO data cache is current, expires : " + new Date(_expiry).toString());
		} else {
			Settings.logger.d("Traffic camera DAO data cache is stale.");
			final String serviceUrl = prepareSearchUrl();
			final DataCache<TrafficCamera> latestTrafficCameraData = getTrafficCamerasFromTflApi(serviceUrl);
			updateCache(latestTrafficCameraData);
		}
		final List<TrafficCamera> list = new LinkedList<TrafficCamera>();
		for (TrafficCamera tc : _dataCache.values()) {
			final double distance = tc.getLocation().distanceTo(updateCriteria.getLocation());
			// The bound is inclusive, so with a radius of 500 a camera at exactly 500 is returned.
			if (distance <= updateCriteria.getRadius()) {
				list.add(tc);
			}
		}
		final DataCache<TrafficCamera> result = new DataCache<TrafficCamera>(list, _expiry);
		return result;
	}
	
	/**
	 * A fresh cached camera is returned directly. A stale cache, or an ID missing from a fresh
	 * cache, triggers one full-list refresh followed by a second lookup, which yields null if the
	 * ID is still unknown. An unknown ID therefore refetches the whole list on every call.
	 */
	public static TrafficCamera get(Object trafficCameraId) throws A2bEasyException {
		if (trafficCameraId == null) throw new A2bEasyException("NULL traffic camera ID passed to DAO!");
		boolean refreshCache = false;
		if (isCacheStale()) {
			Settings.logger.d("Traffic camera DAO data cache is stale.");
			refreshCache = true;
		} else {
			final TrafficCamera tc = _dataCache.get(trafficCameraId);
			if (tc != null) {
				Settings.logger.d("Traffic camera DAO details data cache is current, expires : " + new Date(tc.getExpiry()).toString());
				return tc;
			} else {
				Settings.logger.w("Unknown traffic camera ID passed to DAO! (" + trafficCameraId + ")");
				refreshCache = true;
			}
		}
		if (refreshCache) {
			final String serviceUrl = prepareSearchUrl();
			final DataCache<TrafficCamera> latestTrafficCameraData = getTrafficCamerasFromTflApi(serviceUrl);
			updateCache(latestTrafficCameraData);
		}
		final TrafficCamera tc = _dataCache.get(trafficCameraId);
		return tc;
	}
	
	/**
	 * The filename is appended directly to the base URL. BufferedHttpEntity reads the whole body
	 * into memory before decoding, and BitmapFactory.decodeStream returns null for data it cannot
	 * decode. Any failure is logged and wrapped in A2bEasyException, and the finally block shuts
	 * the client's connection manager down whether or not the call succeeded.
	 */
	public static Bitmap getTrafficCameraImage(String imageFilename) throws A2bEasyException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(Settings.tflTrafficCameraBaseUrl);
			sb.append(imageFilename);
			final String urlString = sb.toString();
			URL url = new URL(urlString);
		    HttpGet httpRequest = new HttpGet(url.toURI());

		    HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
		    BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
		    InputStream inputStream = bufferedHttpEntity.getContent();
		    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		    return bitmap;
		} catch (Exception e) {
			final String message = "Exception while fetching traffic camera image from TFL."; 
			Settings.logger.e(message, e);
			throw new A2bEasyException(message, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
