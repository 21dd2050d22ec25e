/*
 * Holds a list of values with an expiry time and, optionally, the radius search that produced
 * them; callers check isStale against the current time and call flush to empty it.
 */
package info.obneto.a2beasy.transport;

import info.obneto.lib.LibFuncs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataCache<T> {

    private RadiusUpdateCriteria _searchCriteria = null;
    private List<T> _values = new ArrayList<T>();
    private long _expiry = 0;

    public DataCache() {
        ;
    }

    public DataCache(List<T> values) {
        // The caller's list is stored as given, not copied, so later changes to it show through
        // getValues.
        _values = values;
    }
    
    public DataCache(List<T> values, long expiry) {
        this(values);
        setExpiry(expiry);
    }
    
    public DataCache(RadiusUpdateCriteria searchCriteria, List<T> values, long expiry) {
        this(values, expiry);
        _searchCriteria = searchCriteria;
    }

    public RadiusUpdateCriteria getSearchCriteria() {
        return _searchCriteria;
    }

    public void setExpiry(long expiry) {
        this._expiry = expiry;
    }

    public long getExpiry() {
        return this._expiry;
    }
    
    public List<T> getValues() {
        return _values;
    }

    /**
     * Strictly greater, so a cache whose expiry equals now still counts as fresh.
     */
    public boolean isStale() {
        return LibFuncs.now() > getExpiry();
    }

    public void flush() {
        _searchCriteria = null;
        _values = new ArrayList<T>();
        _expiry = 0;
    }

    public Iterator<T> getIterator() {
        return _values.iterator();
    }
}
