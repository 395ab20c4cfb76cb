/*
 * Describes a carrier as a serializable bean: logical and node ids, name, receive frequency and
 * rate, modulation, coding, coding rate, overhead, roll-off factor and status flags. The integer
 * constants are the codes stored in modulationType, coding and overheadType. Identity rests on the
 * logical id alone: equals and hashCode compare only it, while clone builds a fresh instance field
 * by field. getCarrierForm turns the stored parameters into a spectral form through SystemUtil.
 */
package satis.spectrum.sm;

import java.io.Serializable;

public class Carrier implements Serializable, Cloneable
{
	//-------------------------
	// МОДУЛЯЦИЯ
	//-------------------------
	public static final int MODULATION_BPSK = 0;
	/**
	 * Modulation codes stored in modulationType; SystemUtil.getModulationKoef maps them to a
	 * coefficient, and CarrierComputer switches on the same values.
	 */
	public static final int MODULATION_QPSK = 1;
	public static final int MODULATION_8PSK = 2;
	public static final int MODULATION_16QAM = 3;
	public static final int MODULATION_32APSK = 4;
	public static final int MODULATION_8QAM = 5;
	public static final int MODULATION_64APSK = 6;
	public static final int MODULATION_16APSK = 7;
	
	//-------------------------
	// КОДИРОВАНИЕ
	//-------------------------	
	public static final int CODING_VETERBI = 0;
	/**
	 * Coding codes stored in coding; CarrierComputer compares the coding parameter with
	 * CODING_TURBO.
	 */
	public static final int CODING_SEQUENTIONAL = 1;
	public static final int CODING_TURBO = 2;
	
	//-------------------------
	// СЛУЖЕБНЫЙ ИНДИКАТОР
	//-------------------------
	public static final int OVERHEAD_MANUALLY = 0;
	/**
	 * Overhead codes stored in overheadType and passed unchanged to SystemUtil.getCarrierForm.
	 */
	public static final int OVERHEAD_COMTECH_EDMAC = 1;
	public static final int OVERHEAD_COMTECH_D_AND_I_PLUS_PLUS = 2;
	public static final int OVERHEAD_COMTECH_ESC_PLUS_PLUS = 3;
	public static final int OVERHEAD_COMTECH_D_AND_I = 4;
	public static final int OVERHEAD_COMTECH_EDMAC_2 = 5; 
	
	//-----------------
	// ИДЕНТИФИКАТОРЫ 
	//-----------------
	
	// Логический идентификатор несущей. 
	private Long id;
	
	// Идентификатор узла.
	private Long nodeID;
	
	public Long getLogicalID()
	{
		return this.id;
	}
	
	public void setLogicalID(Long id)
	{
		this.id = id;
	}
	
	// ---
	
	public Long getNodeID()
	{
		return this.nodeID;
	}
	
	public void setNodeID(Long nodeID)
	{
		this.nodeID = nodeID;
	}
	
	//-------------------
	// СОБСТВЕННО НОСИТЕЛЬ 
	//-------------------
	private String name;
	
	public String getName()
	{
		return this.name;
	}
	
