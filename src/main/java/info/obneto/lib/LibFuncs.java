/*
 * Static helpers for the clock, rounding, string and boolean conversion, duration text, Android
 * toasts, splitting a bracketed comma line into columns, ordinal suffixes and list copies.
 */
package info.obneto.lib;

import android.content.Context;
import android.widget.Toast;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LibFuncs {
	
	/**
	 * Current time in milliseconds since the epoch, the same scale as Entity expiry values.
	 */
	public static long now(){
		return (new Date()).getTime();
	}
	
	
	
	/**
	 * Scales up, rounds to the nearest whole number with Math.round, and scales back:
	 * round(3.14159, 2) goes 314.159, 314, 3.14. A negative precision rounds to tens, hundreds and
	 * so on.
	 */
	public static double round(double value, int precision){
		double factor = Math.pow(10,precision);
		return Math.round(value*factor)/factor; 
	}
	
	
	/**
	 * Only null and "" count; a string of spaces is not empty.
	 */
	public static boolean isNullOrEmpty(String s){
		return (s==null)?true:(LibConsts.EMPTYSTRING.equals(s))?true:false;
	}
	
	public static String toDateString(long time){
		String dateTime = LibConsts.dateAndTime.format(new Date(time));
		return dateTime;
	}
	
	/**
	 * Parses with the Date(String) constructor, which throws IllegalArgumentException on text it
	 * cannot read.
	 */
	public static java.util.Date toDate(String utcDate){
		return new java.util.Date(utcDate);
	}

	/**
	 * Case-insensitive match of "true"; null, empty and every other text give false.
	 */
	public static boolean toBoolean(String value){
		return (!isNullOrEmpty(value) 
				&& (value.toUpperCase(LibConsts.LOCALE).equals(LibConsts._true.toUpperCase(LibConsts.LOCALE))));
	}
	
	public static String toMinutesSecondsString(long milliseconds){
		return toMinutesSecondsString(milliseconds,true);
	}
	
	/**
	 * Splits off whole minutes, then whole seconds; with isRoundUp, leftover milliseconds add a
	 * second that may carry into the minutes. 125300 ms gives 2 min, 5 s, 300 ms left, so "2:06";
	 * 59500 ms rounds 59 s up to 60, which carries to "1:00".
	 */
	public static String toMinutesSecondsString(long milliseconds, boolean isRoundUp){
		long ms = milliseconds;
		int minutes = (int) (ms/(LibConsts._10_SECONDS*6));
		ms -= (minutes*(LibConsts._10_SECONDS*6));
		
		int seconds = (int) (ms / (LibConsts._1_SECOND));
		ms -= (seconds*LibConsts._1_SECOND);
		
		if((0<ms) && isRoundUp){
			if(60<=++seconds){
				seconds -= 60;
				minutes ++;
			}
		}
	    String s = String.format(LibConsts.LOCALE, "%d:%02d",minutes,seconds);
	    return s;
	}
	
	/**
	 * Truncates rather than rounds: 3.14159 with maxLength 4 gives "3.14".
	 */
	public static String numberToString(double number, int maxLength){
		String s = Double.toString(number);
		if(s.length() > maxLength){
			s = s.substring(0, maxLength);
		}
		return s;
	}
	
	public static final void toastShort(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static final void toastLong(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Strips one leading [ and one trailing ], splits on commas outside quotes, then drops every
	 * quote: ["a,b",3] gives the columns a,b and 3.
	 */
	public static String[] LineToColumns(String line)
	{
	    String tempLine = line;
		
		//remove brackets
	    if(tempLine.startsWith("[")){
	    	tempLine = tempLine.substring(1);
	    }
		if(tempLine.endsWith("]")){
			tempLine = tempLine.substring(0,tempLine.length()-1);
		}
		
		String[] fields = tempLine.split(LibConsts.regex_jsonNoFieldsnamesParser);

	   for(int i=0 ; i < fields.length; i++){
			while(fields[i].contains("\"")){
				fields[i] = fields[i].replace("\"", LibConsts.EMPTYSTRING);
			}
		}
		
		return fields;
	}
	
	public static String getSuffixForSequentialPlacement(int number) {
	
	    String suffix = "th";

	    // Numbers ending in 11, 12 or 13 take th; others follow their last digit, as in 22nd or 103rd.
	    if (number % 100 < 11 || number % 100 > 13) {
	        switch (number % 10) {
	            case 1:  
	            	suffix = "st";
	            	break;
	            case 2:  
	            	suffix = "nd";
	            	break;
	            case 3:  
	            	suffix = "rd";
	            	break;
	        }
	    }
	    
	    return suffix;
	}
	
    /**
     * Shallow copy into a new Vector; the elements themselves stay shared with the source.
     */
    public static <T> List<T> cloneList(List<T> list) {
        List<T> newList = new Vector<T>();
        Iterator<T> i = list.iterator();
        while (i.hasNext()) {
        	newList.add(i.next());
        }
        return newList;
    }
    
    public static <T> List<T> toList(T[] array){
		List<T> list = new Vector<T>();
		for (T t : array)
		    list.add(t);
		
		return list;
	}
    
    public static <T> Iterator<T> toIterator(T[] array){
		return LibFuncs.toList(array).iterator();
	}
}
