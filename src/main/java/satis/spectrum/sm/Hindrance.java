/*
 * Public-field record of frequency, width, level, two flags and a section carrier ID.
 */
package satis.spectrum.sm;

public class Hindrance {
    public double freq;
    public double width;
    public double level;
    public boolean isRaised;
    public boolean fault;
    public Long sectionCarrierId;
}
