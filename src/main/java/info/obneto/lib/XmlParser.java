/*
 * Base for pull-parser readers: each subclass implements parse over a stream and uses the
 * protected helpers to read one element at a time, while getDomElement builds a whole DOM tree
 * from a string instead. The read helpers expect the parser on an element's START_TAG and leave it
 * on that element's END_TAG, so a caller's loop can continue from there. _namespace is the
 * namespace those helpers require on tag names.
 */
package info.obneto.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlParser {
	
	/**
	 * Left null, XmlPullParser.require does not check the namespace at all.
	 */
	protected String _namespace = null;

	/**
	 * Reads a whole document from the stream; each subclass returns its own result type.
	 */
	public abstract Object parse(InputStream inStream) throws Exception;
	
    /**
     * External general and parameter entities are switched off where the parser supports those
     * features, and entity references are not expanded; malformed text makes parse throw.
     */
    public static Document getDomElement(String xml) throws Exception {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));
        return db.parse(is);
    }

    /**
     * Moves to the next event as parser.next() does, but throws at the end of the document. The
     * loops that wait for an END_TAG run inside an element, so they reach it only in a reply cut
     * off short, where parser.next() would return END_DOCUMENT for ever.
     */
    protected int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of document", parser, null);
        }
        return eventType;
    }

    /**
     * Precondition: the parser sits on a START_TAG. Counts nesting until it returns to depth 0:
     * <a><b/></a> goes 1, 2, 1, 0, leaving the parser on </a>.
     */
    protected void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException{
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth > 0) {
	        switch (next(parser)) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}

    /**
     * Meant for a START_TAG; elsewhere getAttributeCount returns -1 and the map comes back empty.
     * Attributes that share a name overwrite earlier ones.
     */
    public HashMap<String,String> getAttributes(XmlPullParser parser) throws IOException, XmlPullParserException{
    	HashMap<String,String> result = new HashMap<String,String>();
        int numAttributes = parser.getAttributeCount();
        for(int i=0; i< numAttributes; i++){
        	String name = parser.getAttributeName(i);
        	String value = parser.getAttributeValue(i);
        	
        	result.put(name, value);
        }
        
        return result;
    }
    
    /**
     * Called on a START_TAG. If text follows, it is kept and nextTag moves on to the closing tag.
     * For <x/> or <x></x> the next event is already the END_TAG and "" is returned. A child
     * element in place of text leaves the parser on its START_TAG, which the second require in
     * readString rejects.
     */
    private String readElementText(XmlPullParser parser) throws IOException, XmlPullParserException  {
        String result = LibConsts.EMPTYSTRING;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    protected String readString(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    	parser.require(XmlPullParser.START_TAG, _namespace, elementName);
    	String s = readElementText(parser);	
    	parser.require(XmlPullParser.END_TAG, _namespace, elementName);
    	return s;
    }
    
    /**
     * An empty element reads as 0 here and in readLong and readDouble; text that is not a number
     * makes the parse call throw NumberFormatException.
     */
    protected int readInt(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    	String s = readString(parser,elementName);
    	return (LibFuncs.isNullOrEmpty(s))?0:Integer.parseInt(s);
    }
    
    protected long readLong(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    	String s = readString(parser,elementName);
    	return (LibFuncs.isNullOrEmpty(s))?0:Long.parseLong(s);
    }

    protected double readDouble(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    	String s = readString(parser,elementName);
    	return (LibFuncs.isNullOrEmpty(s))?0:Double.parseDouble(s);
    }
    
    /**
     * Case-insensitive: only "true" in any case gives true; empty and all other text give false.
     */
    protected boolean readBoolean(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    	String s = readString(parser,elementName);
    	return (LibFuncs.isNullOrEmpty(s))?false:(s.toLowerCase(LibConsts.LOCALE).equals(LibConsts._true));
    }
    
    
}
