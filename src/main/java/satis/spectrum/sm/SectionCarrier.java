package satis.spectrum.sm;

import java.io.Serializable;

/**
 * Contains parameters of the carrier for the current section
 *
 */
public class SectionCarrier implements Serializable, Cloneable{

	/**
	 * Constructs a new SectionCarrier instance
	 */
	public SectionCarrier(){}

	/**
	 * the logical identifier of the object
	 */
	private Long id;
	/**
	 * Gets the logical identifier of the object
	 * @return logical identifier of the object
	 */
	public Long getLogicalID() {
		return id;
	}
	/**
	 * Sets the logical identifier of the object
	 * @param logicalID the logical identifier of the object
	 */
	public void setLogicalID(Long logicalID) {
		this.id = logicalID;
	}

	/**
	 * node ID (object in logic tree) 
	 */
	private Long nodeID;
	/**
	 * Gets node id
	 * @return the identifier of the node
	 */
	public Long getNodeID() {
		return nodeID;
	}
	/**
	 * Sets node id
	 * @param nodeID the identifier of the node
	 */
	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}
	
	/**
	 * id of section spectrum band, to which this section carrier belongs
	 */
	private Long bandID;
	/**
	 * Gets the identifier of section spectrum band, to which this section carrier belongs
	 * @return the identifier of the band
	 */
	public Long getBandID() {
		return bandID;
	}
	/**
	 * Sets the identifier of section spectrum band, to which this section carrier belongs
	 * @param bandID the identifier of the band
	 */
	public void setBandID(Long bandID) {
		this.bandID = bandID;
	}
	
	/**
	 * carrier name
	 */
	private String name;
	/**
	 * Gets carrier name
	 * @return carrier name
	 */
	public String getName() {
		return name;
	}
	/**
	 * Returns the name unchanged, so it is null until setName is called.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Sets carrier name
	 * @param name carrier name
	 */
	public void setName(String name) {
		this.name = name;
	}
		
	/**
	 * signal level for this section
	 */
	private double signalLevel;

	/**
	 * Gets signal level for this section
	 * @return signal level for this section
	 */
	public double getSignalLevel() {
		return signalLevel;
	}
	
	/**
	 * Sets signal level for this section
	 * @param value value of the signal level
	 */
	public void setSignalLevel(double value) {
		this.signalLevel = value;
	}
	
	/**
	 * Eb/No correction parameter
	 */
	private double correctionEbNo;
	/**
	 * Gets Eb/No correction parameter
	 * @return Eb/No correction parameter
	 */
	public double getCorrectionEbNo() {
		return correctionEbNo;
	}
	/**
	 * Sets Eb/No correction parameter
	 * @param correctionEbNo Eb/No correction parameter
	 */
	public void setCorrectionEbNo(double correctionEbNo) {
		this.correctionEbNo = correctionEbNo;
	}
	
	/**
	 * severity for this section
	 */
	private int severity;
	/**
	 * Gets severity for this section
	 * @return severity for this section
	 */
	public int getSeverity() {
		return severity;
	}
	/**
	 * Sets severity for this section
	 * @param severity severity for this section
	 */
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	
	/**
	 * marks active carrier
	 */
	private boolean isActive;
	/**
	 * Gets active carrier parameter
	 * @return true if carrier is active
	 */
	public boolean isActive() {
		return isActive;
	}
	/**
	 * Marks active carrier
	 * @param isActive true if carrier is active
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * red level for this carrier on this section
	 */
	private double redLevel;
	/**
	 * Gets red level for this carrier on this section
	 * @return red level for this carrier on this section
	 */
	public double getRedLevel() {
		return redLevel;
	}
	/**
	 * Sets red level for this carrier on this section
	 * @param redLevel red level for this carrier on this section
	 */
	public void setRedLevel(double redLevel) {
		this.redLevel = redLevel;
	}
	
	/**
	 * yellow level for this carrier on this section
	 */
	private double yellowLevel;
	/**
	 * Gets yellow level for this carrier on this section
	 * @return yellow level for this carrier on this section
	 */
	public double getYellowLevel() {
		return yellowLevel;
	}
	/**
	 * Sets yellow level for this carrier on this section
	 * @param yellowLevel yellow level
	 */
	public void setYellowLevel(double yellowLevel) {
		this.yellowLevel = yellowLevel;
	}
	
	/**
	 * blue level for this carrier on this section
	 */
	private double blueLevel;
	/**
	 * Gets blue level for this carrier on this section
	 * @return blue level for this carrier on this section
	 */
	public double getBlueLevel() {
		return blueLevel;
	}
	/**
	 * Sets blue level for this carrier on this section
	 * @param blueLevel blue level
	 */
	public void setBlueLevel(double blueLevel) {
		this.blueLevel = blueLevel;
	}
	
	/**
	 * highest level for this section
	 */
	private double highestLevel;
	/**
	 * Gets highest level for this section
	 * @return highest level
	 */
	public double getHighestLevel() {
		return highestLevel;
	}
	/**
	 * Sets highest level for this section
	 * @param highestLevel highest level
	 */
	public void setHighestLevel(double highestLevel) {
		this.highestLevel = highestLevel;
	}
	
	/**
	 * Carrier object
	 */
	private Carrier carrier = null;
	/**
	 * Sets Carrier object
	 * @param carrier carrier
	 */
	public void setCarrier(Carrier carrier){
		this.carrier = carrier;
	}
	/**
	 * Gets Carrier object
	 * @return carrier carrier
	 */

	public Carrier getCarrier(){
		return carrier;
	}
	
	/**
	 * Returns hash code
	 * @return hash code
	 */
	public int hashCode(){
		// The hash depends on the logical ID only; a null logical ID hashes to 0.
		return (this.id != null) ? id.hashCode() : 0;
	}
	
	/**
	 * Clones this carrier object, without ID changed
	 * @return clonned carrier
	 */
	public Object clone() {
		// Built with new rather than super.clone(), so the copy is always a plain SectionCarrier
		// and no CloneNotSupportedException can arise. A field added to this class has to be
		// copied here as well, or clones lose it.
		SectionCarrier newSectionCarrier = new SectionCarrier();
		// The logical ID is kept, so the clone compares equal to the original.
		newSectionCarrier.setLogicalID(this.getLogicalID());
		newSectionCarrier.setNodeID(this.getNodeID());
		newSectionCarrier.setName(this.getName());
		newSectionCarrier.setActive(this.isActive());
		newSectionCarrier.setSeverity(this.getSeverity());
		newSectionCarrier.setBandID(this.getBandID());
		// The Carrier reference is shared with the original, not copied, so changes to it show in
		// both.
		newSectionCarrier.setCarrier(this.getCarrier());
		newSectionCarrier.setRedLevel(this.getRedLevel());
		newSectionCarrier.setBlueLevel(this.getBlueLevel());
		newSectionCarrier.setHighestLevel(this.getHighestLevel());
		newSectionCarrier.setYellowLevel(this.getYellowLevel());
		newSectionCarrier.setSignalLevel(this.getSignalLevel());
		newSectionCarrier.setCorrectionEbNo(this.getCorrectionEbNo());
		return newSectionCarrier;
	}
	
	/**
	 * Compares carrier objects with given id's (this and given objects)
	 * @param obj an object in comparison
	 * @return true if ID of the given object equals ID of this object, false otherwise
	 */
	public boolean equals(Object obj){
		// Only the logical ID takes part; name, nodeID, band, levels, severity and carrier are
		// ignored.
		if (obj instanceof SectionCarrier){
			// This local variable hides the carrier field of the same name.
			SectionCarrier carrier = (SectionCarrier)obj;
			// Two instances without a logical ID count as equal; one with an ID and one without
			// never do.
			if (this.getLogicalID() == null && carrier.getLogicalID() == null){
				return true;
			} else if (this.getLogicalID() != null && carrier.getLogicalID() != null){
				return this.getLogicalID().equals(carrier.getLogicalID());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
}
