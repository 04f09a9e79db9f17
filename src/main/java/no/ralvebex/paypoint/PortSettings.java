package no.ralvebex.paypoint;

/**
 * Settings of a serial port: its name and speed.
 */
final class PortSettings {

    private final String portName;
    private final int baudRate;

    public PortSettings(String portName, int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    public final String getPortName() {
        return portName;
    }

    public final int getBaudRate() {
        return baudRate;
    }
}
