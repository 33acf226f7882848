/*
 * Builds Android bitmaps from asset files, file paths, text drawn onto a white canvas, and ZXing
 * 2D barcodes. The barcode path maps one of the int type constants to a ZXing format, encodes the
 * string with a UTF-8 hint into a bit matrix, and converts that matrix to a black-on-white ARGB
 * bitmap. The loaders and the encoder return null on failure instead of throwing.
 */
package pos.com.demo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class BitmapUtil {

	/**
	 * Type codes accepted by create2DBarcode; any other value makes it return null.
	 */
	public static final int QRCODE = 10;
	public static final int AZTEC = 11;
	public static final int DATA_MATRIX = 12;
	public static final int MAXICODE = 13;
	public static final int PDF_417 = 14;
	/**
	 * 从assets读取图片
	 */
	public static Bitmap getBitmapByName(Context context,String filename){

		InputStream mInputstream  = null;
		Bitmap bmps = null;

		try {
			// When StringUtil.isEmpty accepts the name, null is returned and no asset is opened.
			if (StringUtil.isEmpty(filename)) {
				return bmps;
			}
			mInputstream  = context.getAssets().open(filename);
			bmps=BitmapFactory.decodeStream(mInputstream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing happens in finally so the stream is released whether decoding succeeded or
			// not; errors from close are ignored.
			if (mInputstream != null) {
				try {
					mInputstream.close();
				} catch (IOException e) {
				}
			}
		}
		return bmps;
	}


	/**
	 * 文字转换为图片
	 * @param size
	 *            尺寸资源ID，为0时使用默认大小
	 */
	public static Bitmap fromText(Context context, String text, int width,
			int height, int size) {
		TextPaint paint = new TextPaint();
		int alpha = 255;
		int red = 0;
		int green = 0;
		int blue = 0;
		paint.setARGB(alpha, red, green, blue);
		// A nonzero size is a dimension resource ID resolved to pixels; otherwise the text size is
		// the smaller of 14 and the bitmap height, so height 10 gives size 10 and height 40 gives
		// 14.
		if (size != 0) {
			paint.setTextSize(context.getResources().getDimensionPixelSize(size));
		} else {
			float defaultSize = 14f;
			paint.setTextSize(height > defaultSize ? defaultSize : height);
		}
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// StaticLayout wraps lines to the bitmap width and centres each one horizontally, drawing
		// from the top; lines past the height are clipped.
		new StaticLayout(text, paint, bitmap.getWidth(),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false).draw(canvas);
		return bitmap;
	}


	public static Bitmap getBmpByPath(String strPath)
	{
		Bitmap bitmap = null;
		// try-with-resources closes the stream; any failure, such as a missing file, leaves the
		// result null.
		try (FileInputStream fis = new FileInputStream(strPath))
		{
			bitmap = BitmapFactory.decodeStream(fis);
		}
		catch(Exception e)
		{
		}
		return bitmap;
	}

	private static Bitmap create2DBarcode(int iType,String strCode,int iWidth,int iHeight){


		BarcodeFormat barFmt = BarcodeFormat.QR_CODE;
		boolean bFlagFmt = true;
		Bitmap bmp = null;
		// An unknown type code clears bFlagFmt, so no encoding is attempted and null is returned.
		switch( iType){
			case QRCODE://二维码
				barFmt = BarcodeFormat.QR_CODE;
				break;
			case AZTEC:
				barFmt = BarcodeFormat.AZTEC;
				break;
			case DATA_MATRIX://data matrix
				barFmt = BarcodeFormat.DATA_MATRIX;
				break;
			case MAXICODE:
				barFmt = BarcodeFormat.MAXICODE;
				break;
			case PDF_417:
				barFmt = BarcodeFormat.PDF_417;
				break;
			default:
				bFlagFmt = false;
				break;
		}

		if( bFlagFmt){


			try	{

				// A null strCode throws here and is caught below, which gives null.
				String strUtf = new String(strCode.getBytes(), "UTF-8");

				Hashtable<EncodeHintType, String> hintsHashtable = new Hashtable<EncodeHintType, String>(2);
				// The CHARACTER_SET hint makes ZXing encode the content as UTF-8 rather than its
				// default charset.
				hintsHashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");

				MultiFormatWriter wf =  new MultiFormatWriter();
				BitMatrix bm = wf.encode(strUtf, barFmt, iWidth, iHeight, hintsHashtable);
				bmp  =matrixToBmp( bm);

			}
			catch( Exception e){
				e.printStackTrace();
			}
		}

		return bmp;
	}

	private static Bitmap matrixToBmp(BitMatrix matrix)
	{
		final int BLACK = 0xff000000;
		final int WHITE = 0xffffffff;

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				boolean value = matrix.get(x, y);
				// Pixels are stored row by row, so in a matrix 100 wide, module (3, 2) lands at
				// index 2*100+3 = 203; set modules become opaque black and the rest opaque white.
				pixels[y * width + x] = value ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}


	/**
	 * 生成二维码
	 * @param strCode 二维码内容
	 * @param iWidth 图片宽度
	 * @param iHeight 图片高度
	 * @return bitmap
	 * */
	public static Bitmap createQRCode( String strCode,int iWidth,int iHeight){
		return create2DBarcode(QRCODE,strCode,iWidth,iHeight);
	}

	/**
	 * Crops 15 pixels from each edge by drawing the source shifted 15 up and 15 left into a bitmap
	 * 30 pixels narrower and shorter; a source of 30 pixels or less in either dimension makes
	 * createBitmap throw.
	 */
	private static Bitmap changeBmp( Bitmap bmp ){
		int iDiff = 15;/*减小值*/
		int iPos = -1*iDiff;
		Bitmap bmpRet = Bitmap.createBitmap( bmp.getWidth() - iDiff*2, bmp.getHeight() - iDiff*2,Bitmap.Config.ARGB_8888);

		Canvas cas = new Canvas( bmpRet );
		cas.drawColor( Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		cas.drawBitmap(bmp, iPos,iPos, paint);
		return bmpRet;
	}

}