	public String toString()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}	
	
	// Коэффициент скругления.
	private double rollOffFactor = SystemUtil.defaultRollOffFactor;
	
	// Частота приема.
	private double rxFrequency;
	
	public double getRollOffFactor()
	{
		return rollOffFactor;
	}
	
	public void setRollOffFactor(double rollOffFactor)
	{
		this.rollOffFactor = rollOffFactor;
	}
	
	// ---
	
	public void setRxFrequency(double rxFrequency)
	{
		this.rxFrequency = rxFrequency;
	}
	
	public double getRxFrequency()
	{
		return this.rxFrequency;
	}
	
	//------------------------
	// РАСЧЕТ ТУРБО-КОДЕКОМ 
	//------------------------
	private boolean isCalcByTurbo = true;
	
	//-------------------------
	// ДОПОЛНИТЕЛЬНЫЕ ПОЛЯ 
	//-------------------------
	private double rxRate;
	/**
	 * modulationType, coding and overheadType hold the codes above; codingRate and overhead are
	 * fraction strings that SystemUtil.getFraction parses when the form is computed.
	 */
	private int modulationType;
	private int coding;
	private String codingRate;
    private int overheadType;
    private String overhead;
    private int severity;
    private boolean isActive;
	
    //------------------
    // СВЕДЕНИЕ ПОЛЕЙ
	//------------------
	
	public boolean isCalcByTurbo() 
	{
		return isCalcByTurbo;
	}

	public void setCalcByTurbo(boolean isCalcByTurbo) 
	{
		this.isCalcByTurbo = isCalcByTurbo;
	}
	
	//---
	
	public double getRxRate()
	{
		return rxRate;
	}
	
	public void setRxRate(double RxRate)
	{
		this.rxRate = RxRate;
	}
	
	//---
	
	public int getModulationType()
	{
		return modulationType;
	}
	
	public void setModulationType(int modulationType)
	{
		this.modulationType = modulationType;
	}
	
	//---
	
	public int getCoding()
	{
		return coding;
	}
	
	public void setCoding(int coding)
	{
		this.coding = coding;
	}
	
	//---
	
	public String getCodingRate()
	{
		return codingRate;
	}
	
	public void setCodingRate(String codingRate)
	{
		this.codingRate = codingRate;
	}
	
	//---
	
	public int getOverheadType()
	{
		return overheadType;
	}
	
	public void setOverheadType(int overheadType)
	{
		this.overheadType = overheadType;
	}
	
	//---
	
	public String getOverhead()
	{
		return overhead;
	}
	
	public void setOverhead(String overhead)
	{
		this.overhead = overhead;
	}
	
	//---
	
	public int getSeverity()
	{
		return severity;
	}
	
	public void setSeverity(int severity)
	{
		this.severity = severity;
	}
	
	//---
	
	public boolean isActive()
	{
		return isActive;
	}
	
	public void setActive(boolean active)
	{
		this.isActive = active;
	}
	
	//----------------
	// РУССАТ 	
	//----------------
	private boolean russat = true;
	
	//---
	
	public double[] getCarrierForm()
	{
		// Converts the modulation code to a coefficient and the two fraction strings to numbers,
		// then passes them to SystemUtil with rxRate, the overhead code, the roll-off factor and
		// the russat flag. The form is rebuilt on every call.
		return SystemUtil.getCarrierForm(rxRate,
                SystemUtil.getModulationKoef(modulationType),
                SystemUtil.getFraction(codingRate),
                overheadType,
                SystemUtil.getFraction(overhead),
                rollOffFactor, russat);
	}
	
	//---
	
	public int hashCode()
	{
		// Hash comes from the logical id, and is 0 when it is null; intValue keeps only the low 32
		// bits.
		int i = 0;
		if(id != null) 
			i = id.intValue();
		
		return i;
	}
	
	public Object clone()
	{
		// Copies all fifteen fields through setters, so a newly added field has to be copied here
		// too, or clones will keep its default value.
		Carrier clone = new Carrier();
		clone.setLogicalID(this.getLogicalID());
		clone.setNodeID(this.getNodeID());
		clone.setName(this.getName());
		clone.setActive(this.isActive());
		clone.setSeverity(this.getSeverity());
		clone.setRxFrequency(this.getRxFrequency());
		clone.setRxRate(this.getRxRate());
		clone.setCoding(this.getCoding());
		clone.setCodingRate(this.getCodingRate());
		clone.setModulationType(this.getModulationType());
		clone.setOverheadType(this.getOverheadType());
		clone.setOverhead(this.getOverhead());
		clone.setRollOffFactor(this.getRollOffFactor());
		clone.setRussat(this.isRussat());
		clone.setCalcByTurbo(this.isCalcByTurbo());
		return clone;
	}
	
	public boolean equals(Object o)
	{
		// Two carriers are equal when both logical ids are null or both are equal. This agrees
		// with hashCode, which gives 0 for a null id.
		if (o instanceof Carrier)
		{
			Carrier c = (Carrier)o;
			if (this.getLogicalID() == null && c.getLogicalID() == null)
			{
				return true;
			}
			else if (this.getLogicalID() != null && c.getLogicalID() != null)
			{
				return this.getLogicalID().equals(c.getLogicalID());
			}
			else
			{
				return false;
			}
		}
		return false;
	}

    /**
     * Defaults to true; clone copies it, and getCarrierForm passes it to SystemUtil.
     */
    public boolean isRussat()
    {
        return russat;
    }

    public void setRussat(boolean russat)
    {
        this.russat = russat;
    }
}
