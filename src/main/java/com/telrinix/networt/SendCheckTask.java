/*
 * Sends one setting packet on the owner's UDP port and waits for a reply that confirms it. It
 * tries up to 255 reads. A reply counts only when the owner's header bytes appear in it and the
 * MAC appears at or after the header's length. It returns false if the reads run out or short
 * reads end the loop.
 */
package com.telrinix.networt;

import java.util.concurrent.Callable;

class SendCheckTask implements Callable<Boolean> {
    final IPSetting owner;
    private final byte[] request;
    private final byte[] expectedSuffix;

    SendCheckTask(IPSetting setting, byte[] data, byte[] mac) {
        this.owner = setting;
        this.request = data;
        this.expectedSuffix = mac;
    }

    @Override
    public Boolean call() throws Exception {
        boolean result = false;
        this.owner.udpPort.writeData(this.request);
        this.owner.logInfo(FutureThreadPool.decrypt("") + this.request.length);
        this.owner.logBytes(this.request);
        byte[] reply = new byte[64];
        int retry = 255;
        int errorCount = 0;
        while (retry-- > 0) {
            // Reads under 17 bytes are failures. Because the check is on errorCount before it is
            // incremented, the fourth such read ends the loop.
            if (this.owner.udpPort.readData(reply, reply.length, 1) < 17) {
                if (errorCount++ > 2) {
                    break;
                }
            } else if (this.owner.containsAt(reply, 0, this.owner.headerBytes)) {
                if (this.owner.containsAt(reply, this.owner.headerBytes.length, this.expectedSuffix)) {
                    result = true;
                    this.owner.logInfo(FutureThreadPool.decrypt(""));
                    return result;
                }
            }
        }
        return result;
    }
}
