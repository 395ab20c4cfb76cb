/*
 * Holds the state for analysing one spectrum measurement: the frequency and level arrays, the
 * database handles, the infrastructure nodes, and lists of hindrances, regions and events. Derived
 * arrays are computed lazily on first request and then kept: the smoothed levels, the automatic
 * and static masks fetched through the mediator, the level minus the mask, and the smoothed
 * difference. getAvgDelSign calls getDelSign, which calls getMask, so one request can trigger a
 * database read. Callers must fill freq, sign, pointsCount, signalPoints, st and band before using
 * these getters, because a cached result is reused as long as its field stays set.
 */
package satis.spectrum.sm;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import satis.clienttree.LogicalNodesConf;
import satis.faultmanagement.PreEvent;

public class AnalizeContext
{
    // Ссылки для подключения к базе данных.
    private DBMediator mediator = DBMediatorAbstract.getInstance();
    /**
     * Open JDBC handles; the mask queries run on st.
     */
    public Connection conn;
	public Statement st;	
    	
    // Массив измерений, по которым производится анализ.
    public SpectrumDataContainer data;
    
    // Информация о массиве: количество точек, массив частот, 
    // массив уровней, размер массива для сглаживания.
    public int pointsCount;
	public double freq[]; // по оси X.
	public double sign[]; // по оси Y.
	/**
	 * Half-width of the smoothing window in points: averageSign averages up to 2*signalPoints+1
	 * neighbours around each point.
	 */
	public int signalPoints;
    
    // Усреднненный массив уровней измерений.
    private double avgSign[];
    /**
     * Chooses which mask the no-argument getters use: true selects the automatic mask, false the
     * static one.
     */
    public boolean isAutoMask;
    
    // Массивы маски.
    private double autoMask[];
    private double staticMask[];
       
    // Массив разницы подложки маски и измерения.
    public double [] delSignAuto;
    public double [] delSignStatic;
    
    // Усредненный массив разности маски и измерения.
	public double [] avgDelSignAuto;
	public double [] avgDelSignStatic;
   
    // Частотные регионы помех.
    public List<Hindrance> hindrances;
    
    //Идентификатор активной помехи
    public int hindranceActive;
    
    //список базовых событий
    public Vector<PreEvent> events;
    
    //-----------
    // PUBLIC
    //-----------
    public double [] getAvgSign()
    {
        // Computed from sign on the first call; later changes to sign do not refresh it.
        if (avgSign == null)
            avgSign = averageSign(sign);
        
        return avgSign;
    }
    
    //-------------------
    // ДОСТУП К МАСКЕ 
    //-------------------
	public double [] getMask() throws SQLException
	{
		return getMask(isAutoMask);
	}
	
	/**
	 * The parameter shadows the field, so this overload ignores the stored flag. Each mask kind is
	 * fetched once, for band.getID() and the current freq, so band must be set first.
	 */
	public double [] getMask(boolean isAutoMask) throws SQLException
	{
		if(isAutoMask)
		{
			if(autoMask == null)
				autoMask = mediator.getMask(st, true, band.getID(), freq);
			return autoMask;
		}
		else
		{
			if(staticMask == null)
				staticMask = mediator.getMask(st, false, band.getID(), freq);
			return staticMask;
		}
	}
	
	//--------------------------
	// РАЗНОСТЬ С ПОДЛОЖКОЙ 
	//--------------------------
	public double[] getDelSign() throws SQLException
	{
		return getDelSign(isAutoMask);
	}
	
	public double[] getDelSign(boolean isAutoMask) throws SQLException
	{
		if(isAutoMask)
		{
			if(delSignAuto == null) delSignAuto = getDelSign(getMask(isAutoMask));
			return delSignAuto;
		}
		else
		{
			if(delSignStatic == null) delSignStatic = getDelSign(getMask(isAutoMask));
			return delSignStatic;
		}
	}

	/**
	 * Chosen over the boolean overload by its double[] argument. It subtracts mask from sign point
	 * by point, and results within 1e-6 of zero become exactly 0. A null mask yields an all-zero
	 * array of pointsCount, which the caller then caches as the difference.
	 */
	private double[] getDelSign(double[] mask)
	{
		double [] delSign = new double[pointsCount];
		if(mask != null)
		{
			// mask must have at least pointsCount entries, otherwise mask[i] throws
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < pointsCount; i++)
			{
			    delSign[i] = sign[i] - mask[i]; 
			    if (Math.abs(delSign[i]) < 1e-6)
			        delSign[i] = 0;
			}
			return delSign;
		}
		else
		{
			return delSign;
		}
	}
	
    //-----------------------------
	// УСРЕДНЕННАЯ РАЗНОСТЬ 
	//-----------------------------	
	public double [] getAvgDelSign() throws SQLException
	{
		return getAvgDelSign(isAutoMask);
	}
	
	/**
	 * Smooths the cached difference for the chosen mask, so the first call may also fetch the mask
	 * and build the difference.
	 */
	public double [] getAvgDelSign(boolean isAutoMask) throws SQLException
	{
		if(isAutoMask)
		{
			if(avgDelSignAuto == null)
				avgDelSignAuto = averageSign(getDelSign(isAutoMask));
			return avgDelSignAuto;
		}
		else
		{
			if(avgDelSignStatic == null)
				avgDelSignStatic = averageSign(getDelSign(isAutoMask));
			return avgDelSignStatic;
		}
	}
	
	//-----------------------
	// ПРИВАТНЫЕ МЕТОДЫ
    //-----------------------
	
	private double [] averageSign(double [] sign)
	{
		// Centred moving average of the given array; the parameter shadows the field sign. The
		// window is clipped at both ends and divided by its real length.
		double [] avgSign = new double[pointsCount];
			
		for (int i = 0; i < pointsCount; i++)
		{
			// Example: with pointsCount 5 and signalPoints 1, i=0 averages points 0..1 (len 2),
			// i=2 averages 1..3 (len 3), and i=4 averages 3..4 (len 2).
			int from = Math.max(i - signalPoints, 0); 
			int to = Math.min(i + signalPoints, pointsCount - 1);
			
			double len = to - from + 1;
			for (int j = from; j <= to; j++)
				avgSign[i] += sign[j];		
			avgSign[i] /= len;
			// Tiny averages are snapped to zero, as in the difference.
			if (Math.abs(avgSign[i]) < 1e-6) avgSign[i] = 0;
		}
		return avgSign;
	}
	
    //-------------------------
    // ПАРАМЕТРЫ СОХРАНЕНИЯ 
	//-------------------------	
	public boolean isSaveSpectrum = false;
	
    //------------------------------
	// ПРИВЯЗКА К ИНФРАСТРУКТУРЕ
	//------------------------------
    public LogicalNodesConf band;
    public LogicalNodesConf section;
    public LogicalNodesConf teleport;
    public LogicalNodesConf transponder;
    public String transponderName;
	
    /**
     * Starts empty, not null, so regions can be added directly.
     */
    public List<Region> faultRegions = new ArrayList<Region>();
    
    //------------------------
    // ПРИЗНАК РЕЖИМА ОТЛАДКИ
    //------------------------
    
    public boolean debug;
}
