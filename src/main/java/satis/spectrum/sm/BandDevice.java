/*
 * Pairs a band type, a device type and a measurement kind, and converts measurement kind codes to
 * and from the names spectrum and polling.
 */
package satis.spectrum.sm;

import java.io.Serializable;

public class BandDevice implements Serializable
{
	private int bandType;
	private int deviceType;
	private int measureType;
	
	public static final int MEASURE_SPECTRUM_TYPE = 0;
	public static final int MEASURE_POLLING_TYPE = 1;
	
	public BandDevice(int bandType, int deviceType, int measureType)
	{
		this.bandType = bandType;
		this.deviceType = deviceType;
		this.measureType = measureType;
	}
	
	public int getBandType()
	{
		return bandType;
	}
	
	public int getDeviceType()
	{
		return deviceType;
	}
	
	public int getMeasureType()
	{
		return measureType;
	}
	
	public String toString()
	{
		return "band: " + bandType + ", device: " + deviceType + ", "
				+ "measure type: " + getMeasureDescription(measureType);
	}
	/**
	 * Equality and hash use deviceType alone, so two instances that differ only in band or
	 * measurement type are equal, and a hash set keeps just one of them.
	 */
	public int hashCode() {
		return deviceType;
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof BandDevice)
		{
			BandDevice d = (BandDevice)o;
			if (d.getDeviceType() == this.deviceType)
				return true;
		}
		return false;
	}
	
	/**
	 * Unknown codes map to "?".
	 */
	public static String getMeasureDescription(int measureType)
	{
		switch (measureType)
		{
			case MEASURE_SPECTRUM_TYPE: {return "spectrum";} 
			case MEASURE_POLLING_TYPE: {return "polling";}
			default: {return "?";}
		}
	}
	
	/**
	 * Matching ignores case. Unknown names give -1, and a null description throws
	 * NullPointerException at toLowerCase.
	 */
	public static int getMeasureType(String description)
	{
		description = description.toLowerCase();
		
		if (description.equals("spectrum"))
			return MEASURE_SPECTRUM_TYPE;
		if (description.equals("polling"))
			return MEASURE_POLLING_TYPE;
		
		return -1;
	}
}
