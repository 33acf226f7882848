package norlavio;

import java.util.concurrent.Callable;

class ScaleReadByteTask implements Callable<Integer> {
    final TelrinixScale scale;
    
    ScaleReadByteTask(TelrinixScale telrinixScale) {
        this.scale = telrinixScale;
    }
    
    public Integer call() throws Exception {
        byte[] buffer = new byte[16];
        int result = TelrinixScale.access$1900(this.scale, 11, buffer);
        if(result == 2) {
            result = ((int)buffer[0]);
        }
        
        return Integer.valueOf(result);
    }
}
