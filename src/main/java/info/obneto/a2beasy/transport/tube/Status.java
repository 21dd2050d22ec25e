/*
 * Holds a status as the feed sends it: id, active flag, CSS class and description, where the CSS
 * class alone decides whether service counts as disrupted.
 */
package info.obneto.a2beasy.transport.tube;

import info.obneto.lib.Entity;

public class Status extends Entity
{
	public static final String sDisruptedService = "DisruptedService";
	public static final String sGoodService = "GoodService";
	
	public boolean isActive = false;
	public String cssClass = "";
	public String description = "";
	
	public Status(Object id, boolean isActive, String cssClass, String description)
	{
		this.setId(id);
		this.isActive = isActive;
		this.cssClass = cssClass;
		this.description = description;
	}
	
	public boolean isServiceDisrupted()
	{
		// Exact, case-sensitive match; a null cssClass gives false.
		return sDisruptedService.equals(cssClass);
	}
}
