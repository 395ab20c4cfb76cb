/*
 * Paired frequency and sign arrays, both null until assigned.
 */
package satis.spectrum.sm;

public class Massive {
    public double[] freq = null;
    public double[] sign = null;
}
