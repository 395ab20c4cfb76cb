/*
 * Describes one frequency band as a serializable bean. It holds database, analyzer, switch,
 * section and transponder identifiers, the frequency range and step, averaging points, attenuation
 * and related frequencies, the inversion and active flags, and a list of carrier ids. It has no
 * logic beyond getters, setters, a text label and a shallow clone.
 */
package satis.spectrum.sm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Band implements Serializable, Cloneable
{
	//----------------------------------
    //
    // ИДЕНТИФИКАТОРЫ 
    //
    //----------------------------------
	
	// Идентификатор учатска в БД. 
	// Он же - логический идентификатор.
	private Long id;
	
	// Идентификатор участка в спектроанализаторе.
	private Long SAID;
	
	// Идентификатор участка в коммутаторе.
	private Long CMID;
	
	// Идентификатор секции.
	private Long sectionID;
	
	// Идентификатор транспондера в структуре.
	private Long transponderID;
	
	/**
	 * The database id field is reached under the name BandID; it is a Long and stays null until
	 * set.
	 */
	public void setBandID(Long id)
	{
		this.id = id;
	}
	
	public Long getBandID()
	{
		return id;
	}
	
	// ---
	
	public void setSAID(Long SAID)
	{
		this.SAID = SAID;
	}
	
	public Long getSAID()
	{
		return SAID;
	}
	
	// ---
	
	public void setCMID(Long CMID)
	{
		this.CMID = CMID;
	}
	
	public Long getCMID()
	{
		return this.CMID;
	}
	
	// ---
	
	public Long getSectionID()
	{
		return sectionID;
	}
	
	public void setSectionID(Long sectionID)
	{
		this.sectionID = sectionID;
	}
	
	// ---
	
	public Long getTransponderID()
	{
		return transponderID;
	}
	
	public void setTransponderID(Long transponderID)
	{
		this.transponderID = transponderID;
	}
    
    //---------------
    // САМ УЧАСТОК
    //---------------
    
	// Минимальная и максимальная граничные частоты.
    private double minFr;
    private double maxFr;
    
    // Шаг частот.
    private double step;
    
    // Количество точек усреднения.
    private int avgPoints;
    
    // Input attenuation for the spectrum analyzer.  
    private double atten;
    
    // Входная частота спектроанализатора.
    private double AQFreq;
    
    // Сдвиг частот от центра диаграммы до центра исследуемого диапазона.
    private double shiftFreq;

    // Центральная частота участка радиоцепи.
	private double radioCenterFreq;
	
	// Центральная частота участка промежуточной частоты.
	private double interCenterFreq;
	
	// Признак инвертированности спектра..
	private boolean isInverted;
	
	// Активен сегмент или нет.
	private boolean active;
	
	//--------------------
	// СВЕДЕНИЕ О НОСИТЕЛЯХ
	//--------------------
	private List<Long> carriers = new ArrayList<Long>();
	
	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show through
	 * getCarriers; passing null replaces the default empty list.
	 */
	public void setCarriers(List<Long> carriers)
	{
		this.carriers = carriers;
	}
	
	public List<Long> getCarriers()
	{
		return this.carriers;
	}
	
	//---------
	// МИНИСЕТТЕРЫ
	//---------
	
	public void setMinFr(double minFr)
	{
		this.minFr = minFr;
	}
	
	public double getMinFr()
	{
		return this.minFr;
	}
	
	// ---
	
	public void setMaxFr(double maxFr)
	{
		this.maxFr = maxFr;
	}
	
	public double getMaxFr()
	{
		return this.maxFr;
	}
	
	// ---
	
	public void setStep(double step)
	{
		this.step = step;
	}
	
	public double getStep()
	{
		return this.step;
	}
	
	// ---
	
	public void setAvgPoints(int avgPoints)
	{
		this.avgPoints = avgPoints;
	}
	
	public int getAvgPoints()
	{
		return this.avgPoints;
	}
	
	// ---
	
	public void setAtten(double atten)
	{
		this.atten = atten;
	}
	
	public double getAtten()
	{
		return this.atten;
	}
	
	// ---
	
	public void setAQFreq(double AQFreq)
	{
		this.AQFreq = AQFreq;
	}
	
	public double getAQFreq()
	{
		return this.AQFreq;
	}
	
	// ---
	
	public void setShiftFreq(double shiftFreq)
	{
		this.shiftFreq = shiftFreq;
	}
	
	public double getShiftFreq()
	{
		return this.shiftFreq;
	}
	
	// ---
	
	public void setRadioCenterFreq(double radioCenterFreq)
	{
		this.radioCenterFreq = radioCenterFreq;
	}
	
	public double getRadioCenterFreq()
	{
		return this.radioCenterFreq;
	}
	
	// ---
	
	public void setInterCenterFreq(double interCenterFreq)
	{
		this.interCenterFreq = interCenterFreq;
	}
	
	public double getInterCenterFreq()
	{
		return this.interCenterFreq;
	}
	
	// ---
	
	public void setInverted(boolean isInverted)
	{
		this.isInverted = isInverted;
	}
	
	public boolean isInverted()
	{
		return this.isInverted;
	}
	
	// ---
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public boolean getActive()
	{
		return active;
	}
	
	//-----------------------
	// СТРОКОВОЕ ПРЕДСТАВЛЕНИЕ
	//-----------------------
	
	public String toString()
	{
		// Label built from the two range bounds. Example: minFr 100.0 and maxFr 200.0 give
		// "Участок 100.0 - 200.0 КГц".
		return "Участок " + minFr + " - " + maxFr + " КГц"; 
	}
	
	/**
	 * Shallow copy through Object.clone: primitive and Long fields are copied, but the original
	 * and the clone share one carriers list. The class implements Cloneable, so super.clone does
	 * not take the null branch here.
	 */
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException exc) {
			return null;
		}
	}
}
