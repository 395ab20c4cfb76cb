package satis.spectrum.sm;

import java.io.Serializable;

/**
 * Container for spectrum data points
 */
public class SpectrumDataContainer implements Serializable  {
	
	/** signal values container */
	private double[] sign;
	/** deltas container */
	private double[] delSign;
	/** the frequence band */
	private Band band;
	/** the reference noise object */ 
	private Noise noise;
	/** the time in ms since 01.01.1970 when the scan was taken*/ 
	private long time;
	
	/** serial version UID */
	private static final long serialVersionUID = 2246709463657808110L;

	/**
	 * Gets the signal values container 
	 * @return the signal values container (dBm)
	 */	
	public double[] getSign() {
		// Returns the internal array itself, so changes made by the caller show through.
		return sign;
	}
	
	/**
	 * Sets the signal values container 
	 * @param sign the signal values container (dBm)
	 */	
	public void setSign(double[] sign) {
		// Stores the caller's array without copying it.
		this.sign = sign;
	}
	
	/**
	 * Gets the deltas container 
	 * @return the deltas container
	 */	
	public double[] getDelSign() {
		return delSign;
	}
	
	/**
	 * Sets the deltas container 
	 * @param delSign the deltas container
	 */
	public void setDelSign(double[] delSign) {
		this.delSign = delSign;
	}
	
	/**
	 * Gets the frequence band 
	 * @return return the frequence band
	 */
	public Band getBand() {
		return band;
	}
	
	/**
	 * Sets the frequence band 
	 * @param band the the frequence band
	 */
	public void setBand(Band band) {
		this.band = band;
	}
	
	/**
	 * Gets the reference noise object the scanned spectrum
	 * @return the reference noise object the scanned spectrum
	 */
	public Noise getNoise() {
		return noise;
	}
	
	/**
	 * Sets the reference noise object the scanned spectrum
	 * @param noise the reference noise object the scanned spectrum
	 */
	public void setNoise(Noise noise) {
		this.noise = noise;
	}
	
	/**
	 * Gets the time in ms since 01.01.1970 when scan was taken
	 * @return the time in ms since 01.01.1970 when scan was taken
	 */
	public long getTime() {
		// Milliseconds since the Unix epoch, the same scale System.currentTimeMillis() uses.
		return time;
	}
	
	/**
	 * Sets the time in ms since 01.01.1970 when scan was taken
	 * @param time the time in ms since 01.01.1970 when scan was taken
	 */
	public void setTime(long time) {
		this.time = time;
	}
	

	/**
	 * limits for viewing spectrum
	 */
	private double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;
	
	/**
	 * Sets the preferred limits for viewing spectrum
	 * @param minValue the minimum limit
	 * @param maxValue the maximum limit
	 */
	public void setPrefferedLimits(double minValue, double maxValue){
		min = minValue;
		max = maxValue;
	}
	
	/**
	 * Gets the minimum preffered level for viewing on client side
	 * @return the minimum preffered level for viewing on client side
	 */
	public double getPreferredMin(){
		// Until setPrefferedLimits is called this is -Double.MAX_VALUE, the most negative
		// finite double, so the default lower limit admits negative dBm levels.
		return min;
	}
	
	/**
	 * Gets the maximum preffered level for viewing on client side
	 * @return the maximum preffered level for viewing on client side
	 */
	public double getPreferredMax(){
		// Double.MAX_VALUE until setPrefferedLimits is called.
		return max;
	}
	
}
