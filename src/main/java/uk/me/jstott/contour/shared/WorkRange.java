package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * The tiles a producer is to work on: columns x0 to x1 and rows y0 to y1 at zoom z0, and their
 * descendants down to zoom z1, all inclusive.
 */
public class WorkRange implements Serializable {

	private static final long serialVersionUID = 1L;

	public int x0;
	public int x1;
	public int y0;
	public int y1;
	public int z0;
	public int z1;

	/**
	 * The order is x0, x1, y0, y1, z0, z1, not x and y pairs. Example: (510, 510, 341, 342, 10,
	 * 11) is one column, two rows.
	 */
	public WorkRange(int x0, int x1, int y0, int y1, int z0, int z1) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
		this.z0 = z0;
		this.z1 = z1;
	}
}
