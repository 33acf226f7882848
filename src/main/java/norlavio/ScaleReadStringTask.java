package norlavio;

import norlavio.data.St_PrinterRecorder;

import java.util.concurrent.Callable;

import util.FutureThreadPool;

class ScaleReadStringTask implements Callable<String> {
    final TelrinixScale scale;
    
    ScaleReadStringTask(TelrinixScale telrinixScale) {
        super();
        this.scale = telrinixScale;
    }
    
    public String call() throws Exception {
        String result;
        byte[] buffer = new byte[1024];
        TelrinixScale.access$2400(this.scale, buffer, buffer.length, 30, false);
        int attempts = 3;
        if(this.scale.protocolType == 0) {
            result = null;
            byte[] request = new byte[7];
            request[0] = -85;
            request[5] = -111;
            request[6] = 27;
            while(true) {
                byte[] response = TelrinixScale.access$3400(this.scale, this.scale.frameTarget, request, 13, 400);
                if(response != null) {
                    int length = response[11];
                    byte[] payload = new byte[length];
                    int index = 0;
                    while(index < length) {
                        payload[index] = response[index + 13];
                        ++index;
                    }
                    
                    try {
                        result = new String(payload, FutureThreadPool.ALLATORIxDEMO(""));
                        TelrinixScale.access$3000("", St_PrinterRecorder.ALLATORIxDEMO("") + TelrinixScale.bytesToHexString(response, response.length) + FutureThreadPool.ALLATORIxDEMO("") + result);
                    }
                    catch(Exception e) {
                        TelrinixScale.access$3000("", St_PrinterRecorder.ALLATORIxDEMO("") + e.toString());
                    }
                }
                
                if(result != null) {
                    break;
                }
                
                int remaining = attempts - 1;
                if(attempts <= 0) {
                    break;
                }
                
                attempts = remaining;
            }
        }
        else {
            this.scale.wakeup();
            result = null;
            while(true) {
                byte[] response = TelrinixScale.access$3400(this.scale, this.scale.packetTarget, new byte[0], 10, 400);
                if(response != null) {
                    byte[] packet = new byte[10];
                    System.arraycopy(response, 0, packet, 0, packet.length);
                    if(TelrinixScale.access$1600(this.scale, packet, packet.length - 1) == packet[packet.length - 1]) {
                        byte[] valueBytes = new byte[4];
                        System.arraycopy(packet, 5, valueBytes, 0, valueBytes.length);
                        result = String.valueOf(this.scale.bytesToInt(valueBytes, 0));
                        TelrinixScale.access$3000("", FutureThreadPool.ALLATORIxDEMO("") + TelrinixScale.bytesToHexString(response, response.length) + St_PrinterRecorder.ALLATORIxDEMO("") + result);
                    }
                    else {
                        TelrinixScale.access$3000("", FutureThreadPool.ALLATORIxDEMO("") + TelrinixScale.bytesToHexString(response, response.length));
                    }
                }
                
                if(result != null) {
                    break;
                }
                
                int remaining = attempts - 1;
                if(attempts <= 0) {
                    break;
                }
                
                attempts = remaining;
            }
        }
        
        return result;
    }
}
