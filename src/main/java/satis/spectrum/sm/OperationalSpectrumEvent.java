/*
 * Event describing one spectrum operation: its sender, the user, the frequency range and step, a
 * state code and an optional error message.
 */
package satis.spectrum.sm;

public class OperationalSpectrumEvent extends AbstractSpectrumEvent {
    /**
     * STARTED and FINISHED form one code set and the STATE_ values another; STARTED and STATE_OK
     * both equal 0, so an int alone does not tell which set it came from.
     */
    public final static int STARTED = 0;
    public final static int FINISHED = 1;
    public final static int STATE_NOT_DEFINED = -1;
    public final static int STATE_OK = 0;
    public final static int STATE_ERROR__BAD_ANSWER = 1;
    public final static int STATE_ERROR__READ_ERROR = 2;
    String sender = "n/a";

    public String getSender() {
        return sender;
    }

    /**
     * The argument always replaces the "n/a" default, even when it is null.
     */
    public OperationalSpectrumEvent(String sender) {
        this.sender = sender;
    }

    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    private double minFr;

    public void setMinFr(double minFr) {
        this.minFr = minFr;
    }

    public double getMinFr() {
        return minFr;
    }

    private double maxFr;

    public void setMaxFr(double maxFr) {
        this.maxFr = maxFr;
    }

    public double getMaxFr() {
        return maxFr;
    }

    private double stepFr;

    public void setStepFr(double stepFr) {
        this.stepFr = stepFr;
    }

    public double getStepFr() {
        return stepFr;
    }

    /**
     * Public as well as settable through setState.
     */
    public int state = STATE_NOT_DEFINED;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    private String errorMessage = null;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@SuppressWarnings("hiding") String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
