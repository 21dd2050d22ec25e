/*
 * Holds one traffic camera read from the camera list, with its position handled by
 * GeolocatedEntity, plus one cached image frame that has its own expiry separate from the camera
 * data's. setSingleFrame stamps that expiry, and isSingleFrameExpired tells callers when the frame
 * must be fetched again.
 */
package info.obneto.a2beasy.transport.traffic;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.common.Settings;
import info.obneto.gmaps.GeolocatedEntity;
import info.obneto.lib.LibFuncs;

public class TrafficCamera extends GeolocatedEntity{
	
	public boolean available;
	public String locationName;
	public String file;
	public String captureTimeString;
	public LatLng latLng;
	public String postCode;
	
	private Bitmap _singleFrame;
	private long _singleFrameExpiry = 0;
	
	public String getTitle() {
		final StringBuffer sb = new StringBuffer();
		sb.append(locationName);
		return sb.toString();
	}
	
	/**
	 * The frame counts as expired when none is held or once the current time is past its expiry;
	 * storing null resets the expiry to 0.
	 */
	public boolean isSingleFrameExpired() {
		return ((_singleFrame == null) || (LibFuncs.now() > _singleFrameExpiry));
	}
	
	public Bitmap getSingleFrame() {
		return _singleFrame;
	}
	
	public void setSingleFrame(Bitmap singleFrame) {
		_singleFrame = singleFrame;
		if (_singleFrame == null) {
			_singleFrameExpiry = 0;
		} else {
			_singleFrameExpiry = LibFuncs.now() + Settings.trafficCameraImageTtl; // 1 min from now
		}
	}
}
