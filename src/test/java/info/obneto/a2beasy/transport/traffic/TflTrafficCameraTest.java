/*
 * Checks TflTrafficCameraDao and TflTrafficCameraXmlParser: cameras by area and by id, a camera
 * image, the parser's fields and expiry, and its failures. Each test first flushes the DAO's
 * cache. parse wraps the given header and camera elements in a feed with a fixed rooturl, and
 * failure runs a parse through FailedReplies so that a hanging parse can't block the test.
 */
package info.obneto.a2beasy.transport.traffic;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.FailedReplies;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.lib.LibFuncs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TflTrafficCameraTest {

	@Before
	public void flush() {
		TflTrafficCameraDao.flushCache();
	}

	private static DataCache<TrafficCamera> parse(String header, String cameras) throws TflApiException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><syndicatedFeed><header>" + header
				+ "</header><cameraList><rooturl>http://x/</rooturl>" + cameras + "</cameraList></syndicatedFeed>";
		return new TflTrafficCameraXmlParser().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	private static Throwable failure(String xml) {
		return FailedReplies.ofParsing(() -> new TflTrafficCameraXmlParser().parse(new ByteArrayInputStream(xml.getBytes())));
	}

	@Test
	public void camerasInRangeByIdAndTheirImages() throws Exception {
		RadiusUpdateCriteria piccadilly = new RadiusUpdateCriteria(new LatLng(51.509954, -0.134508), 500);
		List<Object> ids = new ArrayList<>();
		for (TrafficCamera tc : TflTrafficCameraDao.getWithinRange(piccadilly).getValues()) ids.add(tc.getId());
		// The ids are sorted before comparing, so the order the DAO returns them in does not
		// matter.
		ids.sort(null);
		assertEquals(List.of("00001.06510", "00001.06511", "00001.06512", "00001.06513"), ids);

		TrafficCamera camera = TflTrafficCameraDao.get("00001.06510");
		assertEquals("Piccadilly Circus / Regent St", camera.getTitle());
		assertTrue(camera.available);
		// Cameras that are not available are still returned, with available false.
		assertFalse(TflTrafficCameraDao.get("00001.06513").available);
		// Cached: the same object without a request; an unknown id refetches the list.
		assertSame(camera, TflTrafficCameraDao.get("00001.06510"));
		assertNull(TflTrafficCameraDao.get("00009.99999"));
		assertNotSame(camera, TflTrafficCameraDao.get("00001.06510"));

		// The image is fetched by the camera's file name and must decode to 352 by 288 pixels.
		Bitmap image = TflTrafficCameraDao.getTrafficCameraImage(camera.file);
		assertEquals(352, image.getWidth());
		assertEquals(288, image.getHeight());
	}

	@Test
	public void parserKeepsUnavailableCamerasAndExpiresOnlyAPublishedNonEmptyList() throws Exception {
		String cameras = "<camera id=\"c1\" available=\"false\"><location>Haymarket</location><file>c1.jpg</file>"
				+ "<captureTime>t</captureTime><lat>51.5085</lat><lng>-0.1317</lng><postCode>SW1Y 4QL</postCode></camera>";
		String published = "<publishDateTime>2024-01-01T00:00:00Z</publishDateTime>";
		long before = LibFuncs.now();
		DataCache<TrafficCamera> list = parse(published, cameras);
		long after = LibFuncs.now();
		// A non-empty list with a publish time expires 120000 ms after the parse, as measured
		// between before and after, not after the publish time in the header.
		assertTrue(list.getExpiry() >= before + 120000 && list.getExpiry() <= after + 120000);
		TrafficCamera camera = list.getValues().get(0);
		// The parser keeps a camera that is marked unavailable.
		assertFalse(camera.available);
		assertEquals("c1.jpg", camera.file);
		assertEquals("SW1Y 4QL", camera.postCode);
		assertEquals(51.5085, camera.getLatLng().latitude, 0);
		assertEquals(-0.1317, camera.getLatLng().longitude, 0);

		// With no publishDateTime, or with no cameras, the expiry is 0, which is already in the
		// past.
		assertEquals(0, parse("", cameras).getExpiry());
		assertEquals(0, parse(published, "").getExpiry());
		// A camera left open, a list cut off, and a reply with no body.
		String bad = "<syndicatedFeed><cameraList><camera id=\"c2\"></cameraList></syndicatedFeed>";
		assertTrue(failure(bad) instanceof TflApiException);
		// Cut off before the file element, so the camera and the list are left open.
		assertTrue(failure("<syndicatedFeed><header>" + published + "</header><cameraList>" + cameras.substring(0, cameras.indexOf("<file>"))) instanceof TflApiException);
		assertTrue(FailedReplies.ofNoBody(TflTrafficCameraDao.class, "getTrafficCamerasFromTflApi") instanceof TflApiException);
	}
}
