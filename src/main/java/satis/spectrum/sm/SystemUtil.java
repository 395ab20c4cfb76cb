/*
 * Static helpers for a satellite spectrum monitor. They hold the numeric type codes for tree nodes
 * and convert a radio frequency to an intermediate one. They estimate a carrier's bandwidth from
 * its data rate, modulation, code rate and overhead, and they walk a configuration tree of Datas,
 * Module and Parameter nodes to read or set parameter values. They also compress and serialize
 * byte arrays. They fit a polynomial noise floor to a spectrum trace, where getNoise repeatedly
 * calls narrowNoise, which builds least-squares normal equations that solveMatr solves by
 * elimination.
 */
package satis.spectrum.sm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import satis.monitoringdata.MonitoringConstants;
import satis.xmlconf.Datas;
import satis.xmlconf.Module;
import satis.xmlconf.Parameter;

/** 
 * Util class
 */
public class SystemUtil implements MonitoringConstants {

	public static final double defaultRollOffFactor = 0.35;

	/**
	 * LOGICAL_ROOT and SYSTEM_ROOT share the value 0, so a switch cannot use both as separate
	 * cases.
	 */
	public static final int TYPES_TREE = -1;
	public static final int LOGICAL_ROOT = 0;
	public static final int SYSTEM_ROOT = 0;
	public static final int PHYSICAL_ROOT = 31;
	public static final int SPECTRUM_ROOT = 32;
	public static final int SATELLITE = 22;
	public static final int TRANSPONDER = 23;
	public static final int CARRIER = 25;
	public static final int SECTION_CARRIER = 75;
	public static final int SECTION_CARRIER_ANALIZER = 79;
	public static final int SECTION_CARRIER_DEMOD = 80;

	public static final int BAND = 1012;
	public static final int BAND_DEMOD = 76;
	public static final int SPECTRUM_ANALIZER = 1025;
	public static final int SECTION = 40;
	public static final int RFPort = 21;
	public static final int SATSPEC = 36;

	public static final int TELEPORT = 1;
	public static final int CONTROLLER = 2;
	public static final int MODEM = 1007;

	private static final double CARRIER_SPACING = 1.4;

	/**
	 * Returns true for exactly six codes; BAND, SECTION, RFPort and the other codes return false.
	 */
	public static boolean isPureSpectrum(int type) {
		if (type == SATELLITE ||
			type == TRANSPONDER ||
			type == CARRIER ||
			type == SECTION_CARRIER|| 
			type == SECTION_CARRIER_ANALIZER ||
			type == SECTION_CARRIER_DEMOD) 
		return true;
		return false;
	}

	public static boolean isCarrier(int type) {
		if (type == CARRIER)
			return true;
		return false;
	}

	/**
	 * The offset from the radio center is added to the intermediate center plus AQFreq, or
	 * subtracted when the band is inverted. Example: freq 11010, radio center 11000, inter center
	 * 70, AQ 0 gives 80, or 60 when inverted.
	 */
	public static double convertFreq(double freq, double radioCenterFreq, double interCenterFreq, double AQFreq, boolean inverted) {
		double interFreq; 

		if (inverted) {
			interFreq = AQFreq + interCenterFreq - (freq - radioCenterFreq);
		} else {
			interFreq = AQFreq + interCenterFreq + (freq - radioCenterFreq);
		}
		return interFreq;
	}


	public static double convertFreq(double freq, Band band) {
		return convertFreq(freq, band.getRadioCenterFreq(), band.getInterCenterFreq(), band.getAQFreq(), band.isInverted());
	}

	/**
	 * Recurses through Module and Datas children, so every Parameter with this name anywhere in
	 * the subtree gets the value. A Parameter with another name is left unchanged.
	 */
	public static void setParameter(Object o, String param, String value) {
		if (o instanceof Parameter) {
			Parameter p = (Parameter)o;
			if (!p.getName().equals(param))
				return;
			p.setValue(value);
		} 
		Iterator<?> iter = null;
		if (o instanceof Module) {
			Module m = (Module)o;
			iter = m.getChildren().iterator();
		} else if (o instanceof Datas) {
			Datas d = (Datas)o;
			iter = d.getChildren().iterator();
		}
		if (iter != null) {
			while (iter.hasNext())
				setParameter(iter.next(), param, value);
		}
	}
	
