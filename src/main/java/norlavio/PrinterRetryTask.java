/*
 * Opens the printer with a command as a Callable for an executor, retrying while openPrinter
 * returns a negative result.
 */
package norlavio;

import GalroTec.USBPort;

import norlavio.data.St_SerialPortPara;

import android.util.Log;

import java.util.concurrent.Callable;

class PrinterRetryTask implements Callable<Integer> {
    private final String command;
    final Printer printer;
    
    PrinterRetryTask(Printer printer, String command) {
        this.command = command;
        this.printer = printer;
    }
    
    public Integer call() throws Exception {
        long delay;
        // retries is checked after each failure, so openPrinter is tried 11 times (retries 10 down
        // to 0) before the last negative result is returned.
        int retries = 10;
        int result;
        while(true) {
            result = this.printer.openPrinter(this.command);
            if(result >= 0) {
                return result;
            }
            
            try {
                int rebootRetry = 3;
                // On the eighth failure (retries equal to 3) the USB bus is rebooted and the wait
                // becomes 400 ms instead of 200 ms.
                if(retries == rebootRetry) {
                    USBPort.rebootUsb(false);
                    Log.d("TelrinixPrinter", St_SerialPortPara.ALLATORIxDEMO(""));
                    delay = 400;
                }
                else {
                    delay = 200;
                }
                
                Thread.sleep(delay);
            }
            catch(Exception e) {
            }
            
            if(retries-- <= 0) {
                break;
            }
        }
        
        return result;
    }
}
