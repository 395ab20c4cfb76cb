/*
 * Pairs a frequency array with a signal-level array; both stay null until assigned.
 */
package satis.spectrum.server;

public class Massive
{
    public double [] freq = null;
    public double [] sign = null;   
}