	/**
	 * Only Module children are descended into; names missing from the map keep their values, and
	 * each change is printed.
	 */
	public static void setParameters(Datas datas, HashMap<String, String> parameters) {
		setParameters(datas.getChildren(), parameters);
	}

	private static void setParameters(Collection<?> children, HashMap<String, String> parameters) {
		if (children != null) {
			Iterator<?> iter = children.iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof Parameter) {
					Parameter p = (Parameter)o;
					if (parameters.containsKey(p.getName())) {
						p.setValue(parameters.get(p.getName()));
						System.out.println("SYSTEM> parameter set: "+p.getName()+"="+p.getValue());
					}
				} else if (o instanceof Module) {
					Module m = (Module)o;
					setParameters(m.getChildren(), parameters);
				} 
			}
		}
	}
	
	/**
	 * Each side of the slash is parsed as a double and then truncated to a long, so "3/4" gives
	 * 0.75 but "1.5/2" gives 0.5. If parsing fails, the whole string is tried as a plain number,
	 * and the result is 1 if that fails too.
	 */
	public static double getFraction(String fraction) {
		int sep = fraction.indexOf("/");
		if (sep != -1) {
			String c = fraction.substring(0, sep);
			String z = fraction.substring(sep+1, fraction.length());
			try {
				double ch = (long) Double.parseDouble(c);
				double zn = (long) Double.parseDouble(z);
				return ch/zn;
			} catch (Exception e) {
			}
		}
		try {
			return Double.parseDouble(fraction);
		} catch (Exception e) {
		}
		return 1;
	}


	public static double calculateCarrierFormTop(double centerFreq, double min_freq_3dB, double carrierSignal) {
		return (centerFreq - min_freq_3dB) / (1.1999999999999997 / carrierSignal + 1);
	}
	
	/**
	 * The top width is widened by the roll-off factor, and by a further 4/108 for russat. Example:
	 * top 1000, roll-off 0.35 gives 1350, or 1400 with russat.
	 */
	public static double calculateCarrierFormBottom(double width_top, double rollOffFacotr, boolean russat) {
		double width = width_top * (1 + rollOffFacotr);
		if (russat)
			width *= (1+4d/108);
		return width;
	}

	/**
	 * Example: bottom 1400 with roll-off 0.35 gives 1400/1.4 = 1000, then 1000/1.35*1.35 = 1000.
	 */
	public static double calculateCarrierFormTop(double width_bottom, double rollOffFacotr) {
		return (width_bottom/CARRIER_SPACING)/(1 + rollOffFacotr)*1.35;
	}

	/**
	 * Zero modulation, FEC or manual overhead values are replaced by 1, which keeps the
	 * symbol-rate division finite. Example: 2048 with QPSK (2), FEC 0.75 and EDMAC (1.05, since
	 * 2048 is not above 2048) gives top 1433.6 and bottom 1935.36 at roll-off 0.35. The result is
	 * {top, bottom}.
	 */
	public static double[] getCarrierForm(double dataRate, double modCoeff, double FEC, int overheadType, double overheadRate, double rollOffFactor, boolean russat) {
		if (modCoeff == 0.0) 
			modCoeff = 1.0;
		if (FEC == 0.0)
			FEC = 1.0;
		if (overheadRate == 0.0)
			overheadRate = 1.0;
		
		double SR = dataRate / (modCoeff * FEC) * SystemUtil.getOverheadCoeff(overheadType, overheadRate, dataRate);
		double D1 = SR; 
		double D2 = calculateCarrierFormBottom(D1, rollOffFactor, russat);
		return new double[] {D1, D2};
	}


	/**
	 * Subtracts 3 when a turbo codec is used, then the attenuation; for example 10, true, 2 gives
	 * 5.
	 */
	public static double getSignalLevel(double spectrHight, boolean turboCodec, double atten) {
		return spectrHight - (3 * (turboCodec ? 1 : 0)) - atten;	
	}


	/**
	 * Each value is log2 of the constellation size, such as 8PSK giving 3. Unknown codes fall back
	 * to 1.0, the same as BPSK.
	 */
	public static double getModulationKoef(int modType) {
		switch (modType) {
			case Carrier.MODULATION_BPSK : return 1.0;	// BPSK
			case Carrier.MODULATION_QPSK : return 2.0;	// QPSK
			case Carrier.MODULATION_8PSK : return 3.0;	// 8PSK
			case Carrier.MODULATION_16QAM : return 4.0;	// 16QAM
			case Carrier.MODULATION_32APSK : return 5.0;	// 32APSK
			case Carrier.MODULATION_8QAM : return 3.0;	// 8QAM
			case Carrier.MODULATION_64APSK : return 6.0;	// 64APSK
			case Carrier.MODULATION_16APSK : return 4.0;	// 16APSK
		}
		return 1.0;
	}

	/**
	 * getModulationDescr indexes this array directly, so a code outside 0..7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] modulationTypes = new String[] {"BPSK", "QPSK", "8PSK", "16QAM", "32APSK", "8QAM", "64APSK", "16APSK"};
	/**
	 * Returns the shared static array itself, so a change made by a caller is seen by every later
	 * caller.
	 */
	public static String[] getModulationsDescr() {
		return modulationTypes;
	}
	public static String getModulationDescr(int modType) {
		return modulationTypes[modType];
	}


	/**
	 * getCodingDescr indexes directly, so valid codes are 0..3.
	 */
	private static String[] codings = new String[] {"Viterbi", "Sequentional", "Turbo", "LDPC"};
	public static String[] getCodingsDescr() {
		return codings;
	}

	public static String getCodingDescr(int coding) {
		return codings[coding];
	}

	private static String[] overheadTypes = new String[] {"Manually", "Comtech EDMAC", "Comtech D&I++", "Comtech ESC++", "Comtech D&I", "Comtech EDMAC2"};
	/**
	 * Each text ratio equals the coefficient from getOverheadCoeff and can be read back with
	 * getFraction. For example, ESC++ at rate 2000 gives "29/27", which is 1+2/27. Manual mode
	 * returns the given string unchanged, and unknown types give "1/1".
	 */
	public static String getOverheadCoeffAsString(int overheadType, String overhead, double dataRate) {
		switch (overheadType) {
			case Carrier.OVERHEAD_MANUALLY : return overhead;
			case Carrier.OVERHEAD_COMTECH_EDMAC : return (dataRate > 2048) ? "61/60" : "21/20";
			case Carrier.OVERHEAD_COMTECH_D_AND_I_PLUS_PLUS : return "46/45";
			case Carrier.OVERHEAD_COMTECH_ESC_PLUS_PLUS :
				if (dataRate > 7000) return "64/63";
				if (dataRate > 2500) return "19/18";
				if (dataRate > 1500) return "29/27";
				if (dataRate > 768) return "12/11";
				return "19/17";
			case Carrier.OVERHEAD_COMTECH_D_AND_I : return"16/15";
			case Carrier.OVERHEAD_COMTECH_EDMAC_2 : return "61/60";
		}
		return "1/1";
	}
	/**
	 * The rate thresholds are strict, so a rate of exactly 7000 falls into the 1+1/18 band. Manual
	 * mode returns overheadRate as given, and unknown types give 1.
	 */
	public static double getOverheadCoeff(int overheadType, double overheadRate, double dataRate) {
		switch (overheadType) {
			case Carrier.OVERHEAD_MANUALLY : return overheadRate;
			case Carrier.OVERHEAD_COMTECH_EDMAC : return (dataRate > 2048) ? 1+1d/60 : 1+1d/20;
			case Carrier.OVERHEAD_COMTECH_D_AND_I_PLUS_PLUS : return 1+1/45d;
			case Carrier.OVERHEAD_COMTECH_ESC_PLUS_PLUS :
				if (dataRate > 7000) return 1+1/63d;
				if (dataRate > 2500) return 1+1/18d;
				if (dataRate > 1500) return 1+(2d/27);
				if (dataRate > 768) return 1+1/11d;
				return 1+2d/17;
			case Carrier.OVERHEAD_COMTECH_D_AND_I : return 1+1/15d;
			case Carrier.OVERHEAD_COMTECH_EDMAC_2 : return 1+1/60d;
		}
		return 1;
	}
	public static String[] getOverheadsDescr() {
		return overheadTypes;
	}

	/**
	 * Types outside 0..5 give an empty string instead of throwing.
	 */
	public static String getOverheadDescr(int overheadType) {
		if (overheadType >=0 && overheadType < overheadTypes.length)
			return overheadTypes[overheadType];
		return "";
	}


	/**
	 * Inflates one byte at a time until inflate returns 0, which happens when the stream is
	 * finished or more input is needed. A malformed stream throws DataFormatException. end() in
	 * finally releases the native zlib memory even on an exception.
	 */
	public static byte[] decompress(byte[] data) throws Exception {
		/* создадим объект декомпрессора с настройками по умолчанию */ 
		Inflater d = new Inflater(); 
		try {

		/* подготавливаемся к распаковке массива, который передается в качестве параметра */ 
		d.setInput(data, 0, data.length); 

		/* создаем поток, куда будет возвращен результат декомпрессии */ 
		ByteArrayOutputStream b = new ByteArrayOutputStream(0); 

		/* во вспомогательную переменную вернем распакованные данные */ 
		byte[] t = new byte[1]; 

		/* будем распаковывать данные до тех пор, пока не встретится флаг завершения потока */ 
		while (d.inflate(t) != 0) { 
		    /* записываем в выходной поток распакованные данные */ 
		    b.write(t, 0, 1); 
		} 

		/* преобразуем выходной поток в байтовый массив */ 
		return b.toByteArray(); 
		} finally {
			d.end();
		}
	} 

	/**
	 * finish() must come before the loop; without it deflate would keep waiting for input and not
	 * flush the remaining compressed bytes. The loop stops when deflate produces no further byte.
	 */
	public static byte[] compress(byte[] data) throws Exception {
		/* создадим компрессор с максимальной степенью сжатия */ 
		Deflater d = new Deflater(9); 
		try {

		/* передаем ему массив, который необходимо сжать */ 
		d.setInput(data, 0, data.length); 

		/* дополнительно указываем, что данных больше не будет */ 
		d.finish(); 

		/* создадим поток, в который запишем сжатый массив */ 
		ByteArrayOutputStream b = new ByteArrayOutputStream(); 

		/* вспомогательный массив, в который будут попадать */ 
		/* порции сжатых данных */ 
		byte[] t = new byte[1]; 

		/* поочередно будем принимать сжатые данные, пока не дойдем */ 
		/* до конца сжатого потока; результат помещаем в b */ 
		while (d.deflate(t) != 0) { 
		    b.write(t, 0, 1); 
		} 

		/* преобразуем результат к байтовому массиву */ 
		return b.toByteArray(); 
		} finally {
			d.end();
		}
	} 

	/**
	 * Appends "&name=value" for each parameter in depth-first order, so two parameters a=1 and b=2
	 * give "&a=1&b=2". Values are appended as they are. Unlike setParameters, this also descends
	 * into nested Datas.
	 */
	public static void getParameters(Object o, StringBuffer s) {
		if (o instanceof Parameter) {
			Parameter p = (Parameter)o;
			s.append("&"+p.getName()+"="+p.getValue());
			return;
		} 
		Iterator<?> iter = null;
		if (o instanceof Datas) {
			iter = ((Datas)o).getChildren().iterator();
		} else if (o instanceof Module) {
			iter =((Module)o).getChildren().iterator();
		}
		if (iter != null) {
			while (iter.hasNext())
				getParameters(iter.next(), s);
		}
	}


	/**
	 * Gauss-Jordan elimination done in place, so it changes the caller's Matr and Left. For each
	 * column, the first unused row with a nonzero entry becomes the pivot. That row is recorded in
	 * c and marked in b, and the column is eliminated from every other row. Returns null if a
	 * column has no pivot; otherwise each unknown is the pivot row's right-hand side divided by
	 * its pivot.
	 */
	public static double[] solveMatr(double[][] Matr, double[] Left) {
		int n = Left.length;
		double[] a = new double[n];
		int[] b = new int[n];
		int[] c = new int[n];
		int J, I1 = 0;
		double k;
		
		while (true) {
			if (I1 >= n) break;
			J = 0;
			for (J = 0; J < n; J++) {
				if ((Matr[J][I1] == 0) || (b[J] != 0)) continue;
				b[J] = 1;
				c[I1] = J;
				for (int j = 0; j < n; j++) {
					if (j != J) {
						k = Matr[j][I1] / Matr[J][I1];
						for (int i = 1; i < n; i++)
							Matr[j][i] = Matr[j][i] - k * Matr[J][i];
						Matr[j][I1] = 0;
						Left[j] = Left[j] - k * Left[J];
					}
				}
				I1++;
				break;
			}
			// J reaching n means the for loop found no row that qualifies as a pivot.
			if (J == n)
				return null; // no pivot found, the matrix cannot be solved
			
		}
		for (int i = 0; i < n; i++) {
			if (Matr[c[i]][i] != 0)
				a[i] = Left[c[i]] / Matr[c[i]][i];
			else 
				a[i] = 0;
		}
		return a;
	}


	/**
	 * Builds the least-squares normal equations for a polynomial with pow coefficients, using
	 * A[i][j] = sum of x^(i+j) and B[i] = sum of y*x^i. A is symmetric, so only j >= i is computed
	 * and then mirrored. Result element i is the coefficient of x^i, or null if the system is
	 * singular.
	 */
	public static double[] calculateNoise(double[] freq, double[] sign, int pow) {
		int n = freq.length;

		double[][] A = new double[pow][pow];
		double[]B = new double[pow];
		for (int i = 0; i < pow; i++) {
			B[i] = 0;
			for (int k = 0; k < n; k++)
				B[i] = B[i] + sign[k] * Math.pow(freq[k],i);
			for (int j = i; j < pow; j++) {
				A[i][j] = 0;
				for (int k = 0; k < n; k++)
					A[i][j] = A[i][j] + Math.pow(freq[k],i+j);
				A[j][i] = A[i][j];
			}
		}
		return solveMatr(A, B);
	}


	/**
	 * Binary search in ascending X that returns the upper index of the interval holding x.
	 * Example: X = {0,10,20,30} and x = 15 narrow from (0,3) to (0,2) to (1,2), returning 2.
	 * Values below or above the range give 0 or n-1.
	 */
	public static int findXPlace(double[] X, double x) {
		if (X == null) return 0;
		
		int MAX_NUMBER_OF_RECURSION = 20;
		int CUR_NUMBER = 0; //current number of iterations
		int n = X.length;
		int I, i1, i2;
		
		i1 = 0;
		i2 = n - 1;
		if (x < X[0])
			return 0;
		if (x > X[n-1])
			return n - 1;
		while (true) {
			I = (int)Math.ceil(i1 + (i2 - i1) / 2d);
			if ((x >= X[i1]) && (x < X[I]))
				i2 = I;
			else if ((x >= X[I]) && (x <= X[i2]))
				i1 = I;
			if (CUR_NUMBER >= MAX_NUMBER_OF_RECURSION)
				return 0; // iteration limit reached
			if (i2 - i1 == 1)
				return i2;
			CUR_NUMBER++;
		}
	}

	/**
	 * Smooths the trace with a moving average and keeps only points at or above their local
	 * average. It then narrows a band between constant Min and Max curves. The first loop lowers
	 * the upper curve to each new fit until at most 5% of points remain inside or 7 passes run,
	 * and it remembers the last fit that still held at least 50%. The second loop refits between
	 * those two curves.
	 */
	public static Noise getNoise(double[] Sign, double[] Freq, int pow) {
        float minLimit = 0.05f;
        float maxLimit = 0.5f;
        // The half-window grows with the trace; for example, 1000 points give 6, which is a
        // 13-point window.
        int avgNum = Freq.length / 200 + 1;
        int MAX_ITERATIONS = 7;
		
		if (Sign.length == 0) {
			Noise noise = new Noise(0);
			noise.setKoef(0, 0f);
			return noise;
		}
		
		ArrayList<Double> s = new ArrayList<Double>();
		ArrayList<Double> f = new ArrayList<Double>();
		
		double[] Avg = new double[Sign.length];
		for (int i = 0; i < Sign.length; i++) {
			double count = 0;
			Avg[i] = 0;
			// Indices outside the array throw and are skipped, so edge points average fewer
			// neighbours. For example, with a half-window of 1, point 0 averages only Sign[0] and
			// Sign[1].
			for (int j = i - avgNum; j <= i + avgNum; j++) {
				try {
					Avg[i] = Avg[i] + Sign[j];
					count++;
				} catch (Exception e) {}
			}
			if (count > 0) 
				Avg[i] = Avg[i] / count;
		}
		
		for (int i = 0; i < Avg.length; i++) {
			if (Sign[i] >= Avg[i]) {
				f.add(Freq[i]);
				s.add(Sign[i]);
			}
		}

		Freq = new double[f.size()];
		Sign = new double[s.size()];
		for (int i = 0; i < Freq.length; i++) {
			Freq[i] = f.get(i).doubleValue();
			Sign[i] = s.get(i).doubleValue();
		}

		// Min and Max become constant curves, using only coefficient 0, that enclose every kept
		// point.
		double Max = Sign[0];
		double Min = Sign[0];
		for (int i = 0; i < Sign.length; i++) {
			Min = Math.min(Min, Sign[i]);
			Max = Math.max(Max, Sign[i]);
		}

		Noise min = new Noise(0);
		min.setKoef(0, (float)Min);

		Noise max = new Noise(0);
		max.setKoef(0, (float)Max);
		
		Noise noiseMin = min;
        Noise noiseMax = max;
        
        int count = 0;
		try {
			int N = Freq.length;
			int n;
			do {
				noiseMin = new Noise(0);
				n = narrowNoise(Sign, Freq, min, max, noiseMin, pow);
				if ((double)n / N >= maxLimit)
					noiseMax = noiseMin;
				max = noiseMin;
				count++;
			} while ((n > 0) && ((double)n / N > minLimit) && (count < MAX_ITERATIONS));
			
			Noise noise = new Noise(0);
            count = 0;
            // Also stops once the first four coefficients of noiseMin and noiseMax are all equal.
            do {
                n = narrowNoise(Sign, Freq, noiseMin, noiseMax, noise, pow);
                noiseMax = noise;
                count++;
            } while ((n > 0) && ((double) n / N > minLimit) && (count < MAX_ITERATIONS) && ((noiseMin.getKoef(0) != noiseMax.getKoef(0)) || (noiseMin.getKoef(1) != noiseMax.getKoef(1)) || (noiseMin.getKoef(2) != noiseMax.getKoef(2)) || (noiseMin.getKoef(3) != noiseMax.getKoef(3))));

            // A count of 0 means narrowNoise set no coefficients, so the lower fit is used
            // instead.
            if (n == 0)
                noise = noiseMin;
			return noise;
		} catch (Exception Exc) {
			Exc.printStackTrace();
		}
		return min;
	}
	
	/**
	 * Basis function for the fit: the i-th power of x, which makes the fitted noise curve a plain
	 * polynomial.
	 */
	public static double f(int i, double x, double minX, double maxX) {
		return Math.pow(x,i); 
	}

	/**
	 * Counts points lying between the min and max curves, then fits N polynomial coefficients by
	 * least squares to those points only. The coefficients are written into noise, and the count
	 * is returned. It returns 0 and leaves noise untouched when no point qualifies or the system
	 * is singular.
	 */
	public static int narrowNoise(double[] y, double[] x, Noise min, Noise max, Noise noise, int N) {
		int n = x.length;
		int count = 0;
		
		double[][]A = new double[N][N];
		double[] B = new double[N];

		double minX=x[0];
		double maxX=x[x.length-1];
		
		for (int i = 0; i < n; i++) {
			double Min = min.getNoise(x[i]);
			double Max = max.getNoise(x[i]);
			if ((y[i] >= Min) && (y[i] <= Max)) {
				count++;
			}
		}
		if (count == 0) return (0);
		
		for (int i = 0; i < N; i++) { // i from 0..N
			B[i] = 0;
			for (int k = 0; k < n; k++) { // k from 0..n
				double Min = min.getNoise(x[k]);
				double Max = max.getNoise(x[k]);
				if ((y[k] >= Min) && (y[k] <= Max))
					B[i] += y[k] * f(i, x[k], minX, maxX);
			}
			
			for (int j = 0; j < N; j++) { // j from 0..N
				A[i][j] = 0;
				for (int k = 0; k < n; k++) { // k from 0..n
					double Min = min.getNoise(x[k]);
					double Max = max.getNoise(x[k]);
					if ((y[k] >= Min) && (y[k] <= Max))
						A[i][j] += f(i, x[k], minX, maxX) * f(j, x[k], minX, maxX);
				} //k
			}//j
		}//i					

		double[] res = solveMatr(A, B);
		if (res == null) return (0);
		for (int i = 0; i < N; i++)
			noise.setKoef(i, (float)res[i]);
		return (count);
	}


	/**
	 * Flattens the parameter tree into a name-to-value map; a null Datas gives an empty map.
	 */
	public static HashMap<String, String> datasToMap(Datas datas) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (datas != null)
			datasToMap(map, datas.getChildren());
		return map;
	}
	
	/**
	 * Parameters without a name are skipped. A null value of type "string" is turned into "" and
	 * written back into the Parameter; other null values are skipped. Only Module children are
	 * descended into, and a later duplicate name overwrites an earlier one.
	 */
	public static void datasToMap(HashMap<String, String> map, Vector<?> children) {
		if (children == null) return;
		int len = children.size();
		for (int i = 0; i < len; i++) {
			Object o = children.get(i);
			if (o instanceof Parameter) {
				Parameter p = (Parameter)o;
				if (p.getName() == null) continue;
				if ((p.getValue() == null) && "string".equalsIgnoreCase(p.getType()))
					p.setValue("");
				if (p.getValue() == null) continue;
				map.put(p.getName(), p.getValue());
			} else if (o instanceof Module) {
				Module m = (Module)o;
				datasToMap(map, m.getChildren());
			}
		}
	}
	

	/**
	 * Uses Java serialization, so the object graph must be Serializable. On any exception the
	 * trace is printed and null is returned.
	 */
	public static byte[] getObject(Object object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.flush();
			out.close();
			return bos.toByteArray();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}


	/**
	 * On any exception the trace is printed and the given byte array itself is returned in place
	 * of a decoded object.
	 */
	public static Object getObject(byte[] object) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(object);
			ObjectInputStream input = new ObjectInputStream(bis);
			Object o = input.readObject();
			input.close();
			return o;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return object;
	}

	/**
	 * Prints 1.0, 0.75, 0.1, 1.1 and 2.3456789 from getFraction, then 1/3 formatted to up to 18
	 * decimals.
	 */
	public static void main(String[] args) {
		System.out.println( getFraction("1/1") );
		System.out.println( getFraction("3/4") );
		System.out.println( getFraction("1/10") );
		System.out.println( getFraction("1.1") );
		System.out.println( getFraction("2.3456789") );

		System.out.println( new DecimalFormat("#.##################").format(1d/3) );

	}
	
	
}
