package satis.spectrum.sm;

import java.io.Serializable;

/**
 * Common part of the spectrum events sent to the client topics: analyzer and commutator ids
 * of the band, the spectrum time and the event type.
 */
public abstract class AbstractSpectrumEvent implements Serializable {

	private Long SAID;

	/**
	 * Sets the band id in the spectrum analyzer
	 * @param SAID spectrum analyzer band id
	 */
	public void setSAID(Long SAID) {
		this.SAID = SAID;
	}

	/**
	 * Gets the band id in the spectrum analyzer
	 * @return spectrum analyzer band id
	 */
	public Long getSAID() {
		return SAID;
	}

	private Long CMID;

	/**
	 * Sets the band id in the commutator
	 * @param CMID commutator band id
	 */
	public void setCMID(Long CMID) {
		this.CMID = CMID;
	}

	/**
	 * Gets the band id in the commutator
	 * @return commutator band id
	 */
	public Long getCMID() {
		return CMID;
	}

	private long time;

	/**
	 * Sets the spectrum time
	 * @param time time in milliseconds
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Gets the spectrum time
	 * @return time in milliseconds
	 */
	public long getTime() {
		return time;
	}

	private int type;

	/**
	 * Sets the event type
	 * @param type event type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Gets the event type
	 * @return event type
	 */
	public int getType() {
		return type;
	}
}
