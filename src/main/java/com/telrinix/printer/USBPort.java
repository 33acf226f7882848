/*
 * Drives a USB printer, status or card-reader device through the Android USB host API as a
 * ComDevice. Scanning the attached devices builds a list of UsbPrinterDev entries, and open picks
 * one by its description string and finds its IN and OUT endpoints. If permission is already
 * granted, open claims the interface directly; otherwise it registers a broadcast receiver, asks
 * UsbManager for permission and returns -4. After connecting, CDC data interfaces get vendor
 * control transfers for 9600 baud, and in mode above 0 non-CDC interfaces are read through twelve
 * queued UsbRequests. Each instance keeps its own device, interface, endpoints and connection, but
 * permissionState and deviceOpenCounts are static and shared by every instance.
 */
package com.telrinix.printer;

import com.telrinix.networt.ComDevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.telrinix.peripheral.St_PrinterRecorder;
import norlavio.TelrinixTool;
import com.telrinix.util.LogThread;
import com.telrinix.networt.PPXLogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class USBPort implements ComDevice
{

    private final String tag;
    UsbManager usbManager ;
    /**
     * Selects the transfer style: 0 from the default constructor, 2 from USBPort(true), 1 or 0
     * from changeMode. A value above 0 allows interrupt endpoints, prefers the status interface
     * and uses queued reads; mode 1 also prefixes each write with a header byte.
     */
    private int mode;
    /**
     * Cached scan result that open searches; init and getPrinterList append to it, and changeMode
     * clears it so the next string-list call scans again.
     */
    private List<UsbPrinterDev> printerDevs;
    private UsbPrinterDev currentDev;
    private UsbInterface currentInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    /**
     * Set in open when the chosen interface has class CDC data; it gates initDevice and
     * probeInterface and sends reads through bulkTransfer instead of the request queue.
     */
    private boolean isCdcDataInterface;

    /**
     * Starts at 64 and is replaced by the IN endpoint's reported size when that is positive;
     * readResponses treats a packet of at least this length as possibly followed by more.
     */
    private int maxPacketSize;
    private int vendorId;


    /**
     * When true, open ignores the port text and looks a device up by productId and vendorId
     * instead, falling back to one fixed product/vendor pair.
     */
    private boolean pecrEnabled;
    private PendingIntent permissionIntent;
    public String strParam;
    /**
     * Receives the text after the separator when open splits its parameter.
     */
    private String secondaryParam;


    /**
     * Static and volatile, so every instance reads and writes the same value: 1 means granted, -1
     * means not granted or a request is pending, and close sets 0 unless it is 1.
     */
    static volatile int permissionState = -1;
    private UsbDeviceConnection connection;
    Context context;
    /**
     * Copied from the opened device in open and used as the search key when pecrEnabled is set.
     */
    private int productId;

	/**
	 * Sets up mode 0 and also assigns fields declared further down the class: twelve request slots
	 * with 64-byte packets and a 500 ms timeout for vendor control writes.
	 */
	public USBPort() {
        this.tag = "";
        this.useExtendedInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        this.printerDevs = new ArrayList<>();
        this.currentDev = null;
        this.currentInterface = null;
        this.connection = null;
        this.vpValid = false;
        this.checkPacketFormat = false;
        this.secondaryParam = null;
        this.outEndpoint = null;
        this.inEndpoint = null;
        this.mode = 0;
        this.maxPacketSize = 64;
        this.pecrEnabled = false;
        this.isCdcDataInterface = false;
        this.context = null;
        this.forceAllPrinters = false;
        this.permissionIntent = null;
        this.listener = null;
        this.connected = false;
        this.strParam = "";
        this.productId = 0;
        this.vendorId = 0;
        this.usbReceiver = new UsbPermissionReceiver(this);
        this.requestCount = 12;
        this.packetSize = 64;
        this.requests = new UsbRequest[12];
        this.buffers = new ByteBuffer[12];
        this.timeout = 500;
        this.mode = 0;
    }
	
	/**
	 * Same setup as the default constructor, except that true selects mode 2, which writes raw
	 * bulk data with a 1500 ms timeout and reads through the request queue on non-CDC interfaces.
	 */
	public USBPort(boolean directMode)
    {
    	this.tag = "";
        this.useExtendedInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        this.printerDevs = new ArrayList<>();
        this.currentDev = null;
        this.currentInterface = null;
        this.connection = null;
        this.vpValid = false;
        this.checkPacketFormat = false;
        this.secondaryParam = null;
        this.outEndpoint = null;
        this.inEndpoint = null;
        this.mode = 0;
        this.maxPacketSize = 64;
        this.pecrEnabled = false;
        this.isCdcDataInterface = false;
        this.context = null;
        this.forceAllPrinters = false;
        this.permissionIntent = null;
        this.listener = null;
        this.connected = false;
        this.strParam = "";
        this.productId = 0;
        this.vendorId = 0;
        this.usbReceiver = new UsbPermissionReceiver(this);
        this.requestCount = 12;
        this.packetSize = 64;
        this.requests = new UsbRequest[12];
        this.buffers = new ByteBuffer[12];
        this.timeout = 500;

        mode = directMode ? 2 : 0;
    }
    /**
     * Casts the system service named by the LogThread string to UsbManager; init looks up the same
     * name when its manager is still null.
     */
    public static UsbManager getUsbManager(Context context)
    {
        return (UsbManager) context.getSystemService(LogThread.ALLATORIxDEMO(""));
    }


    /**
     * Returns -1 for a null manager; otherwise it appends matches to deviceList and returns that
     * list's size. A null list is swapped for a local one, so then only the count reaches the
     * caller. Matched printers are added as soon as their device scan settles, and CDC or COMM
     * entries queued in secondActivePrinters are appended after every device has been walked. With
     * isForMsr set, only one HID product/vendor pair is accepted.
     */
    public int getPrinterList(UsbManager usbMgr, List<UsbPrinterDev> deviceList, boolean isForMsr) {
        if (usbMgr == null) {
            return -1;
        }
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        Iterator<UsbDevice> deviceIterator = usbMgr.getDeviceList().values().iterator();
        List<UsbPrinterDev> secondActivePrinters = new ArrayList<>();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int interfaceCount = device.getInterfaceCount();
            UsbPrinterDev printerDev = null;
            boolean statusFound = false;
            boolean interfaceFound = false;
            // Interfaces of one device share printerDev, so a printer interface and a HID status
            // interface found on different indices end up in the same entry.
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface usbInterface = device.getInterface(i);

                log(TelrinixTool.ALLATORIxDEMO("") + device.getDeviceName() + LogThread.ALLATORIxDEMO("") + interfaceCount + TelrinixTool.ALLATORIxDEMO("") + device.getProductId() + LogThread.ALLATORIxDEMO("") + device.getVendorId() + TelrinixTool.ALLATORIxDEMO("") + usbInterface.getInterfaceClass());
                if (!isForMsr) {
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        // Only these four product/vendor pairs qualify unless forceAllPrinters is
                        // set; a later matching printer interface on the same device overwrites
                        // usbInterface in the shared entry.
                        if (forceAllPrinters ||
                                (device.getProductId() == 22592 && device.getVendorId() == 1155) ||
                                (device.getProductId() == 274 && device.getVendorId() == 26488) ||
                                (device.getProductId() == 25992 && device.getVendorId() == 13306) ||
                                (device.getProductId() == 4386 && device.getVendorId() == 30600)) {
                            if (printerDev == null) {
                                printerDev = new UsbPrinterDev();
                            }
                            printerDev.device = device;
                            printerDev.usbInterface = usbInterface;
                            // Permission is recorded as 1 or -1 at scan time; open checks it again
                            // before connecting.
                            printerDev.permission = usbMgr.hasPermission(device) ? 1 : -1;
                            log(LogThread.ALLATORIxDEMO("") + device.getDeviceName() + TelrinixTool.ALLATORIxDEMO("") + device.getDeviceId() + LogThread.ALLATORIxDEMO("") + device.getProductId() + TelrinixTool.ALLATORIxDEMO("") + device.getVendorId() + LogThread.ALLATORIxDEMO("") + usbInterface.getInterfaceClass());
                            interfaceFound = true;
                        }
                    } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                        // Only the first HID interface on these two pairs is kept as
                        // statusInterface; the statusFound guard skips any later ones.
                        if (((device.getProductId() == 22592 && device.getVendorId() == 1155) ||
                                (device.getProductId() == 274 && device.getVendorId() == 26488)) &&
                                !statusFound) {
                            if (printerDev == null) {
                                printerDev = new UsbPrinterDev();
                            }
                            printerDev.statusInterface = usbInterface;
                            statusFound = true;
                        }
                    } else if ((usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA || usbInterface
                            .getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                            && device.getProductId() == 22336 && device.getVendorId() == 1155) {
                        // Each CDC data or COMM interface of this pair gets a fresh entry with
                        // neither flag set, so the check below queues it in secondActivePrinters;
                        // probeInterface later relies on the COMM entry being in the list.
                        printerDev = new UsbPrinterDev();
                        printerDev.device = device;
                        printerDev.usbInterface = usbInterface;
                        printerDev.permission = usbMgr.hasPermission(device) ? 1 : -1;
                        log(TelrinixTool.ALLATORIxDEMO("") + device.getDeviceName() + LogThread.ALLATORIxDEMO("") + device.getDeviceId() + TelrinixTool.ALLATORIxDEMO("") + device.getProductId() + LogThread.ALLATORIxDEMO("") + device.getVendorId() + TelrinixTool.ALLATORIxDEMO("") + usbInterface.getInterfaceClass());
                    }
                    // Keep scanning until both interfaces are found or the last interface is reached
                    if ((!interfaceFound || !statusFound) && (i != interfaceCount - 1 || !interfaceFound && !statusFound) || printerDev == null) {
                        if (printerDev != null && !interfaceFound && !statusFound) {
                            secondActivePrinters.add(printerDev);
                            log(TelrinixTool.ALLATORIxDEMO("") + secondActivePrinters.size() + LogThread.ALLATORIxDEMO("") + TelrinixTool.ALLATORIxDEMO("") + printerDev.usbInterface.getInterfaceClass());
                        }
                        continue;
                    }
                    if (interfaceFound) {

                        deviceList.add(printerDev);
                        log(LogThread.ALLATORIxDEMO("") + deviceList.size());

                        break;
                    }
                    // A status-only entry has no usbInterface, so this check skips it.
                    if (printerDev.usbInterface != null) {
                        secondActivePrinters.add(printerDev);
                    }
                    log(TelrinixTool.ALLATORIxDEMO("") + deviceList.size() + LogThread.ALLATORIxDEMO(""));
                    break;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && device.getProductId() == 22353 && device.getVendorId() == 1156) {
                    // Card-reader entries use the same HID interface as both main and status
                    // interface, so open picks this interface in every mode.
                    UsbPrinterDev msrDev = new UsbPrinterDev();
                    msrDev.device = device;
                    msrDev.usbInterface = usbInterface;
                    msrDev.statusInterface = usbInterface;
                    msrDev.permission = usbMgr.hasPermission(device) ? 1 : -1;
                    deviceList.add(msrDev);
                    log(LogThread.ALLATORIxDEMO("") + device.getDeviceName() + TelrinixTool.ALLATORIxDEMO("") + device.getDeviceId() + LogThread.ALLATORIxDEMO("") + device.getProductId() + TelrinixTool.ALLATORIxDEMO("") + device.getVendorId() + LogThread.ALLATORIxDEMO("") + usbInterface.getInterfaceClass());
                    break;
                }
            }
        }
        // Entries queued during the scan go after the directly matched devices, so open with an
        // empty parameter takes a matched printer first when there is one.
        int size = secondActivePrinters.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                UsbPrinterDev secondPrinter = secondActivePrinters.get(i);
                deviceList.add(secondPrinter);
                log(TelrinixTool.ALLATORIxDEMO("") + deviceList.size() + LogThread.ALLATORIxDEMO("") + size + TelrinixTool.ALLATORIxDEMO("") + i + LogThread.ALLATORIxDEMO("") + secondPrinter.usbInterface.getInterfaceClass());
            }
        }
        return deviceList.size();
    }
    /**
     * Inner class that pairs a UsbDevice with its main and optional status interface and caches
     * the description string that open compares against the port parameter. It reads the outer
     * useExtendedInfo and logger, so each entry is tied to the USBPort that created it.
     */
    public class UsbPrinterDev
    {
        UsbDevice device = null;
        UsbInterface usbInterface = null;
        UsbInterface statusInterface = null;
        @Override
		public String toString() {
            if (device == null || usbInterface == null) {
                return "";
            }
            // description starts as "", so the first call always builds it.
            if (description == null || description.length()<= 0) {
                String pidHex = Integer.toHexString(device.getProductId());
                String vidHex = Integer.toHexString(device.getVendorId());
                String devName = device.getDeviceName();
                String desc = vidHex + St_PrinterRecorder.ALLATORIxDEMO("") + pidHex;
                deviceKey = desc;
                // getSerialNumber can throw SecurityException before permission is granted;
                // because the serial is read before anything is appended, a throw leaves desc at
                // the id part, and the device name and interface label are still added below.
                try{

                    if (useExtendedInfo) {

                        String serialNo = device.getSerialNumber();
                        String prodName = device.getProductName();
                        desc += TelrinixTool.ALLATORIxDEMO("");
                        desc += prodName;
                        desc += St_PrinterRecorder.ALLATORIxDEMO("");

                        desc += serialNo;
                    }
                }catch (Exception ex)
                {
                    Log.e("", TelrinixTool.ALLATORIxDEMO("")+ex.toString());
                }

                desc += St_PrinterRecorder.ALLATORIxDEMO("");
                desc += devName + interfaceName();
                description = desc;
            }
            log(TelrinixTool.ALLATORIxDEMO("") + description);
            return description;
        }
        /**
         * Requires a non-null desc; returns true only when it equals this entry's description
         * ignoring case. toString builds the description on demand, so an entry never printed can
         * still match.
         */
        public boolean checkIsSame(String desc) {
            if (desc.isEmpty() || device == null || usbInterface == null|| description==null) {
                return false;
            }
            if(toString().compareToIgnoreCase(desc)==0){
                return true;
            }
            return false;
        }
        /**
         * Without a status interface the label follows the main interface class, and any other
         * class gets a prefix plus its number; an entry with both interfaces gets one fixed label.
         */
        private String interfaceName() {
            if (statusInterface == null) {
                int interfaceClass = usbInterface.getInterfaceClass();
                switch (interfaceClass) {
                    case UsbConstants.USB_CLASS_COMM:
                        return St_PrinterRecorder.ALLATORIxDEMO("");
                    case UsbConstants.USB_CLASS_HID:
                        return TelrinixTool.ALLATORIxDEMO("");
                    case UsbConstants.USB_CLASS_PRINTER:
                        return TelrinixTool.ALLATORIxDEMO("");
                    case UsbConstants.USB_CLASS_CDC_DATA:
                        return St_PrinterRecorder.ALLATORIxDEMO("");

                    default:
                        return TelrinixTool.ALLATORIxDEMO("") + interfaceClass;
                }
            } else if (usbInterface == null) {
                return St_PrinterRecorder.ALLATORIxDEMO("");
            } else {
                return TelrinixTool.ALLATORIxDEMO("");
            }
            
        }
        String description  = "";
        String deviceKey = "";
        int permission ;
    }

    /**
     * Open counts per deviceKey, shared by every instance: connectDevice adds one and doClose
     * subtracts one, and when the count reaches 0 doClose runs probeInterface.
     */
    private static HashMap<String,Integer> deviceOpenCounts = new HashMap<>();


    /**
     * Scans only when the cache is empty, treating mode 1 as a card-reader scan, and fills
     * deviceList with the description strings that open accepts. The list is cleared first, and
     * the return value is the cache size.
     */
    public  int getPrinterList(List<String> deviceList) {
        if (this.printerDevs == null) {
            return -1;
        }
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        deviceList.clear();
        if (printerDevs.isEmpty()) {
            getPrinterList(usbManager,printerDevs,(mode==1));
        }

        for (int i = 0; i < printerDevs.size(); i++) {
            deviceList.add(printerDevs.get(i).toString());
        }

        return printerDevs.size();
    }

    /**
     * Keeps the context and listener for the permission broadcast and callbacks, then scans for
     * printers; returns 0 only when the cache holds at least one device after the scan.
     */
    @Override
    public int init(Context context, ComDeviceListener listener) {
        this.context = context;
        this.listener =  listener;
        if (usbManager== null) {
            usbManager= (UsbManager) context.getSystemService(LogThread.ALLATORIxDEMO(""));
            if (usbManager==null) {
                log(TelrinixTool.ALLATORIxDEMO(""));
                return -1;
            }
        }

       // The scan appends to printerDevs without clearing it, so each call to init adds the
       // current devices again.
       if (this.getPrinterList(usbManager, this.printerDevs, false)>0) {
           return 0;
       }
        return -1;
    }

    /**
     * Set only after claimInterface succeeds and cleared by close; readData and writeData refuse
     * to run while it is false.
     */
    boolean connected;

    @Override
    public boolean isReady() {
        return this.connected;
    }

    private boolean forceAllPrinters;

    /**
     * Returns 0 once connected, -3 when opening or claiming the device fails, -4 while waiting for
     * the permission broadcast, and -1 for a missing parameter, no matching device or missing
     * endpoints. A null parameter falls back to strParam, and an empty one selects the first
     * cached device. Once currentDev is set it is reused without matching again until close clears
     * it.
     */
    @Override
    public  int open(String portParam) {
        UsbInterface usbInterface;
        String toString;
        log(LogThread.ALLATORIxDEMO("") + portParam);

        if (portParam == null && strParam.length() > 0) {
            portParam = strParam;
        }else{
            log(TelrinixTool.ALLATORIxDEMO("")+portParam);
        }

        if (portParam == null) {
            return -1;
        }

        if (usbManager==null || printerDevs==null) {
            return -1;
        }
        // Text after the separator goes to secondaryParam, and only the part before it is matched
        // against device descriptions.
        if (portParam.contains(LogThread.ALLATORIxDEMO(""))) {
            String[] v = portParam.split(TelrinixTool.ALLATORIxDEMO(""));
            this.secondaryParam=v[1];
            portParam = v[0];
        }
        if (portParam.isEmpty() && !printerDevs.isEmpty()) {
            portParam = printerDevs.get(0).toString();
        }

        if (pecrEnabled) {
            log(LogThread.ALLATORIxDEMO("") + Integer.toHexString(this.productId) + TelrinixTool.ALLATORIxDEMO("") + Integer.toHexString(this.vendorId));
            // findPrinterDevice sets currentDev, usbDevice, currentInterface and permissionState
            // itself; this path does not update isCdcDataInterface, productId or vendorId.
            if (!findPrinterDevice(usbManager, this.productId, vendorId)) {
                findPrinterDevice(usbManager, 4386, 30600);
            }
        } else {
            UsbPrinterDev printerDev;
            if (this.currentDev == null) {
                // The text is remembered so that open(null), as changeMode calls it, can find the
                // same device again.
                this.strParam = portParam;
                log(LogThread.ALLATORIxDEMO("") + portParam + TelrinixTool.ALLATORIxDEMO("") + this.printerDevs.size());
                for (int idx = 0; idx < this.printerDevs.size(); idx++) {
                    if (this.printerDevs.get(idx).checkIsSame(portParam)) {
                        this.currentDev = this.printerDevs.get(idx);
                        log(LogThread.ALLATORIxDEMO("") + this.currentDev.toString() + TelrinixTool.ALLATORIxDEMO("") + idx);
                        break;
                    } else {
                        PPXLogUtil.logd(LogThread.ALLATORIxDEMO("") + idx + TelrinixTool.ALLATORIxDEMO("") + this.printerDevs.get(idx).toString());
                    }
                }
            }
            printerDev = this.currentDev;
            if (printerDev != null) {
                UsbDevice usbDevice = printerDev.device;
                this.usbDevice = usbDevice;
                // Mode 0 always uses the main interface; higher modes use the status interface
                // when the entry has one.
                if (this.mode <= 0) {
                    usbInterface = this.currentDev.usbInterface;
                } else {
                    usbInterface = printerDev.statusInterface == null ? this.currentDev.usbInterface : printerDev.statusInterface;
                }
                this.currentInterface = usbInterface;
                // Permission is read again here, since it can change after the scan, and the
                // result is published through the static state that the permission broadcast path
                // also uses.
                this.currentDev.permission = usbManager.hasPermission(usbDevice) ? 1 : -1;
                permissionState = this.currentDev.permission;
                this.productId = this.usbDevice.getProductId();
                this.vendorId = this.usbDevice.getVendorId();
                if (this.currentInterface != null) {
                    this.isCdcDataInterface = this.currentInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
                }
                log(LogThread.ALLATORIxDEMO("") + this.productId + TelrinixTool.ALLATORIxDEMO("") + this.vendorId + LogThread.ALLATORIxDEMO("") + this.currentDev.toString() + TelrinixTool.ALLATORIxDEMO("") + permissionState + LogThread.ALLATORIxDEMO("") + this.isCdcDataInterface);
            }
        }
        if (this.currentInterface == null || this.usbDevice == null) {
            return -1;
        }
        log(TelrinixTool.ALLATORIxDEMO("") + this.mode);
        // If an interface has several qualifying endpoints in one direction, the last one wins.
        // Interrupt endpoints count only when mode is above 0.
        for (int i = 0; i < this.currentInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = this.currentInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK || (this.mode > 0 && endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_INT))) {
                this.inEndpoint = endpoint;
                int maxPacketSize = endpoint.getMaxPacketSize();
                if (maxPacketSize > 0) {
                    this.maxPacketSize = maxPacketSize;
                }
                toString = LogThread.ALLATORIxDEMO("") + this.mode + TelrinixTool.ALLATORIxDEMO("") + maxPacketSize;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK || (this.mode > 0 && endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_INT))) {
                this.outEndpoint = endpoint;
                toString = LogThread.ALLATORIxDEMO("") + this.mode;
            } else {
                continue;
            }
            log(toString);
        }

        if (this.inEndpoint != null && this.outEndpoint != null) {
            if (this.listener != null) {
               this.listener.onConnecting();
            }
            // Without permission, the request runs asynchronously; the caller gets -4 and the
            // connection is made later, outside this call.
            if (permissionState != 1) {
                registerUsbReceiver(true);
                requestPermission();
                return -4;
            }
            log(TelrinixTool.ALLATORIxDEMO("") + permissionState);
            return connectDevice();
        }
        log(TelrinixTool.ALLATORIxDEMO("") + this.inEndpoint + LogThread.ALLATORIxDEMO("") + this.outEndpoint);
        return -1;
    }

    /**
     * Timeout in milliseconds for controlWrite; controlRead uses a fixed 50 ms instead.
     */
    private int timeout;
    private boolean vpValid;

    /**
     * When true, mode 0 writes go out only for the three lengths that isNotSpecialLength rejects;
     * any other length is reported as a failed write.
     */
    private boolean checkPacketFormat;
    /**
     * Set from API level 21, the level that added the product name and serial calls used in
     * toString.
     */
    private boolean useExtendedInfo;

    /**
     * Opens the device and claims the interface with force, which detaches any kernel driver. On
     * success it counts the open, runs the CDC vendor setup (baud 9600, 8 data bits, 1 stop bit,
     * no parity, no flow control) and queues the read requests. The listener is told the result in
     * every case, and a failed claim closes and drops the connection.
     */
    private int connectDevice() {
        int ret = -3;
        this.connection = usbManager.openDevice(usbDevice);

        if (connection== null) {
            Log.e("", LogThread.ALLATORIxDEMO(""));
        }else if (this.connection.claimInterface(currentInterface, true)) {
            connected = true;
            updateOpenCount(this.currentDev,true);
            ret = 0;
        }else {
            Log.e("", TelrinixTool.ALLATORIxDEMO(""));
            this.connection.close();
            this.connection = null;
        }
        if (ret ==0 ) {
            boolean devInited=initDevice();
            if (devInited) {
                boolean seted = configureSerial(9600,(byte)8,(byte)1,(byte)0,(byte)0);
                log("", LogThread.ALLATORIxDEMO("")+seted);
            }else{
                Log.e("", TelrinixTool.ALLATORIxDEMO("")+this.isCdcDataInterface);
            }

            queueUsbRequests();
        }

        if (this.listener!=null) {
            log(LogThread.ALLATORIxDEMO("")+ret+TelrinixTool.ALLATORIxDEMO("")+this.checkPacketFormat);
            listener.onConnectFinished(ret);
            }
        return ret;
    }


    /**
     * Built in the constructor around this port; it is registered for the package-name action that
     * the permission intent broadcasts.
     */
    private BroadcastReceiver usbReceiver;

    /**
     * Creates the permission PendingIntent once, with the package name as its action, and uses
     * FLAG_IMMUTABLE from Android 12, where broadcast PendingIntents must state mutability. API 33
     * and later get the registerReceiver overload with a flags argument. Unregistering is wrapped
     * in a try because close calls it even when no receiver was registered, and Android throws in
     * that case.
     */
    private void registerUsbReceiver(boolean bRegister) {
        if (permissionIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(context.getPackageName());
                permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }else{
                Intent intent = new Intent(context.getPackageName());
                permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }

        }
        log(LogThread.ALLATORIxDEMO("") + bRegister);
        if (bRegister) {
            IntentFilter che = new IntentFilter(context.getPackageName());
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this.usbReceiver, che, 4);
            } else {
                context.registerReceiver(this.usbReceiver, che);
            }
            return;
        }
        try {
            context.unregisterReceiver(this.usbReceiver);
        } catch (Exception e2) {
            log(TelrinixTool.ALLATORIxDEMO(""));
        }
    }
    /**
     * Receives onConnecting, onConnectFinished, onDisconnect and onNeedDisconnect; every call site
     * checks it for null first.
     */
    ComDeviceListener listener;

    /**
     * Needs currentDev, usbDevice and permissionIntent to be set already, which open does through
     * registerUsbReceiver first. The state is reset to -1 so that nothing treats the device as
     * granted until the broadcast arrives.
     */
    public void requestPermission() {
        if (permissionState == 1) {
            return;
        }
        permissionState = -1;
        currentDev.permission = -1;
        usbManager.requestPermission(this.usbDevice, this.permissionIntent);
    }
    /**
     * Match the twelve request slots and 64-byte buffers; queueUsbRequests and re-queuing in
     * readResponses use the same sizes as literals.
     */
    final int requestCount;
    final int packetSize;
    /**
     * Paired by index with buffers: request i always fills buffers[i], which readResponses uses to
     * find the data for a completed request.
     */
    UsbRequest[] requests;

    ByteBuffer[] buffers;
    UsbDevice usbDevice;

    // Vendor control sequence run on class 10 interfaces before the line settings are written
    private boolean initDevice() {
        // Only CDC data interfaces get this sequence; for any other class connectDevice logs and
        // skips the serial configuration.
        if (!isCdcDataInterface) {

            return false;
        }
        byte[] buf = new byte[8];
        controlWrite(161, 0, 0);
        // Either read failing aborts with false, while the results of the writes are not checked;
        // the reads ask for 2 bytes into an 8-byte buffer.
        if (controlRead(95, 0, 0, buf, 2) < 0) {
            return false;
        }
        controlWrite(154, 4882, 55682);
        controlWrite(154, 3884, 4);
        if (controlRead(149, 9496, 0, buf, 2) < 0) {
            return false;
        }
        controlWrite(154, 10023, 0);
        controlWrite(164, 255, 0);

        return true;
    }

    // Packs parity, stop bits, data bits and the baud divisor into one vendor control request
    private boolean configureSerial(int baudRate, byte databits, byte stopbits, byte parity, byte flowcontrol) {
        // Example for 9600 baud, 8 data bits, 1 stop bit, no parity: lineControl is 0, then 3
        // after the data-bits switch; value is (3|0xC0)<<8|0x9C = 0xC39C; 9600 has no case, so the
        // default gives factor 178 and prescaler 2, and the index is 2|0x88|178<<8 = 0xB28A.
        int lineControl;
        switch (parity) {
            case 1:
                lineControl = 8;
                break;
            case 2:
                lineControl = 24;
                break;
            case 3:
                lineControl = 40;
                break;
            case 4:
                lineControl = 56;
                break;
            default:
                lineControl = 0;
                break;
        }
        if (stopbits == 2) {
            lineControl |= 4;
        }
        switch (databits) {
            case 5:
                lineControl |= 0;
                break;
            case 6:
                lineControl |= 1;
                break;
            case 7:
                lineControl |= 2;
                break;
            default:
                lineControl |= 3;
                break;
        }
        int value = (lineControl | 0xC0) << 8 | 0x9C;
        int factor = 243;
        int prescaler = 3;
        switch (baudRate) {
            case 50:
                factor = 22;
                prescaler = 0;
                break;
            case 75:
                factor = 100;
                prescaler = 0;
                break;
            case 110:
                factor = 150;
                prescaler = 0;
                break;
            case 135:
                factor = 169;
                prescaler = 0;
                break;
            case 150:
                factor = 178;
                prescaler = 0;
                break;
            case 300:
                factor = 217;
                prescaler = 0;
                break;
            case 600:
                factor = 100;
                prescaler = 1;
                break;
            case 1200:
                factor = 178;
                prescaler = 1;
                break;
            case 1800:
                factor = 204;
                prescaler = 1;
                break;
            case 2400:
                factor = 217;
                prescaler = 1;
                break;
            case 4800:
                factor = 100;
                prescaler = 2;
                break;
            case 19200:
                factor = 217;
                prescaler = 2;
                break;
            case 38400:
                factor = 100;
                break;
            case 57600:
                factor = 152;
                break;
            case 115200:
                factor = 204;
                break;
            case 230400:
                factor = 230;
                break;
            // 460800 keeps the starting factor 243 and prescaler 3; 921600 keeps factor 243 but
            // sets prescaler 7.
            case 460800:
                break;
            case 500000:
                factor = 244;
                break;
            case 921600:
                prescaler = 7;
                break;
            case 1000000:
                factor = 250;
                break;
            case 2000000:
                factor = 253;
                break;
            case 3000000:
                factor = 254;
                break;
            default:
                factor = 178;
                prescaler = 2;
                break;
        }

        int ret = controlWrite(161, value, prescaler | 0x88 | 0 | factor << 8);
        // Flow control 1 also writes the flag register, but the return value depends only on the
        // line-settings write.
        if (flowcontrol == (byte) 1) {
            setFlags(6, 0);
        }
        return ret >= 0;
    }



    private void log(String log) {
        log("", log);
    }

    /**
     * The tag argument is dropped; every message is passed to PPXLogUtil.logd with "" as the
     * second argument.
     */
    private void log(String tag, String log) {
        PPXLogUtil.logd(log, "");
    }

    /**
     * Runs only for non-CDC interfaces in mode above 0. It primes all twelve asynchronous IN
     * requests with a 64-byte buffer each, so that readResponses can collect completions with
     * requestWait; this must happen after the interface is claimed and the connection exists.
     */
    private void queueUsbRequests() {
        int i;
        if (!this.isCdcDataInterface && this.mode > 0) {
            for (i = 0; i < 12; i++) {
                this.requests[i] = new UsbRequest();
                this.requests[i].initialize(this.connection, this.inEndpoint);
                
                this.buffers[i] = ByteBuffer.allocate(64);
                this.requests[i].queue(this.buffers[i], 64);
            }
            log(LogThread.ALLATORIxDEMO("")+this.isCdcDataInterface+TelrinixTool.ALLATORIxDEMO("")+64+LogThread.ALLATORIxDEMO("")+this.maxPacketSize);

        }
    }
     
    
    
    /**
     * Sends the complement of the flags as the control value; for setFlags(6, 0) flags is 96, so
     * ~96 is sent.
     */
    private int writeFlags(int flags) {
        return controlWrite(164,  ~flags,0);
    }

    /**
     * Vendor-type host-to-device request with no data stage; it returns -1 when no connection is
     * open, otherwise the controlTransfer result, which is negative on failure.
     */
    private int controlWrite(int request, int value, int index) {
        if (this.connection == null) {
            return -1;
        }
        return this.connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, request, value, index, null, 0, this.timeout);
    }

    /**
     * Maps flag bit 4 to 64 and bit 2 to 32, and a mask bit clears the matching output bit;
     * example: flags 6 with mask 2 gives 64.
     */
    private int setFlags(int flags, int mask) {
        int value = 0;
        
        if ((flags & 4) == 4) {
            value = 64;
        }

        if ((flags & 2) == 2) {
            value |= 32;
        }

        if ((mask&4) == 4) {
            value &= ~64;
        }
        if ((mask & 2) == 2) {
            value &= ~32;
        }
        return writeFlags(value);
    }
    

    /**
     * Device-to-host vendor request into buf with a fixed 50 ms timeout; it returns -1 when no
     * connection is open.
     */
    private int controlRead(int request, int value, int index, byte[] buf, int len) {
        if (this.connection == null) {
            return -1;
        }
        return this.connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, request, value, index, buf, len, 50);
    }


    /**
     * Synchronized on this instance. The key is the deviceKey that toString sets, and stays "" for
     * an entry that was never printed. The first connect for a key stores 1, a disconnect for an
     * unknown key stores 0, and a null entry returns -1 without touching the map.
     */
    private synchronized int updateOpenCount(UsbPrinterDev dev, boolean connect){
        int count;
        if (dev==null){
            return -1;
        }
        String devKey = dev.deviceKey;
        if (deviceOpenCounts.containsKey(devKey)){
            count = deviceOpenCounts.get(devKey);
            if (connect) {
                count++;
            } else {
                count--;
            }
            
            deviceOpenCounts.put(devKey,count);

        }else {
            count = connect? 1:0;
            deviceOpenCounts.put(devKey,count);
        }
        log(LogThread.ALLATORIxDEMO("")+ devKey +TelrinixTool.ALLATORIxDEMO("")+connect+LogThread.ALLATORIxDEMO("")+count+TelrinixTool.ALLATORIxDEMO("")+this.mode);
        return count;
    }
    private int receivedLength;
    private byte[] receiveBuffer;
    /**
     * Collects completed queued requests into buffer until a short or empty packet arrives, a
     * packet does not fit, or eleven waits have passed. Example with maxPacketSize 64: completions
     * of 64 and then 10 bytes copy 74 bytes and return 74. From API 26 each wait lasts 100 ms and
     * throws TimeoutException, which ends the loop; earlier versions block until a request
     * completes. It returns -1 when nothing was copied.
     */
    private int readResponses(byte[] buffer, int len) {
        boolean readDone = false;
        int tryCount = 0;
        int tm = 0;
        
        try
        {
            while (true)
            {
                UsbRequest response;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    response = this.connection.requestWait(100);
                } else{
                    response = this.connection.requestWait();   
                } 
                if (response == null)
                {
                    break;
                }
                for (int i = 0; i < requestCount; i++) {
                    if (response != this.requests[i]) {
                        continue;
                    }
                    receiveBuffer = this.buffers[i].array();
                    // The buffer position is taken as the number of bytes the completed request
                    // delivered.
                    receivedLength = this.buffers[i].position();
                    boolean lastPacket = true;
                    if (receivedLength > 0) {
                        // A packet that would overflow the caller's buffer is logged and dropped,
                        // and because lastPacket stays true it also ends the read.
                        if (receivedLength + tm <= len) {
                            System.arraycopy(receiveBuffer, 0, buffer, tm, receivedLength);
                            tm += receivedLength;
                            // a full packet means more data may follow
                            if (receivedLength >= this.maxPacketSize) {
                                lastPacket = readDone;
                            }
                            log(TelrinixTool.ALLATORIxDEMO("")+this.mode+LogThread.ALLATORIxDEMO("")+tryCount+TelrinixTool.ALLATORIxDEMO("")+i+LogThread.ALLATORIxDEMO("")+receivedLength+TelrinixTool.ALLATORIxDEMO("")+tm+LogThread.ALLATORIxDEMO("")+lastPacket+TelrinixTool.ALLATORIxDEMO("")+bytesToHexString(receiveBuffer, receivedLength));
                        }else{
                            log(LogThread.ALLATORIxDEMO("")+this.mode+TelrinixTool.ALLATORIxDEMO("")+tryCount+LogThread.ALLATORIxDEMO("")+i+TelrinixTool.ALLATORIxDEMO("")+receivedLength+LogThread.ALLATORIxDEMO("")+tm+TelrinixTool.ALLATORIxDEMO("")+true+LogThread.ALLATORIxDEMO("")+len+TelrinixTool.ALLATORIxDEMO("")+bytesToHexString(receiveBuffer, receivedLength));
                        }
                    } else{
                        log(LogThread.ALLATORIxDEMO("")+this.mode+TelrinixTool.ALLATORIxDEMO("")+tryCount+LogThread.ALLATORIxDEMO("")+i+TelrinixTool.ALLATORIxDEMO("")+receivedLength+LogThread.ALLATORIxDEMO("")+tm+TelrinixTool.ALLATORIxDEMO("")+true);
                    }
                    // Each handled request is queued again right away, so all twelve slots stay
                    // armed for the next read.
                    this.requests[i].queue(this.buffers[i], 64);
                    readDone = lastPacket;
                    break;
                }
                if (readDone)
                {
                    break;
                }
                // A completion that matches none of the twelve requests still uses up one try.
                int nextTry = tryCount + 1;
                if (tryCount >= 10)
                {
                    break;
                }
                tryCount = nextTry;

            }
        }catch (TimeoutException e){

        }

        int ret = tm;
        if (tm<= 0) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Used only for CDC data interfaces after the last open on a device is closed: it finds the
     * COMM interface of the same vendor and product in the cache and claims and releases it on the
     * still-open connection.
     */
    private void probeInterface() {
        if (isCdcDataInterface) {
            for (UsbPrinterDev dev : printerDevs) {
                UsbDevice device = dev.device;
                if (usbDevice.getVendorId() == device.getVendorId() && usbDevice.getProductId() == device.getProductId()) {
                    UsbInterface devInterface = dev.usbInterface;
                    if (devInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                        boolean set0 = connection.claimInterface(devInterface, true);
                        boolean set1 = connection.releaseInterface(devInterface);
                        log(LogThread.ALLATORIxDEMO("") + set0 + TelrinixTool.ALLATORIxDEMO("") + set1);
                        return;
                    }
                }
            }
        }
    }
    /**
     * Releases the claimed interface, decrements the shared open count and closes the connection.
     * It must run before the connection is dropped, because probeInterface uses it when the count
     * reaches 0. If there is no current interface it returns without closing the connection.
     */
    public void doClose() {
        int count=0;
        if (this.connection != null) {
            if (currentInterface==null){
                return;
            }
            log(TelrinixTool.ALLATORIxDEMO(""));
            this.connection.releaseInterface(currentInterface);
            count = updateOpenCount(this.currentDev,false);
            if (count ==0) {
                probeInterface();
            }
            this.connection.close();
            this.connection=null;
            this.currentInterface=null;
        }
    }

    /**
     * The first device with a printer-class interface matching both ids becomes currentDev and
     * sets usbDevice, currentInterface and permissionState; nothing is added to printerDevs. It
     * returns false when no attached device matches.
     */
    private boolean findPrinterDevice(UsbManager usbm, int pid, int vid) {
        boolean itemAdded = false;
        Iterator<UsbDevice> deviceIterator = usbm.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice someDevice = deviceIterator.next();
            int ic = someDevice.getInterfaceCount();
            for (int idx = 0; idx < ic; idx++) {
                UsbInterface intf = someDevice.getInterface(idx);
                log(LogThread.ALLATORIxDEMO("") + someDevice.getDeviceName() + TelrinixTool.ALLATORIxDEMO("") + ic + LogThread.ALLATORIxDEMO("") + someDevice.getProductId() + TelrinixTool.ALLATORIxDEMO("") + someDevice.getVendorId() + LogThread.ALLATORIxDEMO("") + intf.getInterfaceClass());
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    if (((someDevice.getProductId() == pid) && (someDevice.getVendorId() == vid))
                    ) {
                        currentDev = new UsbPrinterDev();
                        currentDev.device = someDevice;
                        currentDev.usbInterface = intf;
                        currentDev.permission = usbm.hasPermission(someDevice) ? 1 : -1;

                        usbDevice = currentDev.device;
                        currentInterface = currentDev.usbInterface;
                        permissionState = currentDev.permission;
                        itemAdded = true;
                        log(TelrinixTool.ALLATORIxDEMO("") + someDevice.getDeviceName() + LogThread.ALLATORIxDEMO("") + someDevice.getDeviceId() + TelrinixTool.ALLATORIxDEMO("") + someDevice.getProductId() + LogThread.ALLATORIxDEMO("") + someDevice.getVendorId() + TelrinixTool.ALLATORIxDEMO("") + intf.getInterfaceClass());
                        break;
                    }
                }
            }
            if (itemAdded) {
                return true;
            }
        }

        return false;
    }

    public void setVPValid(boolean vpValid) {
        this.vpValid = vpValid;
    }

    @Override
    public int type() {
        return 1;
    }

    /**
     * Returns false only for arrays of length 302, 259 or 301, and true for null or any other
     * length.
     */
    private boolean isNotSpecialLength(byte[] data) {
         boolean same = false;
        if (data != null) {
            int samelen = data.length;
            same = (samelen == 0x12e || samelen == 0x103 || samelen == 0x12d);
        }

        return ! (same);
    }
    /**
     * Returns a new array one byte longer, with the header first and the data copied after it. In
     * mode 1 the header is 'J' for more than 21 bytes and 'N' otherwise, so 10 bytes become 'N'
     * plus the 10 bytes, 11 in total. Other modes use lengthHeader.
     */
    private byte[] withHeader(byte[] data) {
        int length = data.length;
        byte[] buffer=new byte[length+1];
        if (mode==1) {
            byte b = (byte) (data.length >21 ? 'J' : 'N');
            buffer[0] =b;
        }else{
            byte b = lengthHeader(data.length);
            buffer[0] =b;
        }
        System.arraycopy(data, 0, buffer, 1, data.length);

        return buffer;
    }
    /**
     * Buckets the length in steps of 8: 0 to 8 gives 80, 20 gives 82, 57 to 64 gives 87, 65 to 248
     * gives 88, and anything above 248 is logged and gives 0.
     */
    byte lengthHeader(int lenData) {
        if (lenData > 248) {
            String ss = TelrinixTool.ALLATORIxDEMO("")+lenData;
            log(ss);
            return 0;
        }
        if (lenData > 64) return 88;
        if (lenData > 56) return 87;
        if (lenData > 48) return 86;
        if (lenData > 40) return 85;
        if (lenData > 32) return 84;
        if (lenData > 24) return 83;
        if (lenData > 16) return 82;
        if (lenData > 8) return 81;
        return 80;
    }

    /**
     * Renders at most the first 16 bytes as two lowercase hex digits each, followed by a separator
     * string, for logging. It returns null for a null or empty buffer and "" when len is 0 or
     * negative.
     */
    public String bytesToHexString(byte[] buffer, int len) {
        StringBuilder ds = new StringBuilder("");
        if (buffer==null || buffer.length<=0) {
            return null;
        }
        int length = buffer.length;
        if (len>length) {
            len = length;
        }
        if (len> 16) len = 16;
        for (int i = 0; i < len; i++) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);
            int length2= hv.length();
            if (length2< 2) {
                ds.append(0);
            }
            ds.append(hv);
            ds.append(LogThread.ALLATORIxDEMO(""));
        }
        return ds.toString();
    }

    /**
     * Only switching to mode 1 reconnects: close clears currentDev, open(null) matches strParam
     * against the cache again, and the cache is then cleared so the next string-list call scans
     * for card readers. Switching to 0 changes only the mode, and the new mode applies at the next
     * open.
     */
    public void changeMode(boolean keyDisconnected) {
        if (keyDisconnected) {
            this.mode = 1;
        }else{
            this.mode =0;
        }

        if (keyDisconnected) {
            close();
                open(null);
                log(LogThread.ALLATORIxDEMO(""));
                this.printerDevs.clear();
        }

    }
    /**
     * Read only by open, so the new setting applies at the next open.
     */
    public void changePecr(boolean isChecked) {
        this.pecrEnabled =isChecked;
    }

    @Override
    public int readData(byte[] buf, int length, int timeout) {
        int result = -1;
        if (connected && connection!=null && this.inEndpoint!=null) {
            if (!this.isCdcDataInterface && this.mode > 0) {
                result = readResponses(buf, length);
            } else {
                result = connection.bulkTransfer(this.inEndpoint, buf, length, timeout);
            }
            if (result > 0) {
                log(TelrinixTool.ALLATORIxDEMO("") + result  + LogThread.ALLATORIxDEMO("") + length);
            }
        }


        return result;

    }

    @Override
    public int close() {
        this.registerUsbReceiver(false);
        if (permissionState!= 1){
            permissionState=0;
        }

        this.doClose();
        this.inEndpoint=null;
        this.outEndpoint=null;
        connected = false;
        if (listener!=null) {
            listener.onDisconnect();
        }
        this.currentDev=null;
        log(TelrinixTool.ALLATORIxDEMO("") + mode);
       return 0;
    }

    @Override
    public int writeData(byte[] buf) {

        if ( !connected) {
            return -1;
        }
        if (connection==null || this.outEndpoint==null){
            return -1;
        }


        int tm=-1;
        log(TelrinixTool.ALLATORIxDEMO("")+buf.length+LogThread.ALLATORIxDEMO("")+this.mode+TelrinixTool.ALLATORIxDEMO("")+bytesToHexString(buf,buf.length));
        if (this.mode > 0 && this.mode!=1) {
            tm = connection.bulkTransfer(this.outEndpoint, buf, buf.length, 1500);
            log(LogThread.ALLATORIxDEMO("")+buf.length+TelrinixTool.ALLATORIxDEMO("")+tm);
        } else{

            if (this.mode == 1) {
                byte[] buffer = withHeader(buf);
                tm = connection.bulkTransfer(this.outEndpoint, buffer, buffer.length, 1500);
                log(LogThread.ALLATORIxDEMO("")+buffer.length+TelrinixTool.ALLATORIxDEMO("")+tm);
                return tm;
            }

            if (!this.checkPacketFormat || !isNotSpecialLength(buf)) {
                tm = connection.bulkTransfer(this.outEndpoint, buf, buf.length, 5500);
                log(LogThread.ALLATORIxDEMO("") + buf.length + TelrinixTool.ALLATORIxDEMO("") + tm);
            }

            if (tm < 0) {
                log(LogThread.ALLATORIxDEMO("") + tm);
                if  (this.listener!=null){
                    listener.onNeedDisconnect();
                }
            }
        }

        return tm;
    }

}
