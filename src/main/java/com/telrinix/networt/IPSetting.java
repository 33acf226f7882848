/*
 * Configures network printers over UDP and sends raw data to them over TCP. init opens the shared
 * UDP port and sets the opened flag, which searchPrinter, setDhcpIp and setStaticIp require.
 * unInit closes the port and clears that flag. A search clears results and runs a
 * PrinterSearchTask on a new thread. Setting commands build a packet of prefix, MAC, command byte
 * and payload, then block while SendCheckTask waits for a reply that repeats the MAC.
 * printTestPage and sendTcpData open a new EthernetPort and leave the write to WriteDataTask on
 * its own thread.
 */
package com.telrinix.networt;

import norlavio.TelrinixTool;
import com.telrinix.util.LogThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

public class IPSetting {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile IPSetting instance = null;
    private static String logTag = "";
    /**
     * Built from searchKey once; SendCheckTask looks for these bytes in each reply before checking
     * the MAC.
     */
    final byte[] headerBytes;
    PrinterCallback callback = null;
    CommUdp udpPort = null;
    EthernetPort ethernetPort = null;
    private final String hostName = "";
    private final String searchKey = "";
    private final String macKey = "";
    private final String passwordKey = "";
    private final byte[] commandPrefix = {};
    private boolean opened = false;
    /**
     * Cleared at the start of every search while the port's lock is held.
     */
    ArrayList<String> results;
    private byte[] testPageCommand;

    public IPSetting() {
        this.headerBytes = searchKey.getBytes();
        this.results = new ArrayList<>();
        this.testPageCommand = new byte[]{0x12, 0x54};
    }

    /**
     * Lazily builds the shared instance; the constructor is public, so other instances can still
     * be created directly.
     */
    public static IPSetting getInstance() {
        if (instance == null) {
            synchronized (IPSetting.class) {
                if (instance == null) {
                    instance = new IPSetting();
                }
            }
        }
        return instance;
    }

    public String getSdkVersion() {
        return "";
    }

    /**
     * The CommUdp is created only once and opened only if it is not ready, so calling init again
     * on an open port returns 0 and only replaces the callback. opened becomes true only when open
     * returns 0.
     */
    public int init(PrinterCallback callback) {
        int result = 0;
        this.callback = callback;
        if (this.udpPort == null) {
            this.udpPort = new CommUdp(500);
        }
        if (!this.udpPort.isReady()) {
            result = this.udpPort.open(TelrinixTool.decrypt(""));
            this.opened = result == 0;
        }
        logInfo(LogThread.decrypt("") + result);
        return result;
    }

    /**
     * Does nothing until init has succeeded; searchType 0 picks one query string and any other
     * value picks the other.
     */
    public void searchPrinter(int searchType, int timeOut) {
        if (this.opened) {
            String search;
            if (searchType == 0) {
                search = "";
            } else {
                search = "";
            }
            // One byte longer than the query, so a 5-character query becomes a 6-byte packet
            // ending in a zero byte.
            byte[] sendData = new byte[(search.length() + 1)];
            Arrays.fill(sendData, (byte) 0);
            System.arraycopy(search.getBytes(), 0, sendData, 0, search.length());
            startSearch(sendData, timeOut, searchType);
        }
    }

    private void startSearch(byte[] sendData, int timeOut, int searchType) {
        synchronized (this.udpPort) {
            this.results.clear();
            new Thread(new PrinterSearchTask(this, timeOut, sendData, searchType)).start();
        }
    }

    /**
     * Returns false without sending when the port is not open or the MAC does not split into six
     * hex fields. With a prefix of length p, the MAC fills p to p+5, the command byte goes at p+6
     * and the status at p+7; the remaining bytes stay zero.
     */
    public boolean setDhcpIp(String mac, byte openStatus) {
        boolean isSuccess = false;
        if (this.opened) {
            byte[] macBytes = parseMacAddress(mac);
            if (macBytes != null) {
                // prefix, MAC, 'A' command byte, status byte
                byte[] sendData = new byte[17];
                Arrays.fill(sendData, (byte) 0);
                System.arraycopy(this.commandPrefix, 0, sendData, 0, this.commandPrefix.length);
                int pos = this.commandPrefix.length;
                System.arraycopy(macBytes, 0, sendData, pos, macBytes.length);
                pos += macBytes.length;
                sendData[pos] = (byte) 65;
                sendData[pos + 1] = openStatus;
                // Blocks the caller until the reply check finishes.
                isSuccess = sendAndVerify(sendData, macBytes);
            }
        }
        return isSuccess;
    }

