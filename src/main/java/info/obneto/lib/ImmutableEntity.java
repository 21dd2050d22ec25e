/*
 * Named entity whose id, name and type id are set once in the constructor. Equality compares all
 * three, taking ids by their text form. The hash uses only that id text, so equal objects always
 * hash alike.
 */
package info.obneto.lib;

public class ImmutableEntity extends Entity {
	/**
	 * Shared placeholder with id 0 and type 0.
	 */
	public static final ImmutableEntity unknown = new ImmutableEntity(0,"Unknown",0);

	private String _name = null;
	private long _entityTypeId =  0;

	public ImmutableEntity(Object id, String name, long entityTypeId){
		setId(id);
		this._name = name;
		this._entityTypeId = entityTypeId;

	}
	/**
	 * Reads the id's text as a long, so both the string "42" and the number 42 give 42.
	 */
	public long getIdAsLong(){
		long l =0;
		
		try{
			l = Long.parseLong(getId().toString());
		}
		catch(Exception e){
			// non-numeric ids count as 0
		}
		
		return l;
	}
	
	public String getName(){
		return _name;
	}
	
	public long getEntityTypeId(){
		return _entityTypeId;
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof ImmutableEntity)) return false;
		ImmutableEntity other = (ImmutableEntity) o;
		// Ids are compared by their text form, as getIdAsLong reads them, so 1 and 1L match.
		return (String.valueOf(getId()).equals(String.valueOf(other.getId()))
				&& getEntityTypeId() == other.getEntityTypeId()
				&& (getName() == null ? other.getName() == null : getName().equals(other.getName())));
	}

	@Override
	public int hashCode(){
		return String.valueOf(getId()).hashCode();
	}
	
    @Override
    public String toString(){
    	// Joins type, id and name with colons, e.g. 3:7:Red.
    	StringBuffer sb = new StringBuffer();
    	sb.append(getEntityTypeId());
    	sb.append(":");
    	sb.append(getId());
    	sb.append(":");
    	sb.append(getName());
    	return sb.toString();
    }

}
