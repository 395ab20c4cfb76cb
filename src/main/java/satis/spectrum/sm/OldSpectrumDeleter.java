/*
 * start only sets isRunning to true under the instance lock; run performs no work.
 */
package satis.spectrum.sm;

public class OldSpectrumDeleter implements Runnable {
    boolean isRunning = false;

    public void start() {
        synchronized (this) {
            if (!isRunning) {
                isRunning = true;
            }
        }
    }

    @Override
    public void run() {
    }
}