    /**
     * Any unparseable address makes it return false without sending. With prefix length p, the MAC
     * fills p to p+5, the command is at p+6, the IP at p+7 to p+10, the gateway at p+11 to p+14
     * and the netmask at p+15 to p+18, so the gateway goes before the mask despite the parameter
     * order.
     */
    public boolean setStaticIp(String mac, String ip, String netmask, String gateway) {
        boolean isSuccess = false;
        if (this.opened) {
            byte[] macBytes = parseMacAddress(mac);
            byte[] ipArray = parseIpBytes(ip);
            byte[] maskArray = parseIpBytes(netmask);
            byte[] gatewayArray = parseIpBytes(gateway);
            if (!(macBytes == null || ipArray == null || maskArray == null || gatewayArray == null)) {
                // prefix, MAC, 'F' command byte, IP, gateway, netmask
                byte[] sendData = new byte[29];
                Arrays.fill(sendData, (byte) 0);
                System.arraycopy(this.commandPrefix, 0, sendData, 0, this.commandPrefix.length);
                int pos = this.commandPrefix.length;
                System.arraycopy(macBytes, 0, sendData, pos, macBytes.length);
                pos += macBytes.length;
                // Skips the slot that the command byte takes.
                int pos2 = pos + 1;
                sendData[pos] = (byte) 70;
                System.arraycopy(ipArray, 0, sendData, pos2, ipArray.length);
                pos2 += ipArray.length;
                System.arraycopy(gatewayArray, 0, sendData, pos2, gatewayArray.length);
                System.arraycopy(maskArray, 0, sendData, pos2 + gatewayArray.length, maskArray.length);
                isSuccess = sendAndVerify(sendData, macBytes);
            }
        }
        return isSuccess;
    }

    /**
     * True means only that the TCP connection opened; the write happens later on another thread.
     */
    public boolean printTestPage(String ip) {
        return sendTcpData(ip, this.testPageCommand);
    }

    /**
     * Dropping the port makes the next init create and open a new one.
     */
    public void unInit() {
        if (this.udpPort != null) {
            this.udpPort.close();
            this.udpPort = null;
            this.opened = false;
        }
        logInfo(TelrinixTool.decrypt(""));
    }

    final void logInfo(String info) {
        PPXLogUtil.info(logTag, info);
    }

    private void logError(String error) {
        PPXLogUtil.error(logTag, error);
    }

    /**
     * Needs exactly four fields from splitFields. Each field is parsed as decimal and cast to a
     * byte, so 192 is stored as 0xC0 and 256 wraps to 0. A non-numeric field throws
     * NumberFormatException to the caller.
     */
    private byte[] parseIpBytes(String ip) {
        byte[] ipBytes = new byte[4];
        List<String> result = splitFields(ip);
        if (result != null && result.size() == 4) {
            for (int i = 0; i < ipBytes.length; i++) {
                ipBytes[i] = (byte) Integer.parseInt(result.get(i));
            }
            return ipBytes;
        }
        return null;
    }

