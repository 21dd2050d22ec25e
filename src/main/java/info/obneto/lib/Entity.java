/*
 * Base for items with an id and an expiry time in epoch milliseconds; an item turns stale once the
 * clock passes its expiry.
 */
package info.obneto.lib;

public abstract class Entity {
	/**
	 * The default of 0 makes a fresh entity stale at once; LibConsts.Never keeps it from ever
	 * going stale.
	 */
	private long _expiry = 0;
	private Object _id =  new Object();

	public Entity(){}

	public void setId(Object id) {
		_id =  id;
	}

	public Object getId() {
		return _id;
	}

	public void setExpiry(long expiry) {
		_expiry =  expiry;
	}

	public long getExpiry() {
		return _expiry;
	}

	public boolean isStale(){
		long expiry = getExpiry();
		long currentTime = LibFuncs.now();

		return (currentTime>expiry);
	}

}
