/*
 * A message shown at a bus stop, with text, type, priority and start time; its end time is the
 * expiry inherited from Entity. Messages sort by priority, then start, then end, all ascending.
 */
package info.obneto.a2beasy.transport.bus;

import info.obneto.lib.Entity;

public class BusStopMessage
    extends Entity
    implements Comparable<BusStopMessage>
{
    public Object busStopId;
    public String text;
    public int type;
    public int priority;
    public long start;
    
    public BusStopMessage()
    {
    }
    
    // Sort by:
    //  priority ascending
    //  start ascending
    //  end ascending
    public int compareTo( BusStopMessage another )
    {
        // Starts at 1, and each branch where the other value is smaller falls through to it.
        // Example: priority 2 against 3 gives -1; equal priority with start 100 against 50 gives
        // 1; all three equal gives 0.
        int result = 1;
        if( another.priority >= priority )
        {
            if( another.priority > priority )
            {
                result = -1;
            }
            else 
            {
                // priorities are equal
                if( another.start >= start )
                {
                    if( another.start > start )
                    {
                        result = -1;
                    }
                    else
                    {
                        // start times are equal
                        if( another.getExpiry() >= getExpiry() )
                        {
                            if( another.getExpiry() > getExpiry() )
                            {
                                result = -1;
                            }
                            else
                            {
                                // End times are equal
                                result = 0;
                            }
                        }
                    }
                }
            }
        }
        return( result );
    }
}