    /**
     * Needs exactly six hex fields, each cast to a byte, so "1A" gives 26. A bad hex field throws
     * NumberFormatException, and a null mac fails on split.
     */
    private byte[] parseMacAddress(String mac) {
        byte[] macBytes = new byte[6];
        String[] parts = mac.split(TelrinixTool.decrypt(""));
        if (parts != null && parts.length == macBytes.length) {
            for (int i = 0; i < macBytes.length; i++) {
                macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            return macBytes;
        }
        return null;
    }

    /**
     * Any exception from the task, including interruption while waiting, is reported as false.
     */
    private boolean sendAndVerify(byte[] data, byte[] mac) {
        Future<Boolean> future = FutureThreadPool.getInstance().executeTask(new SendCheckTask(this, data, mac));
        try {
            return future.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scans every offset from start through data.length - target.length and is true if the whole
     * target matches at any of them. For data {1,2,3}, start 1 and target {3}, it matches at
     * offset 2.
     */
    boolean containsAt(byte[] data, int start, byte[] target) {
        boolean isFound = false;
        int end = data.length - target.length;
        for (int i = start; i <= end; i++) {
            for (int j = 0; j < target.length && data[i + j] == target[j]; j++) {
                if (j == target.length - 1) {
                    isFound = true;
                }
            }
        }
        return isFound;
    }

    final void logBytes(byte[] data) {
        logInfo(LogThread.decrypt("") + data.length + TelrinixTool.decrypt("") + toHex(data));
    }

    private List<String> splitFields(String fields) {
        return splitFields(fields, LogThread.decrypt(""));
    }

    /**
     * Returns null when the separator does not occur. Each loop takes the text before the next
     * separator. Once none is left, the rest becomes the last field and the loop stops. For three
     * fields, passes 0 and 1 add the first two and pass 2 adds the tail. The loop stops after
     * seven passes, so at most seven fields come back.
     */
    private List<String> splitFields(String fields, String separator) {
        if (fields == null || !fields.contains(separator)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        int start = 0;
        int count = 0;
        while (true) {
            int index = fields.indexOf(separator, start);
            if (index > 0) {
                String temp = fields.substring(start, index);
                logInfo(LogThread.decrypt("") + index + TelrinixTool.decrypt("") + temp);
                list.add(temp);
                start = index + 1;
            } else if (count > 0) {
                list.add(fields.substring(start));
                logInfo(LogThread.decrypt("") + index + TelrinixTool.decrypt("") + count
                        + LogThread.decrypt("") + fields.substring(start));
                break;
            }
            if (count >= 6) {
                break;
            }
            count++;
        }
        return list;
    }

    /**
     * Creates a new EthernetPort on every call, replacing the field that WriteDataTask later
     * reads. Returns true only when data is non-empty and open returns 0.
     */
    public boolean sendTcpData(String ip, byte[] data) {
        int result = -1;
        this.ethernetPort = new EthernetPort();
        this.ethernetPort.init(null, null);
        if (!(this.ethernetPort == null || data == null || data.length <= 0)) {
            logInfo(LogThread.decrypt("") + ip);
            result = this.ethernetPort.open(ip + TelrinixTool.decrypt(""));
            if (result == 0) {
                logInfo(LogThread.decrypt("") + data.length);
                logBytes(data);
                // The write and close run off the caller's thread.
                new Thread(new WriteDataTask(this, data)).start();
            } else {
                logError(TelrinixTool.decrypt("") + ip);
            }
        }
        return result == 0;
    }

    private String toHex(byte[] bs, int length) {
        return toHex(bs, 0, length, TelrinixTool.decrypt(""));
    }

    private String toHex(byte[] bs) {
        return toHex(bs, 0, bs.length, LogThread.decrypt(""));
    }

    /**
     * Returns null for null or empty data or a range past the end. Each byte becomes two lowercase
     * hex digits, so -1 gives "ff" and 10 gives "0a". sep goes between bytes but not after the
     * last one.
     */
    private String toHex(byte[] data, int start, int length, String sep) {
        StringBuilder sb = new StringBuilder("");
        if (data == null || data.length <= 0 || start < 0 || length < 0 || start + length > data.length) {
            return null;
        }
        for (int i = start; i < length + start; i++) {
            String hex = Integer.toHexString(data[i] & 0xff);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
            if (i < (length + start) - 1) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    private String toHex(byte[] data, int start, int length) {
        return toHex(data, 0, length, TelrinixTool.decrypt(""));
    }

    /**
     * Reads only replies longer than 30 bytes, scanning for line-feed bytes from offset 20. After
     * the second line feed it adds the next 6 bytes as hex if they fit. After the third it adds
     * the rest as text when at least 8 bytes follow. For example, a third line feed at 40 in a
     * 60-byte read gives 19 characters from offset 41. Later line feeds are ignored.
     */
    final String parseResponse(byte[] readBytes, int readSize) {
        logInfo(LogThread.decrypt("") + readSize);
        logBytes(readBytes);
        String hostName = "";
        if (readSize > 30) {
            int fieldCount = 0;
            int i = 20;
            // fields are separated by line feeds: the second holds the MAC, the third the name
            while (i < readSize) {
                if (readBytes[i] == (byte) 10) {
                    fieldCount++;
                    if (fieldCount == 2) {
                        if (i + 6 < readSize) {
                            hostName += toHex(readBytes, i + 1, 6, TelrinixTool.decrypt(""));
                        }
                    } else if (fieldCount == 3) {
                        int size = readSize - i;
                        if (size - 1 > 7) {
                            hostName += LogThread.decrypt("") + new String(readBytes, i + 1, size - 1);
                        }
                    }
                }
                i++;
            }
        }
        return hostName;
    }
}
