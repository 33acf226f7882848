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
        Boolean result = false;
        this.owner.udpPort.writeData(this.request);
        this.owner.logInfo(FutureThreadPool.decrypt("") + this.request.length);
        this.owner.logBytes(this.request);
        byte[] hostName = new byte[64];
        int retry = 255;
        int errorCount = 0;
        while (true) {
            int retry2 = retry - 1;
            if (retry <= 0) {
                return result;
            }
            if (this.owner.udpPort.readData(hostName, hostName.length, 1) < 17) {
                int errorCount2 = errorCount + 1;
                if (errorCount > 2) {
                    break;
                }
                errorCount = errorCount2;
            } else if (this.owner.containsAt(hostName, 0, this.owner.headerBytes)) {
                if (this.owner.containsAt(hostName, this.owner.headerBytes.length, this.expectedSuffix)) {
                    result = true;
                    this.owner.logInfo(FutureThreadPool.decrypt(""));
                    return result;
                }
            }
            retry = retry2;
        }
        return result;
    }
}
