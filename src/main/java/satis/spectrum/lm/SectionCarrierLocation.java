/*
 * Read-only serializable record of a carrier's place in a section: band id, band model, frequency
 * limits and working frequency. Equality and hash code use only the band id, so records for
 * different carriers or sections in the same band count as equal, and a HashSet keeps just one of
 * them. The Javadoc on the constructor covers only the band and frequency arguments.
 */
package satis.spectrum.lm;

import java.io.Serializable;

public class SectionCarrierLocation implements Serializable{
    private Long carrierID = null;
    private Long sectionID = null;
    private Long bandID = null;
    private int bandModel = 0;
    private double minFreq = 0;
    private double maxFreq = 0;
    private double freq = 0;

    /**
     * @param bandID     - номер полосы
     * @param minFreq   - минимальная частота
     * @param maxFreq   - максимальная частота
     * @param freq      - рабочая частота
     */
    public SectionCarrierLocation(Long carrierID, Long sectionID, Long bandID, int bandModel, double minFreq, double maxFreq, double freq) {
        super();
        this.carrierID = carrierID;
        this.sectionID = sectionID;
        this.bandID = bandID;
        this.bandModel = bandModel;
        this.minFreq = minFreq;
        this.maxFreq = maxFreq;
        this.freq = freq;
    }

    public Long getCarrierID() {
        return this.carrierID;
    }

    public Long getSectionID() {
        return this.sectionID;
    }

    public Long getBandID() {
        return this.bandID;
    }

    public int getBandModel() {
        return this.bandModel;
    }

    public double getMinFreq() {
        return this.minFreq;
    }

    public double getMaxFreq() {
        return this.maxFreq;
    }

    public double getFreq() {
        return this.freq;
    }
    
    public boolean equals(Object o){
        if( o instanceof SectionCarrierLocation ){
            SectionCarrierLocation l = (SectionCarrierLocation)o;
            // The band id must not be null, since both this method and hashCode call methods on
            // it.
            return this.bandID.equals(l.getBandID());
        }
        return false;
    }
    
    public int hashCode(){
        return this.bandID.hashCode();
    }
}
