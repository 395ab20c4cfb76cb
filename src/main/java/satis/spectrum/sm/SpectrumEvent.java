package satis.spectrum.sm;

import java.util.List;

/**
 * Event informing of an update of the current spectrum or carrier parameters by the spectrum manager
 */
public class SpectrumEvent extends AbstractSpectrumEvent {

	/**
	 * Event data: spectrum update.
	 */
	public static final int SPECTRUM_UPDATE = 0x00;
	
	/**
	 * The only constructor assigns sender, so this default is always replaced, null included.
	 */
	String sender = "n/a";
	
	public String getSender() {
		return sender;
	}

	public SpectrumEvent(String sender) {
		super();
		this.sender = sender;
	}

	private Long ID;
	/**
	 * Sets object ID
	 * @param ID object ID
	 */
	public void setID(Long ID) {
		this.ID = ID;
	}

	/**
	 * Gets object ID
	 * @return object ID
	 */
	public Long getID() {
		return ID;
	}

	private Long TID;
	/**
	 * Sets spectrum transponder ID
	 * @param TID transponder ID
	 */
	public void setTID(Long TID) {
		this.TID = TID;
	}
	
	/**
	 * Gets  spectrum transponder ID
	 * @return transponder ID
	 */
	public Long getTID() {
		return TID;
	}
	
	private List<Long> carriers; 
	/**
	 * Sets the list of carriers for which polling data should be read 
	 * @param carriers the list of carriers for which polling data should be read
	 */
	public void setCarriers(List<Long> carriers) {
		// Kept by reference; later changes to the caller's list show in the event.
		this.carriers = carriers;
	}

	/**
	 * Gets the list of carriers for which polling data should be read
	 * @return the list of carriers for which polling data should be read
	 */
	public List<Long> getCarriers() {
		return carriers;
	}

	
}
