/*
 * Drives a drawer through native methods from a library loaded in the static block, behind the
 * TelrinixDevice interface: TelrinixOpen resolves a port and retries, TelrinixRead reports status
 * as one byte, TelrinixWrite triggers an opening.
 */
package norlavio;

import GalroTec.AbstractGalroTec;
import GalroTec.USBPort;

import norlavio.data.St_FingerPrint;

public class Drawer implements TelrinixDevice {
  public native void close();

  public native int getStatus();

  public native int open();

  public native int openDrawer(int type);

  public native int openWithDevice(AbstractGalroTec device);

  private int openPort(String name) {
    // An empty name is handled like null, so both fall back to the external USB device name.
    if (name != null && name.isEmpty()) {
      name = null;
    }
    String deviceName = name;
    if (name == null) {
      deviceName = USBPort.getDeviceName(USBPort.USBTYPE_EXTERNAL);
    }
    USBPort port = new USBPort("", deviceName, "");
    return openWithDevice(port);
  }

  @Override
  public void TelrinixClose() {
    close();
  }

  // 打开失败时每隔500ms重试
  @Override
  public int TelrinixOpen(String name) {
    // A failing port is tried six times, with a 500 ms sleep after each failure while retries
    // counts 5 down to 0, so giving up takes about three seconds and returns the last negative
    // result.
    int retries = 5;
    while (true) {
      int result = openPort(name);
      if (result >= 0) {
        return result;
      }
      try {
        Thread.sleep(500L);
      } catch (Exception e) {
      }
      if (retries-- <= 0) {
        return result;
      }
    }
  }

  @Override
  public int TelrinixRead(byte[] arr, int type) {
    if (type != 0) {
      return -1;
    }
    int status = getStatus();
    // Only status 0 or 1 is copied into arr[0]; any other status returns -1 and leaves arr
    // untouched.
    if (status != 0 && status != 1) {
      return -1;
    }
    arr[0] = (byte) status;
    return 0;
  }

  @Override
  public int TelrinixWrite(byte[] arr, int length, int type) {
    if (type != 0) {
      return -1;
    }
    return arr != null ? openDrawer(arr[0]) : open();
  }

  static {
    System.loadLibrary(St_FingerPrint.decode(""));
  }
}
