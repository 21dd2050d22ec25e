/*
 * Identifies a line by an id set through Entity and a display name.
 */
package info.obneto.a2beasy.transport.tube;

import info.obneto.lib.Entity;

public class Line extends Entity
{
	public String name = "";
	
	public Line(Object id, String name)
	{
		this.setId(id);
		this.name = name;
	}
}
