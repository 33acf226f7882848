/*
 * Common open, close, read and write calls shared by the devices the factory builds.
 */
package norlavio;

public interface TelrinixDevice {
    int TelrinixOpen(String name);

    void TelrinixClose();

    int TelrinixRead(byte[] data, int type);

    int TelrinixWrite(byte[] data, int length, int type);
}
