package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * A message between the server and a producer. Status 5: a producer introduces itself; 8: the
 * server sends a work range; 7: a producer sends a work unit; 6: a producer has finished its
 * range. Any other status from the server ends the producer.
 */
public class Protocol implements Serializable {

	/**
	 * Both ends must hold the same value, or reading the message fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int status;
	/**
	 * The class does not tie a payload to the status: a receiver reads the field its status names.
	 */
	private WorkRange workRange;
	private WorkUnit workUnit;

	public Protocol(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public WorkRange getWorkRange() {
		return this.workRange;
	}

	public void setWorkRange(WorkRange workRange) {
		this.workRange = workRange;
	}

	public WorkUnit getWorkUnit() {
		return this.workUnit;
	}

	public void setWorkUnit(WorkUnit workUnit) {
		this.workUnit = workUnit;
	}
}
