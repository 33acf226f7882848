package norlavio;

import java.util.concurrent.Callable;

class ScaleByteCommandTask implements Callable<Integer> {
    final TelrinixScale scale;
    private final int value;
    
    ScaleByteCommandTask(TelrinixScale telrinixScale, int value) {
        super();
        this.value = value;
        this.scale = telrinixScale;
    }
    
    public Integer call() throws Exception {
        int size = 1;
        byte[] data = new byte[size];
        data[0] = (byte)this.value;
        return Integer.valueOf(TelrinixScale.access$2100(this.scale, 17, data, null, 500));
    }
}
