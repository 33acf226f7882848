/*
 * Background poller for a magnetic card reader owned by telrinixMagcardApi: run repeatedly asks
 * the owner to start a read, polls readData, and on success packs the three fields into one byte
 * buffer. The caller collects that buffer through takeData, which hands it over and clears it, so
 * each read is delivered at most once. The loop continues while running is true; start sets it and
 * stopReading clears it. packedData is shared between the reader thread and callers under both the
 * object monitor and lock.
 */
package norlavio;

import java.util.concurrent.locks.ReentrantLock;

class CardReadThread extends Thread {
    /**
     * Passed to owner.readData on each poll; packData then reads its three entries, and a null
     * entry contributes no bytes.
     */
    private String[] fieldValues=new String[3];
    /**
     * Volatile so the reader loop sees a stopReading made on another thread.
     */
    public volatile boolean running;
    private byte[] packedData;
    ReentrantLock lock;
    final telrinixMagcardApi owner;
    
    CardReadThread(telrinixMagcardApi telrinixMagcardApi) {
        this.lock=new ReentrantLock();
        this.packedData = null;
        this.owner = telrinixMagcardApi;
    }
    
    // Joins the three read fields into one buffer, separated by ';'
    private synchronized void packData() {
        try {
            this.lock.lock();
            int totalLength = 0;
            byte[] thirdBytes = null;
            byte[] secondBytes = null;
            byte[] firstBytes = this.fieldValues[0] != null ? this.fieldValues[0].getBytes() : null;
            if(firstBytes != null) {
                totalLength = firstBytes.length;
            }
            
            if(this.fieldValues[1] != null) {
                secondBytes = this.fieldValues[1].getBytes();
                totalLength += secondBytes.length;
            }
            
            if(this.fieldValues[2] != null) {
                thirdBytes = this.fieldValues[2].getBytes();
                totalLength += thirdBytes.length;
            }
            
            // Two extra bytes hold the separators, so fields AB, null and C give 3 + 2 = 5 bytes
            // laid out as AB;;C; both separators are written even when fields are null.
            this.packedData = new byte[totalLength + 2];
            int offset = 0;
            if(firstBytes != null) {
                System.arraycopy(firstBytes, 0, this.packedData, 0, firstBytes.length);
                offset = firstBytes.length;
            }
            
            this.packedData[offset] = 59;
            ++offset;
            if(secondBytes != null) {
                System.arraycopy(secondBytes, 0, this.packedData, offset, secondBytes.length);
                offset += secondBytes.length;
            }
            
            this.packedData[offset] = 59;
            ++offset;
            if(thirdBytes != null) {
                System.arraycopy(thirdBytes, 0, this.packedData, offset, thirdBytes.length);
                offset += thirdBytes.length;
            }
            
            this.lock.unlock();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Returns a copy of the latest packed read and clears it, so a second call before another
     * successful read returns null.
     */
    public synchronized byte[] takeData() {
        byte[] copy;
        this.lock.lock();
        byte[] data = this.packedData;
        if(data == null) {
            copy = null;
        } else {
            copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            this.packedData = null;
        }
        
        this.lock.unlock();
        return copy;
    }
    
    /**
     * Clears running, then either interrupts the thread to cut short its sleeps (when the owner's
     * interruptReader is set) or joins it, blocking until run has exited.
     */
    public synchronized void stopReading() {
        this.running = false;
        try {
            if(this.owner.interruptReader) {
                this.interrupt();
            } else {
                this.join();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void run() {
        while(this.running) {
            if(this.owner.startRead() == 0) {
                // Up to ten readData polls per started read, 400 ms apart; attempts-- is checked
                // before each poll, so the values 10 through 1 allow a poll and 0 stops.
                int attempts = 10;
                while(this.running) {
                    if(attempts-- <= 0) break;
                    if(this.owner.readData(this.fieldValues) > 0) {
                        this.packData();
                        break;
                    }
                    if(this.running) {
                        try {
                            Thread.sleep(400);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // Short pause before asking startRead again, whether the read succeeded, ran out of
            // polls or failed to start.
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * running must be true before the thread starts, or run would see false and exit at once.
     */
    public synchronized void start() {
        this.running = true;
        super.start();
    }
}
