package satis.spectrum.sm;

/** Spectrum data */
public class SpectrumRes {

	/** Start frequency */
	public double minFreq = 0;
	
	/** Stop frequency */
	public double maxFreq = 0;
	
	/** Frequency array */
	public double[] freq = null;
	
	/** Signal level */
	public double[] avgSign = null;
	
	/** Delta between current signal and the noise */
	public double[] delSign = null;
	
	/** The moving maximum of the amplitude */
	public double[] movingSign = null;
	
	/** Scan time */
	public long time = 0;

}
