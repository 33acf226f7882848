package norlavio;

import java.util.concurrent.Callable;

class ScaleDescribeTask implements Callable<String> {
    final TelrinixScale scale;
    
    ScaleDescribeTask(TelrinixScale telrinixScale) {
        this.scale = telrinixScale;
    }
    
    public String call() throws Exception {
        return this.scale.describe();
    }
}
