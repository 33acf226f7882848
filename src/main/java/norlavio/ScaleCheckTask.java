package norlavio;

import norlavio.data.St_FingerPrint;

import java.util.concurrent.Callable;

class ScaleCheckTask implements Callable<Integer> {
    final TelrinixScale scale;
    
    ScaleCheckTask(TelrinixScale telrinixScale) {
        super();
        this.scale = telrinixScale;
    }
    
    public Integer call() throws Exception {
        int result = -1;
        try {
            this.scale.applySetting(TelrinixScale.defaultSetting);
            int attempts = 3;
            result = -1;
            do {
                this.scale.GetWeight();
                result = this.scale.lastWeight != null ? 0 : -1;
            }
            while(result != 0 && --attempts > 0);
        }
        catch(Exception e) {
            TelrinixScale.access$3000("TelrinixCheckScaleSdk", St_FingerPrint.ALLATORIxDEMO("") + e.toString());
        }
        
        return Integer.valueOf(result);
    }
}
