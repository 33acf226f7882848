package norlavio;

import java.util.concurrent.Callable;

class ScaleCommandTask implements Callable<Integer> {
    final TelrinixScale scale;

    ScaleCommandTask(TelrinixScale telrinixScale) {
        this.scale = telrinixScale;
    }

    public Integer call() throws Exception {
        return Integer.valueOf(TelrinixScale.access$2000(this.scale, 10, null, 500));
    }
}
