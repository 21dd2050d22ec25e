/*
 * Holds one disrupted stretch of a line: its from, to and via stations and its own status.
 */
package info.obneto.a2beasy.transport.tube;

import info.obneto.lib.Entity;

public class BranchDisruption extends Entity
{
	public Station stationFrom = null;
	public Station stationTo = null;
	public Station stationVia = null;
	public Status status = null;
}
