package uk.me.jstott.contour.shared;

/**
 * An angle in degrees, minutes and seconds on the 3 arc-second grid of SRTM data. It is held as
 * whole arc-seconds, so stepping carries through minutes and degrees and across zero.
 */
public class DMS {

	private int seconds;

	/** Rounds to the nearest 3". */
	public DMS(double degrees) {
		// degrees * 1200 counts 3" steps, rounded half up, then times 3 gives arc-seconds.
		// Example: 51.17934297928927 gives round(61415.2) = 61415 steps, 184245" = 51 10 45.
		this.seconds = (int) Math.round(degrees * 1200) * 3;
	}

	public int getD() {
		// The parts come from the magnitude, so the sign is kept only by isNeg.
		return Math.abs(this.seconds) / 3600;
	}

	public int getM() {
		return Math.abs(this.seconds) / 60 % 60;
	}

	public int getS() {
		return Math.abs(this.seconds) % 60;
	}

	/** True below zero: south or west. */
	public boolean isNeg() {
		return this.seconds < 0;
	}

	public void inc() {
		this.seconds += 3;
	}

	public void dec() {
		this.seconds -= 3;
	}

	/** The arc-seconds between the two angles. */
	public int difference(DMS other) {
		return Math.abs(other.seconds - this.seconds);
	}
}
