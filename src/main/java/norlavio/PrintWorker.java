/*
 * Runs a background thread that drains a queue of tagged byte buffers into the printer and polls
 * its status. Producers call enqueue and then requestFlush. The run loop sleeps 300 ms per cycle,
 * polls every cycle while a flush is pending and every fourth cycle while idle, and calls
 * writeLoop when the last poll read 0. writeLoop pulls entries through dequeue, which runs feed
 * and contrast entries itself and hands back data to write in chunks. The ReentrantLock guards
 * only the queue, while writeLoop and the status methods share the object monitor.
 */
package norlavio;

import norlavio.data.St_FingerPrint;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

class PrintWorker extends Thread {
    /**
     * Separate from the object monitor, so enqueue does not wait while writeLoop prints.
     */
    ReentrantLock lock = new ReentrantLock();
    boolean running = false;
    /**
     * Set by requestFlush and cleared in dequeue when it takes the last entry; run prints only
     * while it is set.
     */
    boolean flushing = false;
    public int mode = 1;
    /**
     * True only when the last successful poll read 0; a failed poll leaves it as it was.
     */
    boolean online = true;
    int pendingStatus = -1;
    int reportedStatus = -1;
    /**
     * Queue size after the last removal, -1 before any; writeLoop keeps going while it is positive
     * even when dequeue returns null for a feed or contrast entry.
     */
    private volatile int queuedCount = -1;
    ArrayList<byte[]> queue = new ArrayList<byte[]>();
    final Printer printer;

    PrintWorker(Printer printer) {
        this.printer = printer;
    }


