/*
 * Estimates a noise floor under a spectrum by repeatedly fitting a least-squares polynomial and
 * clipping the points that rise above it, so the curve settles toward the lower envelope.
 * calculate rescales both axes to 0..1, and prepare builds the normal equations once. iterate then
 * runs in phases of constant, line and full degree, and aline shifts the result. Results are read
 * afterwards through the getNoise methods and getDebugInfo. All working arrays are reused instance
 * fields, so calls on one instance must not overlap.
 */
package satis.spectrum.sm;

public class NoiseCalculator {
    /**
     * Stop fractions for the three phases: the share of points left unclipped must fall to 0.5,
     * 0.2 and 0.02; the F literals hold float values widened to double.
     */
    private double PRE_THRESHOLD_CONST = 0.5D;
    private double PRE_THRESHOLD_LINE = 0.2F;
    private double THRESHOLD = 0.02F;
    /**
     * MAX_ITERATIONS caps all phases together, since iteration is not reset between them; MAX_TIME
     * caps milliseconds counted only inside iterate and aline.
     */
    private int MAX_ITERATIONS = 200;
    private int MAX_ALIGN_ITERATIONS = 10;
    private int MAX_TIME = 1000;
    private double ALIGN_WIDTH = 1.0D;
    /**
     * size is the shorter of the two input lengths; extra entries of the longer array are ignored.
     */
    private int size;
    private int pow;
    private int iteration = 0;
    private long time = 0L;
    private double[] f;
    private double[] s;
    private double[] normalizedS;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private long startTime;
    private long endTime;
    private boolean calculatedSuccessed;

    public boolean isCalculatedSuccessed() {
        return this.calculatedSuccessed;
    }

