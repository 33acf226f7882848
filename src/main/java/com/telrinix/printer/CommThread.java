/*
 * Runs a background loop that sends queued byte blocks to a ComDevice and polls the device for
 * status between sends. Callers queue blocks with appendData or preappendData and start the loop
 * with StartThread. The status-polling half of the loop only runs after setTelrinixFlag. Status
 * bytes go through readResponse or handleStatusQuery into statusBuffer and on to the listener,
 * while other replies collect in retBuffer for getRetData. pendingQueue and pendingFlags are
 * guarded by queueLock; retBuffer, writeData and the wait/notify hand-off share the object's own
 * monitor.
 */
package com.telrinix.printer;

import com.telrinix.networt.ComDevice;

import android.util.Log;

import com.telrinix.peripheral.TelrinixDevice;
import com.telrinix.peripheral.St_PrinterRecorder;
import norlavio.TelrinixTool;
import com.telrinix.networt.PPXLogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The object is both the worker thread and the monitor that appendToBuffer, getRetData, writeData
 * and StopThread lock, so a caller holding this monitor for long stalls the loop's writes.
 */
public class CommThread extends Thread {
    /**
     * Delegates to unscramble, so it gives the same result for the same input.
     */
    public static String decodeString(String s) { return unscramble(s); }
    private ComDevice comDevice;
    private boolean connected = false;
    private static final String EMPTY_STRING = "";
    /**
     * Stays -1 until run's first probe, then becomes 0 for the 16-byte query, 1 for the
     * single-reply query or 2 for the three-step query sequence.
     */
    private int statusMode = -1;
    private byte[] currentBlock = null;
    /**
     * Holds the unsent tail of a block for sendBlocks; the next pass resends it before taking
     * anything new from the queue.
     */
    private byte[] pendingBlock = null;
    private int retryCount = 0;
    private volatile boolean running = false;
    ReentrantLock queueLock = new ReentrantLock();
    /**
     * Parallel to pendingFlags: every add and remove in this class touches both lists at the same
     * index, so a block and its flag stay paired.
     */
    ArrayList<byte[]> pendingQueue = new ArrayList<>();
    /**
     * A true flag marks a block whose reply a caller will fetch, so takePending raises waitingFlag
     * when it takes that block.
     */
    ArrayList<Boolean> pendingFlags = new ArrayList<>();
    private final int bufferCapacity = 4096;
    private final int recvBufferSize = 1024;
    /**
     * recvBuffer collects the reads that readBytes joins together, while tempBuffer holds each
     * single read before it is copied.
     */
    private byte[] recvBuffer = new byte[1024];
    private byte[] tempBuffer = new byte[1024];
    /**
     * Set by appendToBuffer and cleared by getRetData, which together use it to hand replies
     * between the loop and a caller.
     */
    private volatile boolean hasRetData = false;
    /**
     * While true, readResponse sends every reply to retBuffer instead of the listener, and run
     * drops the flag once waitCounter passes 150 idle checks.
     */
    private volatile boolean waitingFlag = false;
    private volatile int waitCounter = 0;
    /**
     * Set when a waiting block is pushed to the front of the queue; it makes takePending hand over
     * single blocks and makes sendPending stop after one.
     */
    private boolean urgent = false;
    /**
     * While true and not urgent, run only reads replies and sleeps 100 ms per cycle instead of
     * sending.
     */
    private volatile boolean busy = false;
    private int busyCount = 0;
    private byte[] retBuffer = new byte[4096];
    private int retLength = 0;
    private CommmThreadListener listener = null;
    private int waitTimeout = 50;
    private int cycleCount = 1;
    /**
     * Send budget: refilled to pageCount after each status poll and counted down per cycle; once
     * it reaches 0, run polls status before sending more.
     */
    private int retryLeft = 3;
    /**
     * Bytes written since the last status poll; run polls again once this reaches maxBytes.
     */
    private int sentBytes = 0;
    private final int blockSize = 1736;
    private int pageCount = 20;
    /**
     * With the default 20 pages this is 20 * 1736 = 34720 bytes; useSmallPages lowers it to 26040.
     */
    private int maxBytes = pageCount * blockSize;
    /**
     * Computed once from the starting pageCount, so it stays 21 even after useSmallPages.
     */
    private int maxWaitCycles = pageCount + 1;
    private int idleCount = 0;
    private boolean multiPage = false;
    private boolean fullPrintMode = false;
    private boolean hasPending = false;
    /**
     * run compares this with hasPending and forces a status poll whenever the queue goes from
     * empty to non-empty or back.
     */
    private boolean lastPending = false;
    /**
     * On Bluetooth, counts idle cycles; once it reaches maxWaitCycles with nothing queued, run
     * stops polling until data is queued again.
     */
    private int idleTicks = 0;
    private final byte[] ackByte = {6};
    private boolean telrinixFlagSet = false;
    private final byte[] statusCmd16 = {};
    private final byte[] statusCmd10 = {};
    private final byte[] statusCmd2 = {};
    private final byte[] statusCmd3 = {};
    private final byte[] statusCmd4 = {};
    private final byte[] queryCmd = {};
    private final byte[] queryCmd2 = {};
    private final byte[] emptyCmd = {};
    private final byte[] escapeCmd = {27, 100, 0};
    private final int readTimeout = 1000;
    private int writeRetries = 3;
    private boolean noListener = false;
    private int statusInterval = 4;
    /**
     * -1 when no status query is outstanding; otherwise it holds the code of the query sent, so
     * readStatus waits for that reply instead of sending again.
     */
    private int pendingStatusCmd = -1;
    private final byte[] initCmd = {80, 32, 0, -64, 1, 10, 52, 3};
    boolean enabled = true;
    int errorCount = 0;
    /**
     * Reused for every status report passed to the listener: 3 bytes for the three-step and
     * attached-device modes, 1 for code 10 and 7 for code 16.
     */
    byte[] statusBuffer = new byte[7];
    private TelrinixDevice device = null;
    /**
     * When true, run polls through handleStatusQuery and sends with sendBlocks instead of
     * readStatus and sendPending.
     */
    private boolean hasDevice = false;
    private byte[] deviceBuffer = null;

