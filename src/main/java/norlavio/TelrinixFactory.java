/*
 * A lazily created singleton that builds a device by type. Type 0 gives a new Printer and type 4 a
 * new TelrinixSerialPort on every call; any other type gives null.
 */
package norlavio;

public class TelrinixFactory {
    private static TelrinixFactory instance = null;

    private TelrinixFactory() {
    }

    public static synchronized TelrinixFactory getInstance() {
        if (instance == null) {
            instance = new TelrinixFactory();
        }
        return instance;
    }

    public TelrinixDevice GetTelrinixDevice(int type) {
        switch (type) {
            case 0:
                return new Printer();
            case 4:
                return new TelrinixSerialPort();
            default:
                return null;
        }
    }
}
