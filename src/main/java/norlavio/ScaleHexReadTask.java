package norlavio;

import norlavio.data.St_PrinterRecorder;
import norlavio.data.St_SerialPortPara;

import java.util.concurrent.Callable;

class ScaleHexReadTask implements Callable<String> {
    final TelrinixScale scale;
    
    ScaleHexReadTask(TelrinixScale telrinixScale) {
        this.scale = telrinixScale;
    }
    
    public String call() throws Exception {
        String result;
        byte[] buffer = new byte[16];
        if(TelrinixScale.access$1900(this.scale, 7, buffer) == 2) {
            String hex = TelrinixScale.bytesToHexString(buffer, 2).replace(" ", "");
            result = hex.substring(0, 1) + St_PrinterRecorder.ALLATORIxDEMO("") + hex.substring(1);
            TelrinixScale.access$3000("TelrinixCheckScaleSdk", St_SerialPortPara.ALLATORIxDEMO("") + hex + " " + result);
        }
        else {
            result = null;
        }
        
        return result;
    }
}
