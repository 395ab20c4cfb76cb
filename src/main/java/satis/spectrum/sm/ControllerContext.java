/*
 * Builds an http URL from a host address and an optional port.
 */
package satis.spectrum.sm;

public class ControllerContext {
    private String address = "";

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean hasPort = false;

    public boolean hasPort() {
        return hasPort;
    }

    private int port = 80;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (port > 0) {
            this.port = port;
            hasPort = true;
        }
    }

    public String getFullAddress() {
        return "http://" + address + (hasPort ? ":" + port : "");
    }
}
