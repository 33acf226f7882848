/*
 * Static entry point for finding printers by port type. USB devices are read synchronously from
 * UsbManager, while Bluetooth and network lists are built by tasks on FutureThreadPool, and the
 * caller blocks until the task finishes. Live Bluetooth discovery is separate: scanDevices
 * registers BluetoothDeviceReceiver and a state receiver on a stored context, and the receiver
 * fills discoveredDevices and reports each new device to the registered listener. The context,
 * listener, device map and idle flag are static, so they are shared by every caller and every
 * concurrent scan.
 */
package com.telrinix.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telrinix.networt.FutureThreadPool;
import com.telrinix.util.LogThread;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class TelrinixPrinterManager {
    /**
     * Port type codes accepted by getPrinterList. Type_Wireless has no case there and falls
     * through to the default, which returns 0.
     */
    public final static int Type_SerialPort = 0;
    public final static int Type_USB = 1;
    public final static int Type_Ethernet = 2;
    public final static int Type_BlueTooth = 3;
    public final static int Type_WiFi = 4;
    public final static int Type_Wireless = 5;

    /**
     * Set by scanDevices and read by BluetoothDeviceReceiver for every new device. It is kept
     * after a scan stops.
     */
    static OnOpenBluetoothListener onOpenBluetoothListener = null;

    /**
     * Maps a Bluetooth address to its name. BluetoothDeviceReceiver uses it to report each address
     * once per scan, and both scanDevices and getBluetoothPrinterList clear it.
     */
    static Map<String, String> discoveredDevices = new HashMap<>();
    /**
     * False while a scan started by scanDevices is running. It stops a null-listener call from
     * stopping a scan twice.
     */
    static boolean scanIdle = true;
    /**
     * Serial number and product name are only read from USB devices on API 23 or higher.
     */
    private static boolean useSerialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;



    private static Context appContext;
    private static BroadcastReceiver deviceReceiver = new BluetoothDeviceReceiver();
    private static BroadcastReceiver stateReceiver = new BluetoothScanStateReceiver();
    /**
     * The context the receivers were registered on, kept so they are unregistered from that same
     * context even if appContext changes later. Null means no receivers are registered.
     */
    private static Context scanContext = null;


    /**
     * Blocks the calling thread until the Bluetooth task finishes, then copies its results into
     * printerList. It returns the count, or -1 for a null list, a null result or an exception. An
     * interrupt restores the thread's interrupt flag before returning -1.
     */
    private static int getBluetoothPrinterList(List<String> printerList) {
        if (printerList == null)
            return -1;

        printerList.clear();
        discoveredDevices.clear();
        Future<List<String>> future = FutureThreadPool.getInstance().executeTask(new BluetoothPrinterListTask());

        try {
            List<String> list = future.get();
            if (list != null) {
                for (String item : list) {
                    printerList.add(item);
                }
                return list.size();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Tries three sources in order: the Wi-Fi manager's address, then the first non-loopback IPv4
     * address on each of two named interfaces. Every success returns the address with its last
     * octet set to 255, not the host's own address. It returns null if no source yields one or if
     * anything throws.
     */
    static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(LogThread.decodeString(""));
            if (wifi != null && wifi.isWifiEnabled()) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                // An address of 0 means Wi-Fi has no address, so the interface lookups are tried
                // instead.
                if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                    int wifiIp = wifiInfo.getIpAddress();
                    Log.d(FutureThreadPool.decodeString(""), LogThread.decodeString("") + wifiIp);
                    return intToIpAddress(wifiIp);
                }
            }
            NetworkInterface wlan = NetworkInterface.getByName(FutureThreadPool.decodeString(""));
            if (wlan != null) {
                for (Enumeration<InetAddress> addresses = wlan.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress inetAddress = addresses.nextElement();
                    // Skips loopback and IPv6 addresses, so only an IPv4 address can be turned
                    // into a broadcast form by setting its fourth byte.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        Log.d(LogThread.decodeString(""), FutureThreadPool.decodeString("") + inetAddress.toString());

                        return toBroadcastAddress(inetAddress);
                    }
                }
            }

            wlan = NetworkInterface.getByName(LogThread.decodeString(""));
            if (wlan != null) {
                for (Enumeration<InetAddress> addresses = wlan.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        Log.d(FutureThreadPool.decodeString(""), LogThread.decodeString("") + inetAddress.toString());
                        return toBroadcastAddress(inetAddress);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null address is passed to the UDP search, and Ethernet and Wi-Fi both use this path.
     */
    private static int getNetworkPrinterList(List<String> printerList, Context context) {
        return getPrinterListUdp(printerList, null, context);
    }

    private static String intToIpAddress(int ipAddress) {
        try {
            byte[] b = new byte[4];
            b[0] = (byte) (ipAddress & 0xff);
            b[1] = (byte) ((ipAddress >> 8) & 0xff);
            b[2] = (byte) ((ipAddress >> 16) & 0xff);
            b[3] = (byte) 0xFF;

            return Inet4Address.getByAddress( b ).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * For each Bluetooth type, a null or empty name becomes a fixed label. A name that already
     * contains the type's marker is returned unchanged, and any other name gets a prefix. Other
     * types produce text built from the numeric type and the name. BluetoothDeviceReceiver only
     * passes classic or dual types.
     */
    static String formatPrinterName(int type, String name) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                if (name == null || name.isEmpty())
                    return FutureThreadPool.decodeString("");

                if (name.contains(LogThread.decodeString("")))
                    return name;

                return FutureThreadPool.decodeString("") + name;

            case BluetoothDevice.DEVICE_TYPE_LE:
                if (name == null || name.isEmpty())
                    return LogThread.decodeString("");

                if (name.contains(FutureThreadPool.decodeString("")))
                    return name;

                return LogThread.decodeString("") + name;

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                if (name == null || name.isEmpty())
                    return FutureThreadPool.decodeString("");

                if (name.contains(LogThread.decodeString("")))
                    return name;

                return FutureThreadPool.decodeString("") + name;
        }

        return LogThread.decodeString("") + type + FutureThreadPool.decodeString("") + name;
    }

    static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Does nothing until getPrinterList or scanDevices has stored a context. scanContext is
     * recorded before registering so stopBluetoothScan can undo the registration. The adapter is
     * turned on if it is off, and discovery is requested without checking the result of enable;
     * both outcomes are only logged.
     */
    static void startBluetoothScan() {
        if (appContext != null) {
            scanContext = appContext;
            appContext.registerReceiver(
                    stateReceiver,
                    new IntentFilter(LogThread.decodeString("")));

            appContext.registerReceiver(
                    deviceReceiver,
                    new IntentFilter(FutureThreadPool.decodeString("")));


            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter!=null) {
                boolean enable = defaultAdapter.isEnabled() || defaultAdapter.enable();
                boolean start = defaultAdapter.startDiscovery();
                logDebug("", LogThread.decodeString("") + start + LogThread.decodeString("") + enable);
            }
        }
    }

    /**
     * Unregisters both receivers once and clears scanContext, so a second call skips
     * unregistering. With manualStop true, discovery is left running and only the receivers are
     * removed; scanDevices passes false, which also cancels discovery.
     */
    static void stopBluetoothScan(boolean manualStop) {
        if (scanContext != null) {
            scanContext.unregisterReceiver(deviceReceiver);
            scanContext.unregisterReceiver(stateReceiver);
            scanContext = null;
        }
        if (!manualStop) {
            boolean cancel = BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            logDebug("", FutureThreadPool.decodeString("") + cancel);
        }
    }

    /**
     * Returns null if the separator is absent. Otherwise each part is parsed as base-16 and
     * narrowed to a byte. For example, the parts "00", "1A" and "FF" give 0, 26 and -1, because
     * byteValue wraps 255. A part that is not hex throws NumberFormatException to the caller.
     */
    private static byte[] parseHexAddress(String address) {
        if (address.contains(LogThread.decodeString(""))) {
            String[] addr = address.split(FutureThreadPool.decodeString(""));
            if (addr.length > 0) {
                byte[] hexAddr = new byte[addr.length];
                for (int i = 0; i < addr.length; i++) {
                    hexAddr[i] = Integer.valueOf(addr[i], 16).byteValue();
                }
                return hexAddr;
            }
        }
        return null;
    }

    /**
     * Stores the context for later scans. Serial-port and unlisted types return 0 without clearing
     * or filling printerList.
     */
    public static int getPrinterList(List<String> printerList, int portType, Context context) {
        appContext = context;
        switch (portType) {
            case Type_SerialPort:
                return 0;
            case Type_USB:
                return getPrinterListUsb(printerList, context);
            case Type_BlueTooth:
                return getBluetoothPrinterList(printerList);
            case Type_Ethernet:
            case Type_WiFi:
                return getNetworkPrinterList(printerList, context);
            default:
                return 0;
        }
    }

    /**
     * Same blocking pattern as the Bluetooth list, but the task receives the optional target
     * address and the context. It does not touch discoveredDevices.
     */
    public static int getPrinterListUdp(List<String> printerList, String ipAddress, Context context) {
        if (printerList == null) {
            return -1;
        }
        printerList.clear();
        Future<List<String>> future = FutureThreadPool.getInstance().executeTask(new UdpPrinterListTask(ipAddress, context));
        try {
            List<String> list = future.get();
            if (list != null) {
                for (String item : list) {
                    printerList.add(item);
                }
                return list.size();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Synchronous. One entry is added for each printer-class interface, so a device with two such
     * interfaces is listed twice. The return value is the list's size, or -1 for a null list or
     * missing UsbManager.
     */
    public static int getPrinterListUsb(List<String> printerList, Context context) {
        if (printerList == null)
            return -1;

        printerList.clear();

        UsbManager usbManager = (UsbManager) context.getSystemService(LogThread.decodeString(""));
        if (usbManager == null)
            return -1;
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            int ifc = usbDevice.getInterfaceCount();
            for (int i = 0; i < ifc; i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                Log.d("", FutureThreadPool.decodeString("") + usbDevice.getDeviceName() + LogThread.decodeString("") + ifc + FutureThreadPool.decodeString("") + usbDevice.getProductId() + LogThread.decodeString("") + usbDevice.getVendorId() + FutureThreadPool.decodeString("") + usbInterface.getInterfaceClass() + LogThread.decodeString("") + useSerialNumber);

                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {

                    // Hex without padding: a vendor ID of 0x0483 becomes "483".
                    String productIdString = Integer.toHexString(usbDevice.getProductId());
                    String vendorIdString = Integer.toHexString(usbDevice.getVendorId());

                    String item = vendorIdString + FutureThreadPool.decodeString("") + productIdString + LogThread.decodeString("") + usbDevice.getDeviceName();

                    if (useSerialNumber) {
                        try {
                            // Both getters run before anything is appended, so if either throws,
                            // the entry keeps only its ID and device-name fields.
                            String serialNumber = usbDevice.getSerialNumber();
                            String productName = usbDevice.getProductName();
                            item += FutureThreadPool.decodeString("");
                            item += productName;
                            item += LogThread.decodeString("");
                            item += serialNumber;
                        } catch (Exception e) {
                            Log.e("", FutureThreadPool.decodeString("") + e.toString());
                        }
                    }
                    printerList.add(item);
                }
            }
        }
        return printerList.size();
    }

    /**
     * A non-null listener replaces the stored listener, clears the map and starts a scan. A null
     * listener stops the scan only if one is running. A null context returns early, but only after
     * overwriting the stored context with null.
     */
    public static void scanDevices(OnOpenBluetoothListener listener, Context context) {
        appContext = context;
        if (appContext == null)
            return;

        if (listener != null) {
            onOpenBluetoothListener = listener;
            discoveredDevices.clear();
            scanIdle = false;
            startBluetoothScan();
        } else if (!scanIdle) {
            scanIdle = true;
            stopBluetoothScan(false);
        }
    }

    /**
     * The address must parse to exactly six bytes, because getRemoteDevice(byte[]) rejects other
     * lengths, and that call sits outside the try block. The no-argument method is found by name
     * through reflection, and any failure there is only printed.
     */
    public static void unpairDevice(String address) {
        byte[] hexAddress = parseHexAddress(address);
        if (hexAddress != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(hexAddress);
            try {
                Method m = device.getClass().getMethod(FutureThreadPool.decodeString(""), (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String toBroadcastAddress(InetAddress inetAddress) {
        byte[] broadcastAddr = null;
        try {
            broadcastAddr = inetAddress.getAddress();
            broadcastAddr[3] = (byte) 0xFF;
            return Inet4Address.getByAddress( broadcastAddr ).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // the interface for open bluetooth
    public interface OnOpenBluetoothListener {
        /**
         * Receives the formatted name, address and RSSI string once for each newly seen classic or
         * dual-mode device.
         */
        void onScanDevices(String deviceInfo);

        void onScanFinish();
    }
}
