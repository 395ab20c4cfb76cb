/*
 * Immutable frequency interval fixed at construction; the constructor does not check that minFr is
 * below maxFr.
 */
package satis.spectrum.sm;

public class Region implements java.io.Serializable {
    private double minFr;
    private double maxFr;

    public Region(double minFr, double maxFr) {
        this.minFr = minFr;
        this.maxFr = maxFr;
    }

    public double getMinFr() {
        return minFr;
    }

    public double getMaxFr() {
        return maxFr;
    }
}
