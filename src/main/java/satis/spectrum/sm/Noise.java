/*
 * Noise floor modelled as a polynomial in frequency, with koef[i] the coefficient of f^i, tagged
 * with one of four mode codes. getNoise(f) evaluates it in raw frequency, and getNoise(f, min,
 * max) evaluates it with frequency rescaled to 0..1 over min..max. With five or more coefficients
 * the raw evaluation runs in BigDecimal on a cached copy, and setKoef invalidates that copy.
 */
package satis.spectrum.sm;

public class Noise implements java.io.Serializable {
    public static final int UNDEFINED_MODE = -1;
    public static final int AUTOMATIC_MODE = 0;
    public static final int BYPOINTS_MODE = 1;
    public static final int DESIRABLE_MODE = 2;

    /**
     * Four coefficients, all zero, so getNoise returns 0 until setKoef fills them.
     */
    public Noise(int type) {
        this(type, 4);
    }

    public Noise(int type, int pow) {
        this(type, new double[pow]);
    }

    /**
     * koef is stored as given, not copied, and setKoef writes into that same array.
     */
    public Noise(int type, double[] koef) {
        this.type = type;
        this.koef = koef;
    }

    private int type;

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return getTypeName(type);
    }

    /**
     * Any code outside the four constants maps to an empty string.
     */
    @SuppressWarnings("nls") public static String getTypeName(int type) {
        switch (type) {
        case UNDEFINED_MODE:
            return "undefined-noise-mode";
        case AUTOMATIC_MODE:
            return "auto-noise-mode";
        case BYPOINTS_MODE:
            return "by-points-noise-mode";
        case DESIRABLE_MODE:
            return "desirable-noise-mode";
        default:
            return "";
        }
    }

    private double[] koef;

    /**
     * pow must be below getKoefCount, or the array write throws.
     */
    public void setKoef(int pow, double k) {
        koef[pow] = k;
        bigKoef = null;
    }

    /**
     * Powers at or beyond the array length read as 0.
     */
    public double getKoef(int pow) {
        if (pow < koef.length)
            return koef[pow];
        else
            return 0;
    }

    public int getKoefCount() {
        return koef.length;
    }

    private java.math.BigDecimal[] bigKoef = null;

    /**
     * Example: koef {1, 2, 3} at f = 2 gives 1 + 2*2 + 3*4 = 17.
     */
    public double getNoise(double f) {
        int len = koef.length;
        if (len < 5) {
            double val = 0;
            for (int i = 0; i < len; i++) {
                val += koef[i] * Math.pow(f, i);
            }
            return val;
        } else {
            // With five or more coefficients the sum is built in BigDecimal, and the BigDecimal
            // copies of koef are made once and reused on later calls until setKoef changes one.
            if (bigKoef == null) {
                bigKoef = new java.math.BigDecimal[len];
                for (int i = 0; i < len; i++)
                    bigKoef[i] = new java.math.BigDecimal(koef[i]);
            }

            java.math.BigDecimal ff = new java.math.BigDecimal(f);
            java.math.BigDecimal value = new java.math.BigDecimal(0);
            java.math.BigDecimal pow = new java.math.BigDecimal(1);
            for (int i = 0; i < len; i++) {
                if (i > 0)
                    pow = pow.multiply(ff);
                value = value.add(bigKoef[i].multiply(pow));
            }
            return value.doubleValue();
        }
    }

    public double getNoise(double f, double min, double max) {
        double val = 0;
        for (int i = 0; i < koef.length; i++) {
            // Example: min 10, max 20 and f 15 rescale to 0.5, so koef {1, 2} gives 2.
            val += koef[i] * Math.pow((f - min) / (max - min), i);
        }
        return val;
    }

    @SuppressWarnings("nls") public String toString() {
        String s = "";
        for (int i = 0; i < koef.length; i++) {
            s += Double.toString(koef[i]);
            if (i != (koef.length - 1))
                s += ", ";
        }
        return "noise=[" + s + "]";
    }
}
