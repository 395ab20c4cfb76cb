package satis.spectrum.sm;

/**
 * Called once for each row read. It may throw any exception, which its caller has to handle.
 */
public interface ResultSetListener {
    /**
     *
     * @param row
     *            = data of each row
     */
    void next(String[] row) throws Exception;
}
