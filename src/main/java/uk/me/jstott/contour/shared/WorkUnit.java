package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * The height grid of one tile, row 0 at its northern edge, for the server to contour in metres,
 * feet or both.
 */
public class WorkUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private short[][] heights;
	private int x;
	private int y;
	private int zoom;
	private boolean metres;
	private boolean feet;

	public WorkUnit(short[][] heights, int x, int y, int zoom, boolean metres, boolean feet) {
		// The array is stored as given, not copied, so later changes by the caller show in the
		// unit.
		this.heights = heights;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.metres = metres;
		this.feet = feet;
	}

	/**
	 * The same array is returned, so editing it edits the unit.
	 */
	public short[][] getHeights() {
		return this.heights;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZoom() {
		return this.zoom;
	}
}
