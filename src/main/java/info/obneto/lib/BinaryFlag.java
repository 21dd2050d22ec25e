/*
 * Keeps a set of flag entities whose numeric ids act as bit values, and converts between that set
 * and one long. fromLong breaks a number into flags, and toLong sums the ids of the flags held.
 * Membership follows ImmutableEntity.equals, so set never adds a flag that is already present.
 */
package info.obneto.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BinaryFlag {
	private List<ImmutableEntity> _flags = new ArrayList<ImmutableEntity>();
	
	private BinaryFlag(){}

	public static BinaryFlag init(){
		return new BinaryFlag();
	}
	
	public static BinaryFlag fromLong(long value, ImmutableEntity[] possibleFlags){
		// This sorts the caller's array in place, in ascending order of id, so that the walk below
		// takes the largest ids first.
		Arrays.sort(possibleFlags, (a, b) -> Long.compare(a.getIdAsLong(), b.getIdAsLong()));
		BinaryFlag bf = BinaryFlag.init();
		
		// With ids 1, 2, 4 and value 5: 4 fits and leaves 1, 2 does not fit, and 1 fits, so flags
		// 4 and 1 are set.
		for(int i=possibleFlags.length-1;i>=0;i--){
			if(value>=possibleFlags[i].getIdAsLong()){
				bf.set(possibleFlags[i]);
				value -= possibleFlags[i].getIdAsLong();
			}
		}
		
		return bf;
	}
	
    public BinaryFlag set(ImmutableEntity flag){
    	if(!isSet(flag))
    		_flags.add(flag);

    	
    	return this;
    }
    
    public BinaryFlag unset(ImmutableEntity flag){
    	if(isSet(flag))
    		_flags.remove(flag);  		
    	
    	return this;
    }
    
    public boolean isSet(ImmutableEntity flag)
    {
     return _flags.contains(flag);
    }
    
    /**
     * For power-of-two ids the sum equals a bitwise OR, e.g. flags 1 and 4 give 5.
     */
    public long toLong(){
    	long sum = 0;
    	for(ImmutableEntity ie:_flags)
    		sum += ie.getIdAsLong();
    	return sum;
    }
    
    /**
     * Returns true at the first flag of other that is also set here; an empty other gives false.
     */
    public boolean hasFlagsInCommonSet(BinaryFlag other){

    	for (ImmutableEntity flag:other._flags){
    		if(isSet(flag)){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public boolean anyFlagsSet(){
    	return _flags.size()>0;
    }

    /**
     * Returns the live backing list, not a copy, so later set and unset calls show through it.
     */
    public Iterable<ImmutableEntity> getAllSetFlags(){
    	return _flags;
    }

    @Override
    public String toString(){
    	return "Value="+toLong();
    }

}
