/*
 * Gathers shared constants: durations in milliseconds, plain numbers, date formats bound to the
 * default locale, single-character strings and words. It also holds regular expression pieces that
 * combine into a splitter for commas outside double quotes.
 */
package info.obneto.lib;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LibConsts {
	/**
	 * Read once when the class loads, so every format and case conversion below uses the locale
	 * that was current at that moment.
	 */
	public static final Locale LOCALE = Locale.getDefault();
	
	/**
	 * Durations are in milliseconds; these literal products are computed in int before widening to
	 * long, which fits because the largest, 15 minutes, is 900000.
	 */
	public static final long _10_SECONDS = 1000*10;
	public static final long _30_SECONDS = 1000*30;

	public static final long _10_MINUTES = 1000*60*10;
	public static final long _15_MINUTES = 1000*60*15;
	public static final long _3_MINUTES = 1000*60*3;
	public static final long _2_MINUTES = 1000*60*2;
	public static final long _1_MINUTE = 1000*60*1;

	public static final long _5_SECONDS = 1000*5;
	public static final long _3_SECONDS = 1000*3;
	public static final long _2_SECONDS = 1000*2;
	public static final long _1_SECOND = 1000;
	
	public static final long _500_MILLISECONDS = 500;
	
	/**
	 * Built from long constants, so one day is 86400000.
	 */
	public static final long _1_HOUR = _1_MINUTE*60;
	public static final long _2_HOURS = _1_HOUR*2;
	public static final long _1_DAY = _1_HOUR*24;
	
	/**
	 * Used as an expiry, it keeps Entity.isStale from ever returning true, since the clock cannot
	 * exceed Long.MAX_VALUE.
	 */
	public static final long Never =  Long.MAX_VALUE;
	
	public static final long EpochStartDate = 0;
	
	public static final int _10 = 10;
	public static final int _50 = 50;
	public static final int _100 = 100;
	public static final int _200 = 200;
	public static final int _300 = 300;
	public static final int _400 = 400;
	public static final int _500 = 500;
	public static final int _600 = 600;
	public static final int _800 = 800;
	public static final int _1500 = 1500;
	public static final int _5000 = 5000;
	
	public static final String HTML_NEWLINE = "<br/>";

	/**
	 * Patterns: year-month-day with 24-hour time, short weekday name, short month with day,
	 * weekday with day, and 24-hour hour:minute.
	 */
	public static final SimpleDateFormat dateAndTime = new SimpleDateFormat( "yyyy-MM-dd HH:mm", LOCALE );
	public static final SimpleDateFormat dateFormatWeekDay = new SimpleDateFormat ("EEE", LOCALE); 
	public static final SimpleDateFormat dateFormatMonthAndDay = new SimpleDateFormat ("MMM d", LOCALE);
	public static final SimpleDateFormat dateFormatDay = new SimpleDateFormat ("EEE d", LOCALE); 
	public static final SimpleDateFormat timeFormatHoursMins = new SimpleDateFormat("HH:mm", LOCALE);
	

	public static final String EMPTYSTRING = "";
	public static final String SPACE = " ";
	public static final String PIPE = "|";
	public static final String AMPERSAND = "&";
	public static final String DOUBLEQUOTE = "\"";
	public static final String QUOTE = "'";
	public static final String QUESTIONMARK = "?";
	public static final String COMMA = ",";
	public static final String HYPHON = "-";
	public static final String APOSTROPHE = "'";
	/**
	 * A carriage return followed by a line feed, not a bare line feed.
	 */
	public static final String NEWLINE = "\r\n";
	public static final String FULLSTOP = ".";
	public static final String UNDERSCORE = "_";
	public static final String EQUALS = "=";
	public static final String PERCENTAGE = "%";

	public static final String SLASH = "/";
	public static final String BACKSLASH = "\\";
	public static final String COLON = ":";
	public static final String SEMICOLON =";";

	/**
	 * Lowercase; XmlParser.readBoolean lowercases its text before comparing with this.
	 */
	public static final String _true = "true";
	public static final String _false = "false";
	public static final String _OK = "OK";
	public static final String _null = "null";
	public static final String _YES = "YES";
	public static final String _Y = "Y";
	public static final String _NO = "NO";
	public static final String _N = "N";
	public static final String _Arriving = "Arriving";
	public static final String _Departing = "Departing";
	public static final String _at = "at";
	public static final String _to = "to";

	/**
	 * Spaces inside these pieces are ignored because the pattern that joins them turns on comments
	 * mode with (?x); this piece matches one character other than a double quote.
	 */
	public static final String regex_otherThanQuote = " [^\"] ";
	/**
	 * A double quote, any run of non-quote characters, then a double quote. In the splitter below,
	 * a comma matches only when the rest of the line holds whole quoted strings, i.e. an even
	 * number of quotes. In a,"b,c",d the comma after a is followed by two quotes and splits; the
	 * comma inside is followed by one and does not.
	 */
	public static final String regex_quotedString = String.format( " \" %s* \" ", regex_otherThanQuote );
	// Matches commas that lie outside quoted strings
	public static final String regex_jsonNoFieldsnamesParser = String.format("(?x) ,"
                     + "          (?="  // lookahead
                     + "          (            %s*" // Now repeatedly look for...
                     + "        %s" // a string
                     + "       )*" // any number of times 
                     + "         %s*"   // followed by all other characters
                     + "        $" // until the end of the string.
                     + "        )" // End of outer lookahead
                     + "          ", regex_otherThanQuote,regex_quotedString,regex_otherThanQuote);

}
