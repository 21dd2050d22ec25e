/*
 * One line's reported status: the line, its status, free-text details and any branch disruptions,
 * which default to an empty list.
 */
package info.obneto.a2beasy.transport.tube;

import info.obneto.lib.Entity;

import java.util.LinkedList;
import java.util.List;

public class LineStatus extends Entity
{
	public String statusDetails = "";
	public Line line = null;
	public Status status = null;
	public List<BranchDisruption> branchDisruptions = new LinkedList<BranchDisruption>();
}
