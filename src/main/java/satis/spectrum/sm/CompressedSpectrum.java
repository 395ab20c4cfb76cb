/*
 * Serializable holder for one spectrum snapshot: spectrum and mask as byte arrays, the frequency
 * range minFr to maxFr, a long time, a Noise, a list of Region, and band and section IDs. It
 * carries most of the values that DBMediator.saveFaultSpectrum takes. Every setter stores the
 * reference it is given, and every getter hands back that same stored reference.
 */
package satis.spectrum.sm;

public class CompressedSpectrum implements java.io.Serializable {
    private byte[] spectrum;

    public byte[] getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(byte[] spectrum) {
        this.spectrum = spectrum;
    }

    private byte[] mask;

    public byte[] getMask() {
        return mask;
    }

    public void setMask(byte[] mask) {
        this.mask = mask;
    }

    private double minFr;

    public double getMinFr() {
        return minFr;
    }

    public void setMinFr(double minFr) {
        this.minFr = minFr;
    }

    private double maxFr;

    public double getMaxFr() {
        return maxFr;
    }

    public void setMaxFr(double maxFr) {
        this.maxFr = maxFr;
    }

    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    private Noise noise;

    public Noise getNoise() {
        return noise;
    }

    public void setNoise(Noise noise) {
        this.noise = noise;
    }

    /**
     * Starts as an empty list, so getRegions stays non-null until setRegions is given null.
     */
    private java.util.ArrayList<Region> regions = new java.util.ArrayList<Region>();

    public java.util.ArrayList<Region> getRegions() {
        return regions;
    }

    public void setRegions(java.util.ArrayList<Region> regions) {
        this.regions = regions;
    }

    /**
     * Boxed, so null until set.
     */
    private Long bandID;

    public Long getBandID() {
        return bandID;
    }

    public void setBandID(Long bandID) {
        this.bandID = bandID;
    }

    private Long sectionID;

    public Long getSectionID() {
        return sectionID;
    }

    public void setSectionID(Long sectionID) {
        this.sectionID = sectionID;
    }
}
