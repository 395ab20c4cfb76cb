package satis.pingtrace;

/**
 * This interface describe methods for ping and trace utils
 */
public interface PingAndTrace
{
    /**
     * Method for tracing node address
     * @param addr host name or IP address of tracing node 
     */
    void trace(String addr) throws Exception;
    /**
     * Method for ping node address
     * @param addr host name or IP address of ping node
     * @param count count temp to ping node
     */
    void ping(String addr, int count) throws Exception;
    /**
     * @param offset position in the output text of ping or trace to get text from
     */
    String getText(int offset) throws Exception;

    /**
     * Cancel current operation (used for ping() and trace() method)
     */
    void cancel();    
}
