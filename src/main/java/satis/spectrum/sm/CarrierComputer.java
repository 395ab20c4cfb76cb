/*
 * Estimates a carrier's measured parameters from one spectrum: signal-to-noise and carrier noise
 * levels, an error-rate exponent, the occupied bandwidth and the centre frequency. The constructor
 * takes the frequency and level arrays and the noise envelope from an AnalizeContext, and parses
 * the nominal carrier settings from the string map of a CarrierData. compute then builds the
 * nominal spectral form and averages signal and noise over the widened nominal band. It then walks
 * outward from the nominal edges to where the smoothed level falls below the mean minus 3. Results
 * are left in public fields.
 */
package satis.spectrum.sm;

/**
 * Вычисляет параметры несущих для спектра sm.
 */
public class CarrierComputer
{
    public int pointsCount;
    public double [] freq;
    public double [] sign;
    
    // Огибающая шумов на всех спектре.
    public Noise noise;

    // Уровень несущей.
    public double normalLevel;

    // Номинальная частота приема несущей.   
    public double normalFreq;

    // Ширина номинальной полосы несущей.
    public double normalBandWidth;
    
    // Параметры несущей.
    public int modType;
    public double rate;					// Скорость приема.
    public double codingRate;			// Скорость кодирования (например, 3/4).
    public int overheadType;
    public double overhead;
    
    public boolean isCalcByTurbo;
    public boolean turboCodec; 
    
    // Границы разрешенных частот.
    public double min_freq;
    public double max_freq;
    public double min_freq_bottom;
    public double max_freq_bottom;
    
    public double signalNoise;
    public double carrierNoise;
    public double errorRate;
    public double bandWidth;
    public double carrierFreq;
    
    /**
     * Each required key must be present and numeric, or its parse throws. The exception is
     * rollofffactor: a failed parse leaves the default from the field initializer, which runs
     * before this body despite its later position.
     */
    public CarrierComputer(AnalizeContext ctx, CarrierData data)
    {  
        freq = ctx.freq;
        sign = ctx.data.getSign();
        noise = ctx.data.getNoise();
    	pointsCount = freq.length;      
         
        // Параметры несущей.
        normalFreq = Double.parseDouble(data.params.get("rxfrequency"));  
        rate = Double.parseDouble(data.params.get("rxrate"));

        modType = (int)Double.parseDouble(data.params.get("modtype"));
                
        String codingRateString = data.params.get("codingrate");
        codingRate = SystemUtil.getFraction(codingRateString);
        
        overheadType = Integer.parseInt(data.params.get("overheadtype"));
        String overheadString = data.params.get("overhead");
        overhead = SystemUtil.getFraction(overheadString);
             
        // Turbo handling applies only when the server configuration says "yes" and the carrier's
        // coding code is CODING_TURBO; the flag then feeds the nominal level computation.
        isCalcByTurbo = "yes".equals(ServerCacher.getInstance().getConfParam("iscalcbyturbo"));
        turboCodec = Integer.parseInt(data.params.get("coding")) == Carrier.CODING_TURBO && isCalcByTurbo;
        normalLevel = SystemUtil.getSignalLevel(Double.parseDouble(data.params.get("spectrhigh")),
                turboCodec, ctx.data.getBand().getAtten());
        
        try
        {
            rollOffFactor = Double.parseDouble(data.params.get("rollofffactor"));
        }
        catch (Exception exc)
        {    
        }
        // russat is true exactly when the parameter is the string "0"; a missing key gives false.
        russat = "0".equals(data.params.get("russat")) ? true : false;
    }
    
    public double rollOffFactor = SystemUtil.defaultRollOffFactor;
    public boolean russat;
    
