/*
 * Writes to Android's Log under one tag, with every level method doing nothing when the logger was
 * built disabled. The toast variants log first, then show a short toast that is likewise
 * suppressed when disabled.
 */
package info.obneto.lib;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Logger {
	private String _logTag;
	private boolean _isEnabled = false;
	
	public boolean isEnabled(){
		return _isEnabled;
	}
	
	public String getLogTag(){
		return _logTag;
	}
	
	public Logger(String logTag, boolean isEnabled){
		_logTag=logTag;
		_isEnabled=isEnabled;
	}
	
	/**
	 * Unlike the other toast methods, this one skips the isEnabled check, so the user sees the
	 * message even when logging is off; only the log line is suppressed.
	 */
	public void showUserError(Context context,String msg, Throwable e){
		e(msg,e);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	public void e(String msg){
		if(isEnabled()) Log.e(getLogTag(),msg);
	}
	
	public void e(String msg,Throwable t){
		if(isEnabled()) Log.e(getLogTag(),msg,t);
	}
	
	public void w(String msg){
		if(isEnabled()) Log.w(getLogTag(),msg);
	}
	
	public void i(String msg){
		if(isEnabled()) Log.i(getLogTag(),msg);
	}
	
	public void d(String msg){
		if(isEnabled()) Log.d(getLogTag(),msg);
	}
	
	public void v(String msg){
		if(isEnabled()) Log.v(getLogTag(),msg);
	}
	
	/**
	 * Shared by eToast, wToast and dToast, all of which log before calling it.
	 */
	private void toast(Context context, String msg){
		if(isEnabled()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void eToast(Context context,String msg, Throwable t){
		e(msg,t);
		toast(context,msg);
	}
	
	public void wToast(Context context,String msg){
		w(msg);
		toast(context,msg);
	}
	
	public void dToast(Context context,String msg){
		d(msg);
		toast(context,msg);
	}
}