    /**
     * Ethernet and WiFi links switch to fullPrintMode, which drains the queue in one pass; USB
     * links use 15 pages per budget.
     */
    public CommThread(ComDevice device, CommmThreadListener listener) {
        this.comDevice = device;
        this.listener = listener;
        if (device.type() == ComDevice.Ethernet || device.type() == ComDevice.WiFi) {
            setFullPrint();
        } else if (device.type() == ComDevice.USB) {
            useSmallPages();
        }
        this.noListener = this.listener == null;
        log("", TelrinixTool.unscramble("") + device.type() + St_PrinterRecorder.unscramble("") + this.pageCount + TelrinixTool.unscramble("") + this.multiPage + St_PrinterRecorder.unscramble("") + this.fullPrintMode);
    }

    /**
     * Unlike the other constructors, this one leaves USB links at 20 pages.
     */
    public CommThread(ComDevice device, TelrinixDevice telrinixDevice, CommmThreadListener listener) {
        this.comDevice = device;
        this.listener = listener;
        this.device = telrinixDevice;
        this.hasDevice = telrinixDevice != null;
        if (this.hasDevice) {
            this.deviceBuffer = new byte[64];
        }
        if (device.type() == ComDevice.Ethernet || device.type() == ComDevice.WiFi) {
            setFullPrint();
        }
        this.noListener = this.listener == null;
        log("", TelrinixTool.unscramble("") + device.type() + St_PrinterRecorder.unscramble("") + this.pageCount + TelrinixTool.unscramble("") + this.multiPage + St_PrinterRecorder.unscramble("") + this.fullPrintMode);
    }

    /**
     * With no listener, noListener is true, so every reply goes to retBuffer and run skips status
     * polling once connected.
     */
    public CommThread(ComDevice device) {
        this.comDevice = device;
        if (device.type() == ComDevice.Ethernet || device.type() == ComDevice.WiFi) {
            setFullPrint();
        } else if (device.type() == ComDevice.USB) {
            useSmallPages();
        }
        this.noListener = this.listener == null;
        log("", St_PrinterRecorder.unscramble("") + device.type() + TelrinixTool.unscramble("") + this.pageCount + St_PrinterRecorder.unscramble("") + this.multiPage + TelrinixTool.unscramble("") + this.fullPrintMode);
    }

    /**
     * The array passed in is statusBuffer or ackByte, which the thread reuses, so a listener must
     * copy the bytes if it keeps them.
     */
    public interface CommmThreadListener {
        void onRecvData(byte[] data, int length);
    }

    /**
     * Clears both lists together under the lock so they stay the same length.
     */
    private void clearQueue() {
        this.queueLock.lock();
        this.pendingQueue.clear();
        this.pendingFlags.clear();
        this.hasPending = false;
        this.queueLock.unlock();
    }

    /**
     * Before passing a report on, this sets busy from its bits and may rewrite its first byte,
     * changing statusBuffer itself; nothing is dispatched without a listener.
     */
    private void dispatchRecv(byte[] data, int len) {
        if (this.listener != null) {
            if (len >= 3) {
                String msg;
                // A frame of 3 or more bytes clears busy only if bits 0x04 and 0x20 of byte 0 and
                // bits 0x40 and 0x08 of byte 1 are all clear, and byte 2 does not have both 0x04
                // and 0x08.
                if ((data[0] & 4) == 0 && (data[0] & 32) == 0 && (data[1] & 64) == 0 && (data[1] & 8) == 0 && !((data[2] & 4) != 0 && (data[2] & 8) != 0)) {
                    this.busy = false;
                    if (this.hasPending) {
                        data[0] = 1;
                    }
                    msg = St_PrinterRecorder.unscramble("") + this.hasPending;
                } else {
                    this.busy = true;
                    msg = TelrinixTool.unscramble("");
                }
                log("", msg);
            } else if (data != null) {
                // A 1-byte report marks busy if any of bits 0x04, 0x08 or 0x10 is set; ackByte's
                // value 6 has 0x04 set, so sending it sets busy and increments busyCount.
                if ((data[0] & 4) != 0 || ((data[0] & 8) != 0 || (data[0] & 0x10) != 0)) {
                    this.busy = true;
                    this.busyCount++;
                } else {
                    this.busy = false;
                    this.busyCount = 0;
                }
                // When only bit 0 may be set and data is still queued, the byte becomes 2; for
                // example 0x01 becomes 2, while 0x06 stays as it is.
                if (this.hasPending && (data[0] & (-2)) == 0) {
                    data[0] = 2;
                }
            }
            this.listener.onRecvData(data, len);
        }
    }

