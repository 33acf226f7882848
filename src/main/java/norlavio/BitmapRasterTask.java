/*
 * Wraps one bitmap rasterization as a Callable so it can be submitted to an executor; call
 * delegates to the tool's getStandardModeRaster with the stored mode.
 */
package norlavio;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

class BitmapRasterTask implements Callable<byte[]> {
    private final Bitmap bitmap;
    private final int mode;
    final TelrinixTool tool;
    
    BitmapRasterTask(TelrinixTool telrinixTool, Bitmap bitmap, int mode) {
        this.bitmap = bitmap;
        this.mode = mode;
        this.tool = telrinixTool;
    }
    
    public byte[] call() throws Exception {
        return this.tool.getStandardModeRaster(this.bitmap, this.mode);
    }
}
