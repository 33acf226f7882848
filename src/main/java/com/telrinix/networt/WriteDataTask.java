/*
 * Writes the buffer to the owner's current EthernetPort, logs the result and closes the port, so
 * each sendTcpData connection carries one write.
 */
package com.telrinix.networt;

class WriteDataTask implements Runnable {
    final IPSetting owner;
    private final byte[] data;

    WriteDataTask(IPSetting setting, byte[] data) {
        this.owner = setting;
        this.data = data;
    }

    @Override
    public void run() {
        int result = this.owner.ethernetPort.writeData(this.data);
        this.owner.logInfo(FutureThreadPool.decrypt("") + result);
        this.owner.ethernetPort.close();
    }
}
