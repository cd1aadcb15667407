/*
 * Checks that DMS rounds to the 3-arc-second grid, steps across minute, degree and zero
 * boundaries, and measures difference in arc-seconds, reading each angle through text().
 */
package uk.me.jstott.contour.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DMSTest {

	@Test
	void roundsToTheNearest3Seconds() {
		assertEquals("51 10 45 N", text(new DMS(51.17934297928927)));
		assertEquals("0 42 12 S", text(new DMS(-0.703125)));
		// -0.0004 degrees rounds to 0 seconds, which isNeg reports as north.
		assertEquals("0 0 0 N", text(new DMS(-0.0004)));
	}

	@Test
	void stepsCarryThroughMinutesDegreesAndZero() {
		DMS d = new DMS(51 + 59 / 60.0 + 57 / 3600.0);
		d.inc();
		assertEquals("52 0 0 N", text(d));
		d.dec();
		assertEquals("51 59 57 N", text(d));
		d = new DMS(0.0008);
		d.dec();
		assertEquals("0 0 0 N", text(d));
		d.dec();
		assertEquals("0 0 3 S", text(d));
		d = new DMS(-1);
		d.inc();
		assertEquals("0 59 57 S", text(d));
	}

	@Test
	void differenceIsInArcSeconds() {
		// -0.703125 is -2532 seconds and -0.3515625 is -1266 seconds, so the gap is 1266.
		assertEquals(1266, new DMS(-0.703125).difference(new DMS(-0.3515625)));
		assertEquals(795, new DMS(51.17934297928927).difference(new DMS(50.95842672335991)));
	}

	private static String text(DMS d) {
		return d.getD() + " " + d.getM() + " " + d.getS() + " " + (d.isNeg() ? "S" : "N");
	}
}