    /**
     * Holds the monitor for the whole pass, so callers of isOnline, pollStatus and requestFlush
     * wait until the queue is drained or the worker stops. Always returns -1.
     */
    private synchronized int writeLoop(int idleCount) {
        int ret = -1;
        byte[] cutCmd = new byte[]{0x1D, 0x56, 0x42, 0x00};
        while (running) {
            byte[] pData = dequeue();
            if (pData == null && queuedCount <= 0) return -1;
            if (pData != null) {
                byte[] head = new byte[]{0x1d, 0x76, 0x30,
                        0x00,
                        0x00, 0x00,
                        0x00, 0x00};
                // Bytes per dot row, rounded up: 384 dots and 24-row bands give bandLen 48 * 24 =
                // 1152.
                int widthBytes = (printer.dotWidth + 7) / 8;
                byte bTHeight = printer.bandHeight;
                int headLen = head.length;
                int bandLen = widthBytes * bTHeight;
                int count = 0;
                while (count < pData.length && running) {
                    int cnt = bandLen;
                    // A chunk led by the raster header is sent whole, sized from its little-endian
                    // width bytes at offsets 4-5 and row count at 6-7: w 48 and h 24 give 8 + 1152
                    // = 1160 bytes.
                    if (pData[count] == 0x1D && pData[1 + count] == 0x76 && pData[2 + count] == 0x30) {
                        int w = (pData[4 + count] & 0xFF) + (pData[5 + count] & 0xFF) * 256;
                        int h = (pData[6 + count] & 0xFF) + (pData[7 + count] & 0xFF) * 256;
                        cnt = headLen + w * h;
                    } else {
                        // Headerless data goes out in band-sized pieces in page mode, and all at
                        // once otherwise.
                        if (this.printer.pageMode) {
                            cnt = pData.length - count;
                            if (cnt > bandLen) cnt = bandLen;
                        } else {
                            cnt = pData.length - count;
                        }
                    }
                    byte[] buf = new byte[cnt];
                    System.arraycopy(pData, count, buf, 0, cnt);
                    ret = printer.Write(buf);
                    this.printer.logMessage(St_FingerPrint.ALLATORIxDEMO("") + cnt + St_FingerPrint.ALLATORIxDEMO("") + ret);
                    count += cnt;
                }
                // In page mode a 100-row blank bitmap is written in print mode 1, and the mode is
                // set back to 0 before the cut.
                if (this.printer.autoCut && running) {
                    if (this.printer.pageMode) {
                        switchPrintMode(1);
                        byte[] blQ = printer.blankBitmap(printer.dotWidth, 100);
                        printer.Write(blQ);
                        switchPrintMode(0);
                        printer.Write(cutCmd);
                    } else {
                        printer.Write(cutCmd);
                    }
                }
            }
            try {
                if (running) Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Codes 0 to 8 match Printer's Status_ constants; any other code gets the default text.
     */
    private String statusMessage(int status) {
        switch (status) {
            case 0x00:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x01:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x02:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x03:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x04:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x05:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x06:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x07:
                return St_FingerPrint.ALLATORIxDEMO("");
            case 0x08:
                return St_FingerPrint.ALLATORIxDEMO("");
            default:
                return St_FingerPrint.ALLATORIxDEMO("");
        }
    }

    private void switchPrintMode(int mode) {
        if (printer.printMode != mode) {
            printer.printMode = mode;
            printer.SetPrintMode(printer.printMode);
        }
    }

    /**
     * A second call before the next poll returns -1. It is not synchronized, so it answers even
     * while writeLoop runs.
     */
    public int consumePendingStatus() {
        int tmp = pendingStatus;
        pendingStatus = -1;
        return tmp;
    }

    /**
     * The interrupt wakes any sleep. The calling thread then waits for run to return and swallows
     * exceptions, so this must not be called from the worker thread itself.
     */
    public void stopWorker() {
        Log.d("", St_FingerPrint.ALLATORIxDEMO(""));
        this.running = false;
        this.interrupt();
        try {
            Thread.sleep(100);
            join();
        } catch (Exception e) {
        }
    }

    /**
     * run marks 1, Printer's Status_Busy, before each print pass, so the next poll that reads 0
     * differs from reportedStatus and is logged.
     */
    public void markStatus(int status) {
        pendingStatus = status;
        reportedStatus = status;
    }

    /**
     * Stores the tag and then count bytes from iOffset in a new array, so count 3 makes 4 bytes.
     * Null or too-short buffers are dropped without notice.
     */
    public void enqueue(byte[] buffer, int iOffset, int count, int dataType) {
        lock.lock();
        if (buffer != null && buffer.length >= count + iOffset) {
            byte[] wData = new byte[count + 1];
            wData[0] = (byte) dataType;
            System.arraycopy(buffer, iOffset, wData, 1, count);
            queue.add(wData);
            this.printer.logBytes(St_FingerPrint.ALLATORIxDEMO(""), buffer, count);
        }
        lock.unlock();
    }

    public synchronized boolean isOnline() {
        return online;
    }

    /**
     * The lock is released before acting on the tag, so native calls do not block enqueue. Tags 0
     * and 1 return the payload minus its tag. Tags 2 and 3 call Feed or SetContrast and return
     * null, as do unknown tags and an empty queue.
     */
    public synchronized byte[] dequeue() {
        byte[] data = null;
        lock.lock();
        if (queue.size() > 0) {
            byte[] tmp = queue.get(0);
            queue.remove(0);
            queuedCount = queue.size();
            if (queuedCount <= 0) {
                flushing = false;
            }
            lock.unlock();
            switch (tmp[0]) {
                case 0:
                    if (this.printer.pageMode) {
                        if (tmp.length > 2 && tmp[1] == 0X1D && tmp[2] == 0x56) {
                            //切纸前强行走纸  针对于切纸类型
                            printer.Feed(5);
                        }
                        // Tag 0 data in page mode is always sent in print mode 0.
                        switchPrintMode(0);
                    }
                    data = new byte[tmp.length - 1];
                    System.arraycopy(tmp, 1, data, 0, data.length);
                    break;
                case 1:
                    // In page mode, tag 1 data is sent in print mode 1; outside page mode the mode
                    // is left as it is.
                    if (this.printer.pageMode) {
                        switchPrintMode(1);
                    }
                    data = new byte[tmp.length - 1];
                    System.arraycopy(tmp, 1, data, 0, data.length);
                    break;
                case 2:
                    if (tmp.length > 1) {
                        // Unsigned line count, multiplied by 10 in page mode: byte 0xC8 gives 200
                        // lines, or 2000 in page mode.
                        int line_cnt = printer.toUnsigned(tmp[1]);
                        if (printer.pageMode) {
                            line_cnt *= 10;
                        }
                        printer.Feed(line_cnt);

                    }
                    break;
                case 3:
                    if (tmp.length > 1) {
                        int contrast_value = printer.toUnsigned(tmp[1]);
                        if (printer.pageMode) {
                            switchPrintMode(0);
                        }
                        printer.SetContrast(contrast_value);
                    }
                    break;
                default:

                    break;
            }
        } else {
            lock.unlock();
        }
        if (data != null) {
            printer.logBytes(St_FingerPrint.ALLATORIxDEMO(""), data, data.length);
        }
        return data;
    }

    public synchronized int requestFlush() {
        if (this.flushing) return 1;
        this.flushing = true;
        return 0;
    }

    public synchronized boolean pollStatus() {
        try {
            int status = printer.GetStatus();
            pendingStatus = status;
            if (reportedStatus != status) {
                reportedStatus = status;
                printer.logMessage(St_FingerPrint.ALLATORIxDEMO("") + statusMessage(status));
            }
            online = pendingStatus == 0;
        } catch (Exception e) {
            Log.e("", St_FingerPrint.ALLATORIxDEMO("") + e.toString());
        }
        return this.online;
    }


    @Override
    public void run() {
        super.run();
        pollStatus();
        int statusFetchCycle = 0;
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!running) break;
            // While flushing, every 300 ms cycle polls. While idle, the post-increment skips
            // counts 0, 1 and 2, so the fourth cycle polls, about every 1.2 s.
            if (flushing) {
                //正在打印
                statusFetchCycle = 0;
                pollStatus();
            } else {
                //空闲时间只去检测状态
                if (statusFetchCycle++ > 2) {
                    statusFetchCycle = 0;
                    pollStatus();
                }
            }
            // A non-zero status keeps the flush pending until a later poll reads 0.
            if (online && flushing) {
                //执行打印
                markStatus(1);
                writeLoop(mode);
                // Makes the second idle cycle after a print pass poll, instead of the fourth.
                statusFetchCycle = 2;
            }
        }
        Log.d("", St_FingerPrint.ALLATORIxDEMO(""));
    }

    @Override
    public synchronized void start() {
        // Starting a thread twice throws IllegalThreadStateException; it is swallowed here, and
        // the first thread keeps running.
        running = true;
        try {
            super.start();
        } catch (Exception e) {
        }
    }
}
