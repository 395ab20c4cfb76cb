/*
 * Checked exception that carries only a message string.
 */
package satis.spectrum.sm;

public class NoCarriersException extends Exception {

    public NoCarriersException(String what) {
        super(what);
    }
}