    /**
     * Requires pow of at least 1; an empty F or S throws inside the try and ends as a failed
     * calculation.
     */
    public void calculate(double[] F, double[] S, int pow) {
        this.startTime = System.currentTimeMillis();
        this.pow = pow;
        this.align_iterations = 0;
        this.iteration = 0;
        this.time = 0L;
        this.calculatedSuccessed = true;
        try {
            int i;
            this.size = Math.min(F.length, S.length);
            // f and s are reallocated only when too short, so a larger buffer from an earlier call
            // is reused and only its first size entries matter.
            if ((this.s == null) || (this.s.length < this.size)) {
                this.f = new double[this.size];
                this.s = new double[this.size];
            }
            this.minX = (this.maxX = F[0]);
            this.minY = (this.maxY = S[0]);
            for (i = 1; i < this.size; i++) {
                if (this.minX > F[i])
                    this.minX = F[i];
                if (this.maxX < F[i])
                    this.maxX = F[i];
                if (this.minY > S[i])
                    this.minY = S[i];
                if (this.maxY < S[i]) {
                    this.maxY = S[i];
                }
            }
            // Example: levels spanning 40 give align_width 1/40 = 0.025, the alignment bracket in
            // normalized units.
            this.align_width = (this.ALIGN_WIDTH / (this.maxY - this.minY));
            this.align_correction = 0.0D;
            this.align_correction_up = this.align_width;
            this.align_correction_down = (-this.align_width);
            for (i = 0; i < this.size; i++) {
                this.f[i] = ((F[i] - this.minX) / (this.maxX - this.minX));
                this.s[i] = ((S[i] - this.minY) / (this.maxY - this.minY));
            }
            // Keeps the unclipped levels, which iterate overwrites in s and aline compares against
            // later.
            this.normalizedS = this.s.clone();
            prepare();
            int n = iterate(1);
            // Phase one fits a constant until at most half the points are left unclipped.
            while (((double) n / this.size > this.PRE_THRESHOLD_CONST)
                    && (this.iteration < this.MAX_ITERATIONS)
                    && (this.time < this.MAX_TIME)
                    && (this.calculatedSuccessed))
                n = iterate(1);
            // Phase two, skipped for pow 1, fits a line down to a 0.2 share.
            if (pow > 1)
                while (((double) n / this.size > this.PRE_THRESHOLD_LINE)
                        && (this.iteration < this.MAX_ITERATIONS)
                        && (this.time < this.MAX_TIME)
                        && (this.calculatedSuccessed))
                    n = iterate(2);
            // The full-degree fit runs at least once, even when an earlier cap was hit.
            n = iterate(pow);
            while (((double) n / this.size > this.THRESHOLD)
                    && (this.iteration < this.MAX_ITERATIONS)
                    && (this.time < this.MAX_TIME)
                    && (this.calculatedSuccessed))
                n = iterate(pow);
            if (this.calculatedSuccessed) {
                // Replaces s with the fitted curve so that aline can measure the original points
                // in normalizedS around it.
                for (i = 0; i < this.size; i++) {
                    double noise_value = 0.0D;
                    for (int j = 0; j < pow; j++) {
                        noise_value += this.noise[j] * this.p[j][i];
                    }
                    this.s[i] = noise_value;
                }
                aline();
                // The offset goes into the constant term, shifting the whole curve in normalized
                // units.
                this.noise[0] += this.align_correction;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            this.calculatedSuccessed = false;
        }
        // On any failure the result is a constant polynomial at the normalized level 0, which
        // getNoise converts to minY.
        if (!this.calculatedSuccessed) {
            this.noise = new double[pow];
            this.noise[0] = 0.0D;
        }
        this.endTime = System.currentTimeMillis();
    }

    /**
     * Needs a prior calculate, since it reads noise. Decimals are cut by an int cast rather than
     * rounded, so 0.12345 prints as 0.12 with two places.
     */
    @SuppressWarnings({ "nls", "fallthrough" }) public String getDebugInfo() {
        String txt = "";
        for (int i = 0; i < this.pow; i++) {
            txt += Double.toString(((int) (this.noise[i] * 100.0D)) / 100.0D);
            if (i < this.pow - 1)
                txt += ", ";
        }
        double[] scaled = getNoise();
        String scaled_txt = "";
        for (int i = 0; i < this.pow; i++) {
            scaled_txt +=
                    Double.toString(((int) (scaled[i] * 10000.0D)) / 10000.0D);
            if (i < this.pow - 1)
                scaled_txt += ", ";
        }
        return "iterations: " + this.iteration + ", " + "time: " + this.time
                + " / " + (this.endTime - this.startTime) + ", " + "X=["
                + this.minX + ", " + this.maxX + "], " + "Y=[" + this.minY
                + ", " + this.maxY + "], " + "points: " + this.size + ", "
                + "noise: [" + txt + "], " + "scaled=[" + scaled_txt + "]"
                + ", " + "align: [correction="
                + ((int) (this.align_correction * 1000.0D)) / 1000.0D
                + ", iterations=" + this.align_iterations + "], "
                + "success: " + this.calculatedSuccessed;
    }

    /**
     * Converts to original units: each coefficient is scaled by the level range, minY is added to
     * the constant, and powers of (x - minX)/(maxX - minX) are expanded binomially, in the
     * ascending order Noise.getNoise(f) uses. Example: noise {0.5, 0.2} with X 10..20 and Y
     * 100..140 gives 120 + 0.8*(x - 10), that is {112, 0.8}; at x = 15 both give 124.
     */
    public double[] getNoise() {
        double[] converted = new double[this.pow];

        double[] fact = new double[this.pow];
        double res = 1.0D;
        // fact[i] holds i!: res is stored before being multiplied by the next index, giving 1, 1,
        // 2, 6.
        for (int i = 0; i < this.pow; res *= ++i)
            fact[i] = res;
        double[] convertedY = new double[this.pow];
        for (int i = 0; i < this.pow; i++)
            convertedY[i] = (this.noise[i] * (this.maxY - this.minY));
        int i;
        convertedY[0] += this.minY;
        for (i = 0; i < this.pow; i++) {
            double k = convertedY[i] / Math.pow(this.maxX - this.minX, i);
            for (int j = 0; j <= i; j++) {
                double Cij = fact[i] / (fact[j] * fact[(i - j)]);
                converted[j] += Cij * k
                        * Math.pow(-this.minX, (i - j));
            }
        }
        return converted;
    }

    /**
     * Fitted value at one input index in normalized level units; freq_index must be below size.
     */
    public double getNoise(int freq_index) {
        double y = 0.0D;
        for (int j = 0; j < this.pow; j++) {
            y += this.noise[j] * this.p[j][freq_index];
        }
        return y;
    }

    /**
     * noise is the array interpolate returns, B itself, so each iterate overwrites it.
     */
    private double[] noise = null;
    private double align_correction_up;
    private double align_correction_down;
    private double align_correction;
    private int align_iterations;
    private double align_width;
    /**
     * A and AA hold the eliminated normal matrix and its multipliers, B the right-hand side and
     * solution, and p the powers f[i]^j with sum holding their totals.
     */
    private double[][] A;
    private double[][] AA;
    private double[] B;
    private double[][] p;
    private double[] sum;
    private double[] zeros;
    private int[] rowUsed;
    private int[] pivotRow;

    /**
     * One clipping pass: it lowers each s[i] above the fit to the fitted value and returns the
     * count of points at or below the fit. Example: with fit 0.3 and s values 0.5, 0.2, 0.3, the
     * first point is clipped and n is 2.
     */
    protected int iterate(int pow) {
        long t = System.currentTimeMillis();
        int n = 0;
        this.noise = interpolate(this.f, this.s, pow);
        if (this.noise != null) {
            for (int i = 0; i < this.size; i++) {
                double y = 0.0D;
                for (int j = 0; j < pow; j++) {
                    y += this.noise[j] * this.p[j][i];
                }
                if (y < this.s[i]) {
                    this.s[i] = y;
                } else
                    n++;
            }
        } else {
            this.calculatedSuccessed = false;
        }
        this.time += System.currentTimeMillis() - t;
        this.iteration += 1;
        return n;
    }

    /**
     * Bisection on a vertical offset for the fitted curve in s. At the bracket midpoint it counts
     * original points above the shifted curve within align_width of the fit (n_up) and below it
     * within align_width (n_down). A side more than twice the other moves the bracket toward it
     * and recurses, until the sides balance or MAX_ALIGN_ITERATIONS is reached. Example: width
     * 0.025, n_up 30 and n_down 10 move the offset from 0 to 0.0125.
     */
    private void aline() {
        long t = System.currentTimeMillis();
        this.align_correction = (
                (this.align_correction_up + this.align_correction_down) / 2.0D);
        int n_up = 0;
        int n_down = 0;
        for (int i = 0; i < this.size; i++) {
            double corrected_noise = this.s[i] + this.align_correction;
            if ((this.normalizedS[i] > corrected_noise)
                    && (this.normalizedS[i] <= this.s[i] + this.align_width)) {
                n_up++;
            } else if ((this.normalizedS[i] < corrected_noise)
                    && (this.normalizedS[i] >= this.s[i] - this.align_width)) {
                n_down++;
            }
        }
        this.time += System.currentTimeMillis() - t;
        this.align_iterations += 1;
        if (this.align_iterations < this.MAX_ALIGN_ITERATIONS)
            if (n_up > 2 * n_down) {
                this.align_correction_down = this.align_correction;
                aline();
            } else if (n_down > 2 * n_up) {
                this.align_correction_up = this.align_correction;
                aline();
            }
    }

    /**
     * Builds least-squares normal equations on f. p[j][i] = f[i]^j up to j = 2*pow-2, sum[j] is
     * the sum of f^j, and A[i][j] = sum[i+j]. It then eliminates A once and records the pivot rows
     * in pivotRow and the multipliers in AA, so interpolate can solve for any right-hand side.
     */
    private void prepare() {
        int p_len = 2 * this.pow - 1;
        if ((this.B == null) || (this.B.length < this.pow)) {
            this.A = new double[this.pow][this.pow];
            this.AA = new double[this.pow][this.pow];
            this.B = new double[this.pow];
            this.sum = new double[p_len];
            this.zeros = new double[p_len];
            this.rowUsed = new int[this.pow];
            this.pivotRow = new int[this.pow];
        } else {
            // Reused buffers are cleared here. zeros is never written, so it serves as a zero
            // source for sum.
            System.arraycopy(this.zeros, 0, this.sum, 0, p_len);
            for (int i = 0; i < this.pow; i++) {
                this.rowUsed[i] = 0;
                for (int j = 0; j < this.pow; j++)
                    this.A[i][j] = 0.0D;
            }
        }
        // p grows to the larger of its old and needed sizes and never shrinks; row 0 gets its ones
        // only here, and no later step writes it.
        if ((this.p == null) || (this.p.length < p_len)
                || (this.p[0].length < this.size)) {
            int px = p_len;
            int py = this.size;
            if (this.p != null) {
                px = Math.max(this.p.length, px);
                py = Math.max(this.p[0].length, this.size);
            }
            this.p = new double[px][py];
            for (int i = 0; i < py; i++) {
                this.p[0][i] = 1.0D;
            }
        }
        this.sum[0] = this.size;
        if (this.pow > 1) {
            System.arraycopy(this.f, 0, this.p[1], 0, this.size);
            for (int i = 0; i < this.size; i++) {
                this.sum[1] += this.f[i];
                double xi = this.f[i];
                double res = xi * xi;
                // Powers 2 through 2*pow-2 by repeated multiplication: for pow 3 and f = 0.5,
                // these are 0.25, 0.125 and 0.0625.
                for (int j = 2; j < p_len; res *= xi) {
                    this.p[j][i] = res;
                    this.sum[j] += res;

                    j++;
                }
            }
        }
        for (int i = 0; i < this.pow; i++) {
            this.A[i][i] = this.sum[(i + i)];
            for (int j = i + 1; j < this.pow; j++)
                this.A[i][j] = (this.A[j][i] = this.sum[(i + j)]);
        }
        for (int I = 0; I < this.pow; I++) {
            // pick the first unused row with a non-zero pivot in column I
            int J = 0;
            while ((J < this.pow)
                    && ((this.A[J][I] == 0.0D) || (this.rowUsed[J] != 0)))
                J++;
            // With no usable pivot the elimination stops, and later pivotRow entries keep their
            // old values.
            if (J == this.pow)
                return;
            this.rowUsed[J] = 1;
            this.pivotRow[I] = J;
            for (int j = 0; j < this.pow; j++) {
                if (j != J) {
                    double k = this.A[j][I] / this.A[J][I];
                    for (int i = 1; i < this.pow; i++)
                        this.A[j][i] -= k * this.A[J][i];
                    this.A[j][I] = 0.0D;
                    // Kept so interpolate can repeat this row operation on its right-hand side.
                    this.AA[I][j] = k;
                }
            }
        }
    }

    /**
     * B[i] is the sum of y times f^i. The AA row operations are replayed in pivot order, and each
     * entry is divided by its pivot, with a zero pivot giving 0. Returns the shared B array, not a
     * copy.
     */
    private double[] interpolate(double[] x, double[] y, int pow) {
        for (int i = 0; i < pow; i++) {
            this.B[i] = 0.0D;
            for (int k = 0; k < this.size; k++)
                this.B[i] += y[k] * this.p[i][k];
        }
        for (int i = 0; i < pow; i++) {
            int index = this.pivotRow[i];
            for (int j = 0; j < pow; j++)
                if (j != index)
                    this.B[j] -= this.AA[i][j] * this.B[index];
        }
        for (int i = 0; i < pow; i++) {
            int index = this.pivotRow[i];
            if (this.A[index][i] != 0.0D)
                this.B[index] /= this.A[index][i];
            else
                this.B[index] = 0.0D;
        }
        return this.B;
    }
}