    /**
     * Reads one reply and routes it either to retBuffer for getRetData or into statusBuffer for
     * the listener, depending on the status code that was queried; it returns the byte count, or 0
     * or less on failure, which increments errorCount.
     */
    private int readResponse(int timeout, int status) {
        int len = -1;
        try {
            // Code 16 asks readBytes to keep reading until it has at least 13 bytes; any other
            // code returns after the first non-empty read.
            len = readBytes(this.recvBuffer, 1024, timeout, status == 16 ? 13 : -1);
            if (len <= 0) {
                this.errorCount++;
                return len;
            }
            log("", TelrinixTool.unscramble("") + this.waitingFlag + St_PrinterRecorder.unscramble("") + status + TelrinixTool.unscramble("") + len + St_PrinterRecorder.unscramble("") + hexDump(this.recvBuffer, len));
            // The reply goes to retBuffer if a caller is waiting, if there is no listener, or if
            // the reply has 3 or more bytes and is not a 13-byte-plus reply to code 16.
            if (this.waitingFlag || this.listener == null || len >= 3 && (len < 13 || status != 16) || this.noListener) {
                appendToBuffer(this.recvBuffer, len);
                return len;
            }
            // Short replies use only their first byte; a code such as 6 matches no branch, so its
            // 1- or 2-byte reply is dropped here.
            byte data = this.recvBuffer[0];
            // Codes 2, 3 and 4 fill bytes 0, 1 and 2 in turn, and only code 4 dispatches, so the
            // three must be queried in that order, as run does.
            if (status == 2) {
                this.statusBuffer[0] = data;
                this.statusBuffer[1] = 0;
                this.statusBuffer[2] = 0;
                return len;
            } else if (status == 3) {
                this.statusBuffer[1] = data;
                return len;
            } else if (status == 4) {
                this.statusBuffer[2] = data;
                dispatchRecv(this.statusBuffer, 3);
                return len;
            } else if (status == 10) {
                this.statusBuffer[0] = data;
                dispatchRecv(this.statusBuffer, 1);
                return len;
            } else if (status == 16) {
                this.statusBuffer[0] = this.recvBuffer[1];
                this.statusBuffer[1] = this.recvBuffer[2];
                this.statusBuffer[2] = this.recvBuffer[3];
                this.statusBuffer[3] = this.recvBuffer[0];
                this.statusBuffer[4] = this.recvBuffer[4];
                this.statusBuffer[5] = this.recvBuffer[5];
                this.statusBuffer[6] = this.recvBuffer[6];
                dispatchRecv(this.statusBuffer, 7);
                return len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * Makes at most three reads, stopping early on an empty or failed read, or once minCount bytes
     * have arrived.
     */
    private int readBytes(byte[] data, int maxCount, int timeout, int minCount) {
        int total = 0;
        int retries = 2;
        while (true) {
            int actual = this.comDevice.readData(this.tempBuffer, 1024, timeout);
            if (actual <= 0) {
                return total;
            }
            int newTotal = total + actual;
            // A read that would push the total past 1024 bytes is discarded, and the bytes
            // gathered so far are returned.
            if (newTotal > 1024) {
                return total;
            }
            System.arraycopy(this.tempBuffer, 0, data, total, actual);
            // For example, with minCount 13, reads of 8 and then 6 bytes return 14 after the
            // second read.
            if (newTotal >= minCount) {
                return newTotal;
            }
            total = newTotal;
            if (retries-- <= 0) {
                return total;
            }
        }
    }

    /**
     * Sends command through the attached device and accepts two reply shapes: a single-byte
     * answer, which returns 1, or a checksummed 3-byte status frame, which returns 2; anything of
     * 6 bytes or fewer, or of another shape, returns -1.
     */
    private int pollStatus(byte[] command, byte[] result, int index) {
        byte[] ret = this.device.ReadPrinterStatus(command);
        if (ret == null || ret.length <= 6) {
            log("", TelrinixTool.unscramble("") + (ret == null ? St_PrinterRecorder.unscramble("") : String.valueOf(ret.length)));
        } else {
            // The second byte must equal index + 3, so for index 1 it must be 4; byte 4 then fills
            // result[index].
            if (ret[0] == 96 && ret[1] == (byte) (index + 3) && ret[3] == 1) {
                result[index] = ret[4];
                return 1;
            } else if (isStatusFrame(ret, ret.length)) {
                // Bytes 2-4 of the frame fill result[0] to result[2].
                result[0] = ret[2];
                result[1] = ret[3];
                result[2] = ret[4];
                return 2;
            } else {
                log("", TelrinixTool.unscramble("") + ret.length + St_PrinterRecorder.unscramble("") + hexDump(ret, ret.length));
            }
        }
        return -1;
    }

    /**
     * Builds the current minute, second and millisecond into the pattern that unscramble returns.
     */
    private String timeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        return String.format(St_PrinterRecorder.unscramble(""), minute, second, millis);
    }

    // Reverses an alternating two-key XOR applied from the end of the string
    public static String unscramble(String scrambled) {
        char[] chars = new char[scrambled.length()];
        // For a string of length 3, indices 2 and 0 are XORed with '=' and index 1 with 'L';
        // because XOR undoes itself, applying the method twice returns the input.
        int i = scrambled.length() - 1;
        while (i >= 0) {
            int i2 = i - 1;
            chars[i] = (char) (scrambled.charAt(i) ^ '=');
            if (i2 < 0) {
                break;
            }
            i = i2 - 1;
            chars[i2] = (char) (scrambled.charAt(i2) ^ 'L');
        }
        String result = new String(chars);
        return result;
    }

    /**
     * Formats up to 32 bytes as two-digit lowercase hex, each followed by a separator, and returns
     * null when there is no data or len is 0 or less.
     */
    private String hexDump(byte[] data, int len) {
        StringBuilder msg = new StringBuilder("");
        if (data != null && data.length > 0 && len > 0) {
            if (data.length <= len) {
                len = data.length;
            }
            int i = 0;
            if (len > 32) {
                len = 32;
            }
            while (i < len) {
                String str = Integer.toHexString(data[i] & 255);
                // Pads single digits, so 0x0A becomes "0a".
                if (str.length() < 2) {
                    msg.append(0);
                }
                msg.append(str);
                i++;
                msg.append(St_PrinterRecorder.unscramble(""));
            }
            return msg.toString();
        }
        return null;
    }

    /**
     * Queries the attached device in two steps: a single-byte first answer triggers the second
     * query, while a full frame from either query is dispatched at once.
     */
    private void handleStatusQuery() {
        int ret = pollStatus(this.queryCmd, this.statusBuffer, 0);
        if (ret == 1) {
            int ret2 = pollStatus(this.queryCmd2, this.statusBuffer, 1);
            if (ret2 == 1) {
                // When both queries give single bytes, byte 2 is set to the fixed value 18 before
                // the 3-byte report is dispatched.
                this.statusBuffer[2] = 18;
                dispatchRecv(this.statusBuffer, 3);
                return;
            } else if (ret2 == 2) {
                dispatchRecv(this.statusBuffer, 3);
                return;
            } else {
                return;
            }
        }
        if (ret == 2) {
            dispatchRecv(this.statusBuffer, 3);
        }
    }

    /**
     * Passes the message first and the prefix second to PPXLogUtil.logd.
     */
    private void log(String prefix, String msg) {
        PPXLogUtil.logd(msg, prefix);
    }

    /**
     * Adds bytes to retBuffer for getRetData to collect, sharing this object's monitor with it.
     */
    private synchronized void appendToBuffer(byte[] addBuf, int addLen) {
        if (addBuf != null) {
            // If unread data is present or the bytes would not fit, waits once for up to
            // waitTimeout ms (50 by default) for getRetData to notify, then appends anyway, after
            // any bytes still unread.
            if (this.hasRetData || this.retLength + addLen > this.bufferCapacity) {
                try {
                    PPXLogUtil.logd(TelrinixTool.unscramble("") + addLen + St_PrinterRecorder.unscramble("") + hexDump(addBuf, addLen));
                    wait(this.waitTimeout);
                } catch (InterruptedException e) {
                    Log.e(EMPTY_STRING, TelrinixTool.unscramble("") + this.hasRetData + St_PrinterRecorder.unscramble("") + addLen + TelrinixTool.unscramble("") + this.retLength + St_PrinterRecorder.unscramble("") + e.toString());
                }
            }
            int copyLen = addLen;
            // Bytes beyond 4096 are dropped; for example, with 4000 bytes held, only 96 of a
            // 200-byte reply are kept.
            if (addLen + this.retLength > 4096) {
                copyLen = 4096 - this.retLength;
            }
            System.arraycopy(addBuf, 0, this.retBuffer, this.retLength, copyLen);
            this.retLength += copyLen;
            this.hasRetData = true;
            try {
                // Wakes a getRetData call that is waiting for a reply.
                notify();
            } catch (Exception e2) {
                Log.e(EMPTY_STRING, TelrinixTool.unscramble("") + e2.toString());
            }
            PPXLogUtil.logd(timeStamp() + St_PrinterRecorder.unscramble("") + this.waitingFlag + TelrinixTool.unscramble("") + this.retLength + St_PrinterRecorder.unscramble("") + copyLen + TelrinixTool.unscramble("") + addLen + St_PrinterRecorder.unscramble("") + hexDump(addBuf, addLen));
            // Clears waitingFlag once a reply is stored, so later replies go back to the listener.
            this.waitingFlag = false;
        }
    }

    /**
     * Checks the list itself under the lock rather than the hasPending field; StopThread uses this
     * to wait for the queue to drain.
     */
    private boolean hasPendingData() {
        this.queueLock.lock();
        boolean hasData = this.pendingQueue.size() > 0;
        this.queueLock.unlock();
        return hasData;
    }

    /**
     * Byte 7 must equal the int sum of bytes 1-6 after sign extension; for example bytes 1, 2, 3,
     * 0, 0, 0 need byte 7 to be 6.
     */
    private boolean isStatusFrame(byte[] data, int len) {
        return len >= 8 && data[1] + data[2] + data[3] + data[4] + data[5] + data[6] == data[7];
    }

    /**
     * Removes and returns the next data to write, or null when the queue is empty.
     */
    private byte[] takePending() {
        byte[] data = null;
        this.queueLock.lock();
        int size = this.pendingQueue.size();
        if (size > 0) {
            // Takes a single block when only one is queued, or when multiPage is off or urgent is
            // set and fullPrintMode is off; otherwise it merges blocks.
            if (size <= 1 || ((!this.multiPage || this.urgent) && !this.fullPrintMode)) {
                data = this.pendingQueue.get(0);
                // Only this path honours a block's waiting flag; merged blocks drop their flags.
                if (this.pendingFlags.get(0)) {
                    this.waitingFlag = true;
                    this.waitCounter = 0;
                }
                this.pendingQueue.remove(0);
                size--;
                this.pendingFlags.remove(0);
                this.hasPending = this.pendingQueue.size() > 0;
                if (!this.hasPending) {
                    this.idleTicks = 0;
                }
            } else {
                // Merge up to pageCount queued blocks into a single write
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int pages = 0;
                try {
                    // For example, with 25 blocks queued and pageCount 20, twenty are merged and
                    // five stay queued.
                    while (size-- > 0 && pages++ < this.pageCount) {
                        bos.write(this.pendingQueue.get(0));
                        this.pendingQueue.remove(0);
                        this.pendingFlags.remove(0);
                    }
                    this.hasPending = this.pendingQueue.size() > 0;
                    if (!this.hasPending) {
                        this.idleTicks = 0;
                    }
                    // A merged write refills the send budget, so run does not poll status before
                    // the next send.
                    this.retryLeft = this.pageCount;
                    data = bos.toByteArray();
                } catch (Exception e) {
                }
            }
        }
        this.queueLock.unlock();
        if (data != null) {
            PPXLogUtil.logd(TelrinixTool.unscramble("") + data.length + St_PrinterRecorder.unscramble("") + this.multiPage + TelrinixTool.unscramble("") + this.urgent + St_PrinterRecorder.unscramble("") + size);
        }
        return data;
    }

    /**
     * Write loop used with an attached device: it resends any stored tail first, then keeps taking
     * blocks until the queue is empty or a write fails.
     */
    private void sendBlocks() {
        this.cycleCount = 1;
        while (true) {
            if (this.pendingBlock != null) {
                this.currentBlock = this.pendingBlock;
            } else {
                this.currentBlock = takePending();
            }
            if (this.currentBlock != null) {
                int written = writeData(this.currentBlock);
                if (written != this.currentBlock.length) {
                    // On a partial write the unsent tail is kept and the loop retries at once.
                    if (written > 0) {
                        this.retryCount = 0;
                        this.pendingBlock = new byte[this.currentBlock.length - written];
                        System.arraycopy(this.currentBlock, written, this.pendingBlock, 0, this.pendingBlock.length);
                    } else {
                        // When nothing is written, the same block is kept for three more calls,
                        // then dropped; retryLeft is zeroed so run polls status, and the thread
                        // sleeps 1.5 s.
                        if (this.retryCount++ < 3) {
                            this.pendingBlock = this.currentBlock;
                        } else {
                            this.pendingBlock = null;
                            this.retryCount = 0;
                        }
                        this.retryLeft = 0;
                        log("", TelrinixTool.unscramble("") + this.retryCount);
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } else {
                    this.pendingBlock = null;
                }
            } else if (this.urgent) {
                this.urgent = false;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * 15 pages gives 15 * 1736 = 26040 bytes per status poll.
     */
    private void useSmallPages() {
        this.pageCount = 15;
        this.maxBytes = this.pageCount * this.blockSize;
    }

    /**
     * Write loop used without an attached device; it ends with one short read of any reply.
     */
    private void sendPending() {
        while (true) {
            this.currentBlock = takePending();
            // An empty queue gives a null block, which writeData reports as 0 bytes written.
            int written = writeData(this.currentBlock);
            if (written < 0) {
                log("", TelrinixTool.unscramble("") + written);
                this.retryLeft = -1;
                break;
            }
            this.sentBytes += written;
            // The unsent tail goes back to the head of the queue without a waiting flag.
            if (written > 0 && written < this.currentBlock.length) {
                this.queueLock.lock();
                this.pendingQueue.add(0, Arrays.copyOfRange(this.currentBlock, written, this.currentBlock.length));
                this.pendingFlags.add(0, false);
                this.hasPending = true;
                this.queueLock.unlock();
            }
            // A write of 1160 bytes or more refills the send budget.
            if (written >= 1160) {
                this.retryLeft = this.pageCount;
            }
            // In fullPrintMode the loop keeps going while blocks remain, draining the queue in one
            // call.
            if (this.currentBlock != null && this.fullPrintMode) {
                continue;
            }
            if (this.sentBytes >= this.maxBytes && this.multiPage) {
                this.urgent = false;
            } else {
                // Otherwise it continues only while there is budget, fewer than maxBytes have been
                // sent and nothing is urgent; for example, over USB, fifteen 1736-byte blocks
                // reach 26040 bytes and stop the pass, so run polls status next.
                if (this.currentBlock != null && this.retryLeft > 0 && this.sentBytes < this.maxBytes && !this.urgent) {
                    continue;
                }
                log("", St_PrinterRecorder.unscramble("") + (this.currentBlock == null ? TelrinixTool.unscramble("") : String.valueOf(this.currentBlock.length)) + St_PrinterRecorder.unscramble("") + this.retryLeft + TelrinixTool.unscramble("") + this.sentBytes + St_PrinterRecorder.unscramble("") + this.maxBytes + TelrinixTool.unscramble("") + this.urgent);
                this.urgent = false;
                if (!this.multiPage) {
                    break;
                }
            }
            this.retryLeft = 0;
            break;
        }
        readResponse(10, 6);
    }

    private void setFullPrint() {
        this.fullPrintMode = true;
    }

    /**
     * running must be true before start, or run's loop exits at once.
     */
    public synchronized void StartThread() {
        this.running = true;
        super.start();
    }

    /**
     * Must be called from another thread, since join on the current thread waits forever.
     */
    public synchronized void StopThread() {
        try {
            long start = System.currentTimeMillis();
            int i = 0;
            while (i++ < 50) {
                long span = System.currentTimeMillis() - start;
                // Waits up to about 2.5 s, in 50 ms steps, for queued data to be sent; wait
                // releases this monitor, so writeData and getRetData can still run meanwhile.
                if (hasPendingData() && span < 2500) {
                    wait(50L);
                } else {
                    log("", St_PrinterRecorder.unscramble("") + i + TelrinixTool.unscramble("") + span + St_PrinterRecorder.unscramble("") + hasPendingData());
                    break;
                }
            }
            this.running = false;
            clearQueue();
            // Wakes any getRetData or appendToBuffer call that is waiting, so the loop can see
            // running is false.
            notifyAll();
            if (this.queueLock.isLocked()) {
                this.queueLock.notifyAll();
            }
        } catch (Exception e) {
            Log.e(EMPTY_STRING, TelrinixTool.unscramble("") + e.toString());
        }
        try {
            wait(100L);
        } catch (Exception e2) {
            Log.e(EMPTY_STRING, St_PrinterRecorder.unscramble("") + e2.toString());
        }
        try {
            // join waits on this same thread object and releases its monitor, so run can finish
            // even though this method is synchronized.
            join();
        } catch (Exception e3) {
            Log.e(EMPTY_STRING, TelrinixTool.unscramble("") + e3.toString());
        }
        this.connected = false;
        this.idleTicks = 0;
        Log.d(EMPTY_STRING, St_PrinterRecorder.unscramble("") + this.noListener);
    }

    /**
     * Appends to the tail with no waiting flags, and unlike the single-block form it queues even
     * when the thread is not running.
     */
    public void appendData(ArrayList<byte[]> data) {
        this.queueLock.lock();
        int len = data.size();
        for (int i = 0; i < len; i++) {
            this.pendingQueue.add(data.get(i));
            this.pendingFlags.add(false);
        }
        this.hasPending = true;
        PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + data.size());
        this.queueLock.unlock();
    }

    /**
     * Ignored unless the thread is running.
     */
    public void appendData(byte[] data, boolean waitData) {
        this.queueLock.lock();
        if (this.running) {
            // A waiting block goes to the front and sets urgent; for example, adding W to [A, B]
            // gives [W, A, B], so several waiting blocks are sent in reverse order.
            if (waitData) {
                this.pendingQueue.add(0, data);
                this.pendingFlags.add(0, waitData);
                this.urgent = true;
            } else {
                this.pendingQueue.add(data);
                this.pendingFlags.add(waitData);
            }
            this.hasPending = true;
            PPXLogUtil.logd(TelrinixTool.unscramble("") + data.length + St_PrinterRecorder.unscramble("") + hexDump(data, data.length) + TelrinixTool.unscramble("") + waitData);
        }
        this.queueLock.unlock();
    }

    /**
     * Returns a copy of the collected reply bytes and empties retBuffer, or null if nothing
     * arrives within waitTime ms; a waitTime of 0 makes Object.wait block until notified.
     */
    public synchronized byte[] getRetData(int waitTime) {
        byte[] data = null;
        try {
            if (this.hasRetData) {
                PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + this.hasRetData + TelrinixTool.unscramble("") + waitTime + St_PrinterRecorder.unscramble("") + this.retLength);
                data = new byte[this.retLength];
                System.arraycopy(this.retBuffer, 0, data, 0, this.retLength);
                this.retLength = 0;
                this.hasRetData = false;
            } else {
                PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + this.waitingFlag + TelrinixTool.unscramble("") + waitTime);
                wait(waitTime);
                if (this.hasRetData) {
                    PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + this.retLength);
                    data = new byte[this.retLength];
                    System.arraycopy(this.retBuffer, 0, data, 0, this.retLength);
                    this.retLength = 0;
                    this.hasRetData = false;
                    try {
                        // Wakes an appendToBuffer call that may be waiting for space.
                        notify();
                    } catch (Exception e) {
                        Log.e(EMPTY_STRING, TelrinixTool.unscramble("") + e.toString());
                    }
                }
            }
        } catch (InterruptedException e2) {
            Log.e(EMPTY_STRING, timeStamp() + TelrinixTool.unscramble("") + e2.toString());
        }
        // Cleared on every return, so replies go back to the listener after one fetch.
        this.waitingFlag = false;
        PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + (data == null ? TelrinixTool.unscramble("") : String.valueOf(data.length)));
        return data;
    }

    /**
     * addAll appends to the tail, so the order is the same as appendData with a list.
     */
    public void preappendData(ArrayList<byte[]> data) {
        this.queueLock.lock();
        this.pendingQueue.addAll(data);
        for (int i = 0; i < data.size(); i++) {
            this.pendingFlags.add(false);
        }
        this.hasPending = true;
        this.queueLock.unlock();
    }

    /**
     * Sends a status query unless one is already outstanding, then reads its reply for up to
     * readTimeout ms; it returns true once a reply arrives, which for code 16 must be at least 14
     * bytes.
     */
    public boolean readStatus(byte[] cmd, int status) {
        boolean rec = false;
        // Nothing is sent or read while a caller waits for a reply, so status traffic cannot
        // consume that reply.
        if (!this.waitingFlag) {
            if (this.pendingStatusCmd == -1) {
                writeData(cmd);
                this.pendingStatusCmd = status;
            }
            // Reads using the outstanding code, which may differ from status if an earlier query
            // is still unanswered.
            int len = readResponse(readTimeout, this.pendingStatusCmd);
            if (len >= 1) {
                this.pendingStatusCmd = -1;
                if (status != 16 || len >= 14) {
                    rec = true;
                }
            } else if (this.cycleCount % this.statusInterval == 0) {
                this.pendingStatusCmd = -1;
                log("", St_PrinterRecorder.unscramble("") + this.cycleCount);
            }
        }
        if (!rec) {
            // On the first cycle with no reply, the listener gets ackByte, which also sets busy
            // through dispatchRecv.
            if (this.busy && this.connected) {
                if (this.cycleCount == 1) {
                    log("", TelrinixTool.unscramble(""));
                    dispatchRecv(this.ackByte, 1);
                }
            } else if (!this.connected) {
                // Before connection, each failed probe forgets its query so the next probe sends
                // its own.
                this.pendingStatusCmd = -1;
            }
        }
        return rec;
    }

    @Override
    public void run() {
        // Each pass may poll status when polling is due, then either waits out a busy device or
        // sends queued data.
        super.run();
        log("", TelrinixTool.unscramble("") + this.noListener);
        while (this.running) {
            // On Bluetooth with an empty queue, polling stops after maxWaitCycles idle passes; the
            // counter is only incremented when the earlier conditions fail.
            if (this.telrinixFlagSet && (this.comDevice.type() != ComDevice.BlueTooth || this.hasPending || this.idleTicks++ < this.maxWaitCycles)) {
                // Polling is skipped while connected if an urgent block is queued without an
                // attached device, a reply is awaited, noListener is set, or the device is idle
                // with budget and bytes left and the queue state is unchanged.
                if (this.connected && ((this.urgent && !this.hasDevice) || this.waitingFlag || this.noListener || (!this.busy && this.retryLeft > 0 && this.sentBytes < this.maxBytes && !(this.hasPending ^ this.lastPending)))) {
                    if (this.waitingFlag && this.waitCounter++ > 150) {
                        this.waitingFlag = false;
                        this.waitCounter = 0;
                        log("", TelrinixTool.unscramble(""));
                    }
                } else {
                    boolean pending = this.hasPending;
                    if (this.lastPending ^ pending) {
                        this.lastPending = pending;
                    }
                    // busy stays true until dispatchRecv sees a clear status or setFlagStatus or
                    // setFlagMemoryOut clears it, so polling repeats until then.
                    this.busy = true;
                    if (!this.hasDevice) {
                        if (!this.connected) {
                            // Before the first probe, drains any stale reply for up to 200 ms,
                            // then tries code 16, then code 10, and otherwise falls back to the
                            // three-step query.
                            getRetData(200);
                            if (readStatus(this.statusCmd16, 16)) {
                                this.statusMode = 0;
                            } else if (readStatus(this.statusCmd10, 10)) {
                                this.statusMode = 1;
                            } else {
                                this.statusMode = 2;
                            }
                            this.connected = true;
                            log("", St_PrinterRecorder.unscramble("") + this.statusMode);
                        }
                        switch (this.statusMode) {
                            case 0:
                                readStatus(this.statusCmd16, 16);
                                break;
                            case 1:
                                readStatus(this.statusCmd10, 10);
                                break;
                            default:
                                // Queries 3 and 4 run only after 2 and 3 succeed, since
                                // readResponse builds the report across all three.
                                if (readStatus(this.statusCmd2, 2) && readStatus(this.statusCmd3, 3)) {
                                    readStatus(this.statusCmd4, 4);
                                    break;
                                }
                                break;
                        }
                    } else {
                        this.connected = true;
                        handleStatusQuery();
                    }
                    this.retryLeft = this.pageCount;
                    this.sentBytes = 0;
                }
            }
            // A busy device is only read from, with a 10 ms timeout, and the loop sleeps 100 ms
            // per cycle.
            if (this.busy && !this.urgent) {
                int len = readResponse(10, 6);
                try {
                    this.cycleCount++;
                    PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + this.busy + TelrinixTool.unscramble("") + this.cycleCount + St_PrinterRecorder.unscramble("") + len + TelrinixTool.unscramble("") + this.busyCount);
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                // With an attached device, every sending cycle uses up budget, so status is polled
                // at least every pageCount cycles.
                if (this.hasDevice) {
                    this.retryLeft--;
                }
                if (this.hasPending) {
                    if (this.hasDevice) {
                        sendBlocks();
                    } else {
                        sendPending();
                    }
                } else {
                    try {
                        this.retryLeft--;
                        Thread.sleep(100L);
                    } catch (Exception e2) {
                    }
                }
                if (!this.hasPending) {
                    this.idleCount++;
                    readResponse(10, 6);
                }
            }
        }
        PPXLogUtil.logd(St_PrinterRecorder.unscramble(""));
    }

    /**
     * Enables the status-polling half of run; before this call, the loop only sends and reads.
     */
    public void setTelrinixFlag() {
        log("", TelrinixTool.unscramble(""));
        this.telrinixFlagSet = true;
    }

    /**
     * Setting true pauses sending until busy is cleared.
     */
    public synchronized void setFlagMemoryOut(boolean status) {
        this.busy = status;
    }

    /**
     * Setting noListener sends every reply to retBuffer and lets run skip polling; busy is cleared
     * in either case.
     */
    public void setFlagStatus(boolean b) {
        if (!b || this.listener == null) {
            this.noListener = true;
        } else {
            this.noListener = false;
        }
        this.busy = false;
        PPXLogUtil.logd(St_PrinterRecorder.unscramble("") + b);
    }

    /**
     * Returns the total bytes written, 0 for a null buffer; on a partial write it resends the
     * remainder, making at most four writes in all, and on an exception it returns what was
     * written so far.
     */
    public synchronized int writeData(byte[] buf) {
        byte[] sub = null;
        int sum = 0;
        int retry = this.writeRetries;
        if (buf != null) {
            try {
                while (true) {
                    int len = this.comDevice.writeData(sub == null ? buf : sub);
                    // A failed or empty write sleeps 15 ms before the next attempt.
                    if (len > 0) {
                        sum += len;
                    } else {
                        log("", String.valueOf(this.writeRetries - retry) + TelrinixTool.unscramble("") + (sub == null ? buf.length : sub.length) + St_PrinterRecorder.unscramble("") + len);
                        Thread.sleep(15L);
                    }
                    // For example, a 1000-byte buffer written as 600 bytes and then 400 returns
                    // 1000 after two writes.
                    if (sum < buf.length) {
                        sub = new byte[buf.length - sum];
                        System.arraycopy(buf, sum, sub, 0, sub.length);
                        log("", String.valueOf(this.writeRetries - retry) + TelrinixTool.unscramble("") + buf.length + St_PrinterRecorder.unscramble("") + len + TelrinixTool.unscramble("") + sum + St_PrinterRecorder.unscramble("") + sub.length);
                        if (retry-- <= 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log("", TelrinixTool.unscramble("") + this.idleCount + St_PrinterRecorder.unscramble("") + this.retryLeft + TelrinixTool.unscramble("") + this.sentBytes + St_PrinterRecorder.unscramble("") + this.waitingFlag + TelrinixTool.unscramble("") + sum + St_PrinterRecorder.unscramble("") + this.hasPending);
        }
        return sum;
    }

    /**
     * Sets waitingFlag before writing, so the reply to this write goes to getRetData instead of
     * the listener.
     */
    public synchronized int writeData(byte[] buf, boolean setFlag) {
        this.waitingFlag = setFlag;
        return writeData(buf);
    }
}