    public void compute()
    {
        double [] form = SystemUtil.getCarrierForm(rate, 
                SystemUtil.getModulationKoef(modType),
                codingRate, overheadType, overhead, rollOffFactor, russat);
        
        // Поправка к границам полосы.
        double df = 3.0 * (form[1] - form[0]) / (2.0 * normalLevel); 
         
        // Целевые частоты.
        min_freq = normalFreq - form[0] / 2.0f;
        max_freq = normalFreq + form[0] / 2.0f;
        
        // Границы, расширенные на поправку df.
        double min_freq_3dB = min_freq - df;
        double max_freq_3dB = max_freq + df;
        min_freq_bottom = normalFreq - form[1] / 2.0f;
        max_freq_bottom = normalFreq + form[1] / 2.0f;
        
        int startIndex = SystemUtil.findXPlace(freq, min_freq); 
        int endIndex = SystemUtil.findXPlace(freq, max_freq);
        
        int startIndex_3dB = SystemUtil.findXPlace(freq, min_freq_3dB); 
        int endIndex_3dB = SystemUtil.findXPlace(freq, max_freq_3dB);

        // Equals form[0]+2*df, which is 1060 in the example above.
        normalBandWidth = max_freq_3dB - min_freq_3dB; 
        double carrierPointsCount = 0;
        // Sums noise, and signal above noise, over the widened range into the fields, which start
        // at zero when the object is built.
        for (int n = startIndex_3dB; n <= endIndex_3dB; n++)
        {
            double curNoise = noise.getNoise(freq[n]);
            carrierNoise += curNoise;
            signalNoise += sign[n] - curNoise; 
            carrierPointsCount++;    
        }
        // A single point needs no division. Zero points means the end index fell before the start,
        // so the single point at the start index is used. A NaN result becomes Double.MAX_VALUE,
        // which drives errorRate to its lower bound.
        if (carrierPointsCount > 1)    
        {
            carrierNoise /= carrierPointsCount;
            signalNoise /= carrierPointsCount;
        }
        else if (carrierPointsCount == 0)
        {
            carrierNoise = noise.getNoise(freq[startIndex_3dB]);
            signalNoise = sign[startIndex_3dB] - carrierNoise;
        }
        if (Double.isNaN(signalNoise))
            signalNoise = Double.MAX_VALUE;
        
        // ErrorRate.
        //========================
        switch (modType)
        {
            // Linear fit of the error-rate exponent on signalNoise, per modulation, clamped to
            // [-10, -2]. Example: QPSK with signalNoise 5 gives 4.15-7.55=-3.4, which is kept;
            // with 2 it gives 1.13, clamped to -2.
            case Carrier.MODULATION_BPSK:
                errorRate = 2.49 -1.51 * signalNoise;
                break;

            case Carrier.MODULATION_QPSK:
                errorRate = 4.15 -1.51 * signalNoise;
                break;

            case Carrier.MODULATION_8PSK: 
                errorRate = 5.81 -1.51 * signalNoise;
                break;
                
            default:
                errorRate = 3.4 - 1.4 * signalNoise;
        }
        if (errorRate > -2)
            errorRate = -2;
        else if (errorRate < -10)
            errorRate = -10;
        // ==================
        
        double meanLevel = signalNoise + carrierNoise - 3; 
        // meanLevel is the average level over the widened band minus 3, since signalNoise plus
        // carrierNoise equals the mean of sign there.
        int maxIndex = pointsCount - 1;
        
        // Smoothing half-width: 2 points for carriers spanning more than 7 points, otherwise 1.
        int avgN = carrierPointsCount > 7 ? 2 : 1;
        
        // Starts one past startIndex because the loop decrements first, so the first window tested
        // is centred on startIndex. The walk moves left until the smoothed level drops below
        // meanLevel or index 0 is reached.
        int n = startIndex + 1; 
        double avgS = 0;
        do
        {
            --n;
            avgS = 0;
            
            int from = Math.max(n - avgN, 0);
            int to = Math.min(n + avgN, maxIndex);
            for (int j = from; j <= to; j++)
                avgS += sign[j];
            avgS /= to - from + 1;
        }
        while (avgS >= meanLevel && n > 0);
        double leftFreq = freq[n];
        
        // Mirror of the left walk: the first window is centred on endIndex, and the walk stops
        // below meanLevel or at the last point.
        n = endIndex - 1; 
        do
        {
            ++n;
            
            avgS = 0;
            
            int from = Math.max(n - avgN, 0);
            int to = Math.min(n + avgN, maxIndex);
            for (int j = from; j <= to; j++)
                avgS += sign[j];
            avgS /= to - from + 1;
        }
        while (avgS >= meanLevel && n < maxIndex);
        double rightFreq = freq[n];

        bandWidth = rightFreq - leftFreq;
     
        // Def bandwidth to 3dB bandwidth one.
        switch (modType)
        {
            // Scales the measured width per modulation; 16QAM, 32APSK, 8QAM and unknown codes keep
            // the unscaled width.
            case Carrier.MODULATION_BPSK:
                bandWidth *= 0.9;
                break;

            case Carrier.MODULATION_QPSK:
                bandWidth *= 1.35;
                break;

            case Carrier.MODULATION_8PSK:
                bandWidth *= 1.575;
                break;
                
            case Carrier.MODULATION_16APSK:
                bandWidth *= 2.025;
                break;
                
            case Carrier.MODULATION_64APSK:
            bandWidth *= 0.9;
        }
        // The centre is the midpoint of the two edges found, not the nominal frequency.
        carrierFreq = (rightFreq + leftFreq) / 2.0f;
    }
}
