/*
 * Turns bitmaps and PDF pages into monochrome dot data for 384- or 576-dot print widths, then into
 * GS v 0 raster commands, and adds hex, byte-order, logging and file helpers. PDF pages are
 * rendered at five times page size and fitted onto a paper-width canvas by fitToWidth. A bitmap
 * becomes rows of packed bits either directly (getBitmapDotData) or after serpentine error
 * diffusion (getStandardModeRaster), and getEscDataFromDot cuts those rows into 24-line blocks,
 * each with its own header. Logging helpers print only while bFlagLog is set.
 */
package norlavio;

import norlavio.data.St_FingerPrint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telrinix.networt.FutureThreadPool;

public class TelrinixTool {
  /**
   * All three delegate to the same FutureThreadPool.decodeString call and return its result.
   */
  public static String ALLATORIxDEMO(String s) { return FutureThreadPool.decodeString(s); }
  public static String decrypt(String s) { return FutureThreadPool.decodeString(s); }
  public static String unscramble(String s) { return FutureThreadPool.decodeString(s); }
  /**
   * Gates every showError and showLog call; while false they print nothing. unicode2String logs
   * regardless of this flag.
   */
  public static boolean bFlagLog = false;
  private static TelrinixTool instance;

  private TelrinixTool() {
  }

  private static byte toBinaryBit(int r, int g, int b, int threshold) {
    // Weighted luminance; a result below threshold yields 1, meaning a printed dot. Pure red
    // (255,0,0) gives 76, so with threshold 200 it prints, while white gives 255 and does not.
    if ((int) (r * 0.299 + g * 0.587 + b * 0.114) < threshold) {
      return 1;
    } else {
      return 0;
    }
  }

  // RGB平均值乘以系数，最大为255
  private int getGray(int pixel, float factor) {
    // Plain channel average scaled by factor and capped at 255, e.g. (30,60,90) with factor 1.0
    // gives 60.
    int gray = (int) ((float) (((float) Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3.0) * factor);
    return gray > 255 ? 255 : gray;
  }

  /**
   * Copies in 2048-byte chunks and returns the byte count. The finally block closes both buffered
   * wrappers, which also closes the streams passed in, and close errors are only printed.
   */
  private int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
    int total;
    BufferedInputStream bufferedInput = null;
    BufferedOutputStream bufferedOutput = null;
    try {
      byte[] buffer = new byte[2048];
      bufferedInput = new BufferedInputStream(input, 2048);
      bufferedOutput = new BufferedOutputStream(output, 2048);
      total = 0;
      int read;
      while ((read = bufferedInput.read(buffer, 0, 2048)) != -1) {
        bufferedOutput.write(buffer, 0, read);
        total += read;
      }
      bufferedOutput.flush();
    } finally {
      if (bufferedOutput != null)
        try {
          bufferedOutput.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      if (bufferedInput != null)
        try {
          bufferedInput.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    return total;
  }

  /**
   * 自适应打印宽度
   */
  private Bitmap fitToWidth(Bitmap bitmap, int needWidth, int paperWidth, int align) {
    // A non-positive needWidth means use the full paper width. The bitmap is only ever scaled
    // down, keeping its aspect ratio.
    if (needWidth <= 0) {
      needWidth = paperWidth;
    }
    if (needWidth < bitmap.getWidth()) {
      bitmap = Bitmap.createScaledBitmap(bitmap, needWidth, needWidth * bitmap.getHeight() / bitmap.getWidth(), true);
    }
    int overflow, left;
    // When needWidth exceeds the paper, the image is shifted left by half the excess, so its
    // middle lands on the paper: need 500 on 384 paper draws at x = -58. Otherwise align 1 centres
    // it (need 200 on 384 gives left 92), align 2 right-aligns it, and anything else keeps it at
    // the left.
    if (needWidth > paperWidth) {
      overflow = needWidth - paperWidth;
      left = 0;
    } else {
      if (needWidth < paperWidth && align != 0) {
        if (align == 1) {
          left = (paperWidth - needWidth) / 2;
        } else if (align == 2) {
          left = paperWidth - needWidth;
        } else {
          left = 0;
        }
      } else {
        left = 0;
      }
      overflow = 0;
    }
    // Canvas height is the larger of the paper-width-scaled height and the bitmap height; a
    // 200x100 bitmap on 384 paper gives a 384x192 white canvas.
    Bitmap result = Bitmap.createBitmap(paperWidth, Math.max(paperWidth * bitmap.getHeight() / bitmap.getWidth(), bitmap.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    canvas.drawBitmap(bitmap, (float) (left - overflow / 2), 0, paint);
    return result;
  }

  /**
   * Rows are laid out as a continuous bit stream printWidth bits apart, so each row starts on a
   * byte boundary only when printWidth is a multiple of 8, as 384 and 576 are. Bits right of a
   * narrower bitmap stay 0. A null bitmap returns null.
   */
  public static byte[] getBitmapDotData2New(Bitmap bitmap, int printWidth, int threshold) {
    byte[] result;
    if (bitmap == null) {
      result = null;
    } else {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      if (width > printWidth) {
        bitmap = Bitmap.createScaledBitmap(bitmap, printWidth, printWidth * height / width, true);
      }
      int scaledWidth = bitmap.getWidth();
      int scaledHeight = bitmap.getHeight();
      result = new byte[((printWidth - 1) / 8 + 1) * scaledHeight];
      int[] array = new int[scaledWidth * scaledHeight];
      bitmap.getPixels(array, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
      for (int i = 0; i < scaledHeight; i++) {
        for (int j = 0; j < scaledWidth; j++) {
          int pixel = array[scaledWidth * i + j];
          byte bit = toBinaryBit((pixel & 0xff0000) >> 16, (pixel & 0xff00) >> 8, pixel & 0xff, threshold);
          // 每行按打印宽度的位数排列
          int index = printWidth * i + j;
          // Minus binds tighter than shift, so this is bit << (7 - index % 8). For printWidth 384,
          // pixel row 2 column 10 gives index 778, so byte 97 gets mask 0x20.
          result[index / 8] |= bit << 7 - index % 8;
        }
      }
    }
    return result;
  }

  /**
   * 多页pdf转成图片
   *
   * @param pdfFile    pdf文件
   * @param printIndex 打印宽度选择 0:384点,其他:576点
   * @param needWidth  需要的打印宽度
   * @param align      对齐方式
   * @return 每页转换后的图片
   */
  private ArrayList<Bitmap> renderPdfPages(File pdfFile, int printIndex, int needWidth, int align) {

    ArrayList<Bitmap> list = null;
    try (ParcelFileDescriptor open = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
         PdfRenderer renderer = new PdfRenderer(open)) {
      // 得到总页数
      int pageCount = renderer.getPageCount();
      list = new ArrayList<>();
      int width = printIndex == 0 ? 384 : 576;
      for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
        // 打开某一页
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
          // Rendering at five times the page's point size gives fitToWidth enough detail to scale
          // down to the paper width.
          Bitmap pageBitmap = Bitmap.createBitmap(page.getWidth() * 5, page.getHeight() * 5, Bitmap.Config.ARGB_8888);
          page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
          // 自适应打印宽度
          Bitmap bitmap = fitToWidth(pageBitmap, needWidth, width, align);
          list.add(bitmap);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  public static String bytesToHexString(byte[] data, int length) {
    // Passes full as false, so output stops after 128 bytes.
    return bytesToHexString(data, length, false);
  }

  /**
   * Each byte becomes two lowercase hex digits and a space, e.g. {0x0A, 0xFF} gives "0a ff ".
   * Length is clamped to the array size and, unless full, to 128. Null or empty data returns null,
   * and a negative length returns an empty string.
   */
  public static String bytesToHexString(byte[] data, int length, boolean full) {
    StringBuilder builder = new StringBuilder("");
    if (data != null && data.length > 0) {
      if (length > data.length) {
        length = data.length;
      }
      if (length > 128 && !full) {
        length = 128;
      }
      for (int i = 0; i < length; i++) {
        String hex = Integer.toHexString(data[i] & 255);
        if (hex.length() < 2)
          builder.append(0);
        builder.append(hex);
        builder.append(" ");
      }
      return builder.toString();
    }
    return null;
  }

  /**
   * 通过文字生成一张bitmap
   *
   * @param str        对应的文字
   * @param wordHeight 文字高度
   * @param needWidth  总宽度
   * @param needHeight 总高度
   * @return 最终生成的bitmap
   */
  public static Bitmap createBitmap(String str, int wordHeight, int needWidth, int needHeight) {
    Bitmap bitmap;
    // 宽或高不大于0时返回null
    if (needHeight <= 0 || needWidth <= 0) {
      bitmap = null;
    } else {
      TextPaint paint = new TextPaint();
      paint.setARGB(255, 0, 0, 0);
      paint.setTextSize((float) wordHeight);
      paint.setAntiAlias(false);
      paint.setColor(Color.BLACK);
      bitmap = Bitmap.createBitmap(needWidth, needHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(bitmap, 0, 0, null);
      canvas.drawColor(Color.WHITE);
      StaticLayout staticLayout = new StaticLayout(str, paint, bitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
      staticLayout.draw(canvas);
    }
    return bitmap;
  }

  /**
   * 拿到bitmap的点阵数据
   *
   * @param bitmap     目标bitmap
   * @param printIndex 打印宽度选择 0:384点,其他:576点
   */
  public static byte[] getBitmapDotData2(Bitmap bitmap, int printIndex) {
    // Uses threshold 200, so only pixels with luminance below 200 print.
    return getBitmapDotData2(bitmap, printIndex, 200);
  }

  public static byte[] getBitmapDotData2(Bitmap bitmap, int printIndex, int threshold) {
    return getBitmapDotData2New(bitmap, printIndex == 0 ? 384 : 576, threshold);
  }

  /**
   * Creates the instance lazily on first call and then always returns that one.
   */
  public static TelrinixTool getInstance() {
    if (instance == null) {
      instance = new TelrinixTool();
    }
    return instance;
  }

  public static void showError(String tag, String msg) {
    if (bFlagLog) {
      Log.e(tag, msg);
    }
  }

  public static void showError(String tag, byte[] data, int length) {
    if (bFlagLog) {
      // Uses the uncapped hex form so the whole length is logged, unlike showLog below, which
      // stops at 128 bytes.
      Log.e(tag, FutureThreadPool.decode("") + length + St_FingerPrint.decode("") + bytesToHexString(data, length, true));
    }
  }

  public static void showLog(String tag, String msg) {
    if (bFlagLog) {
      Log.d(tag, msg);
    }
  }

  public static void showLog(String tag, byte[] data, int length) {
    if (bFlagLog) {
      Log.d(tag, St_FingerPrint.decode("") + length + FutureThreadPool.decode("") + bytesToHexString(data, length));
    }
  }

  /**
   * Each part between separators must parse as hexadecimal, or Integer.parseInt throws
   * NumberFormatException. Codes above 0xFFFF are truncated by the char cast.
   */
  public static String unicode2String(String text) {
    StringBuffer buffer = new StringBuffer();
    String[] parts = text.split(FutureThreadPool.decode(""));
    Log.d(St_FingerPrint.decode(""), FutureThreadPool.decode("") + parts.length + St_FingerPrint.decode("") + text.length());
    int i = 0;
    while (i < parts.length) {
      int code = Integer.parseInt(parts[i], 16);
      buffer.append((char) code);
      i++;
    }
    return buffer.toString();
  }

  /**
   * Copies text between matches unchanged and replaces each match with the unicode2String result,
   * moving position past the match. Null input returns null.
   */
  public static String unicodeStr2String(String text) {
    if (text == null)
      return null;
    int length = text.length();
    Matcher matcher = Pattern.compile(FutureThreadPool.decode("")).matcher(text);
    StringBuffer buffer = new StringBuffer();
    int position = 0;
    while (matcher.find()) {
      String group = matcher.group();
      String converted = unicode2String(group);
      int start = matcher.start();
      buffer.append(text.substring(position, start));
      buffer.append(converted);
      position = group.length() + start;
    }
    buffer.append(text.substring(position, length));
    return buffer.toString();
  }

  public int byteToInt(byte value) {
    // Gives the unsigned value, the same as value & 0xFF: (byte) 0x90, which is -112, gives 128 +
    // 16 = 144.
    return ((value & 128) != 0 ? 128 : 0) + (value & 127);
  }

  /**
   * Unlike the static overload, this one has no 128-byte cap. It returns null when offset or
   * length is negative or the range runs past the array.
   */
  public String bytesToHexString(byte[] data, int offset, int length) {
    StringBuilder builder = new StringBuilder("");
    if (data == null || data.length <= 0 || offset < 0 || length < 0 || offset + length > data.length)
      return null;
    for (int i = 0; i < length; i++) {
      String hex = Integer.toHexString(data[i + offset] & 255);
      if (hex.length() < 2)
        builder.append(0);
      builder.append(hex);
      builder.append(" ");
    }
    return builder.toString();
  }

  // 小端字节序
  public int bytesToInt(byte[] data, int length) {
    if (data == null || data.length < length)
      return -1;
    int result = 0;
    for (int i = 0; i < length; i++)
      result = (result << 8) + byteToInt(data[length - 1 - i]);
    return result;
  }

  // 大端字节序
  public int bytesToIntLen(byte[] data, int offset, int length) {
    // Reads from offset upward, so {0x12, 0x34} gives 0x1234. Returns -1 when the range passes the
    // end of the array.
    if (data == null || data.length < offset + length)
      return -1;
    int result = 0;
    for (int i = 0; i < length; i++)
      result = (result << 8) + byteToInt(data[offset + i]);
    return result;
  }

  /**
   * An empty list is returned when the path is not a directory or cannot be listed. Matching names
   * get a fixed prefix and are sorted case-insensitively.
   */
  public List<String> getAvailableUartList() {
    List<String> list = new ArrayList<>();
    File dir = new File(FutureThreadPool.decode(""));
    if (dir.isDirectory()) {
      String[] names = dir.list();
      if (names != null && names.length > 0) {
        int count = names.length;
        for (int i = 0; i < count; i++) {
          String name = names[i];
          if (name.startsWith(St_FingerPrint.decode("")) || name.startsWith(FutureThreadPool.decode("")) || name.startsWith(St_FingerPrint.decode("")) || name.startsWith(FutureThreadPool.decode("")) || name.startsWith(St_FingerPrint.decode("")) || name.startsWith(FutureThreadPool.decode("")))
            list.add(St_FingerPrint.decode("") + name);
        }
      }
    }
    Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    return list;
  }

  public byte[] getBitmapDotData(Bitmap bitmap, int printWidth) {
    if (bitmap == null) {
      return null;
    }
    // Rows take (printWidth + 7) / 8 bytes, e.g. 48 for 384, and pixels past printWidth are
    // dropped.
    int rowBytes = (printWidth + 7) / 8;
    int height = bitmap.getHeight();
    int width = bitmap.getWidth();
    if (width > printWidth)
      width = printWidth;
    byte[] row = new byte[rowBytes];
    // Eight extra entries let the last group of eight read past width. getPixels never writes
    // them, so they stay 0 and print nothing.
    int[] pixels = new int[width + 8];
    byte[] result = new byte[height * rowBytes];
    for (int y = 0; y < height; y++) {
      bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
      for (int x = 0; x < width; x += 8) {
        for (int bit = 0; bit < 8; bit++) {
          int index = x + bit;
          // 透明或白色像素不打印
          if (pixels[index] == 0 || pixels[index] == -1) {
            row[x / 8] &= ~(128 >> bit);
          } else {
            row[x / 8] |= 128 >> bit;
          }
        }
      }
      System.arraycopy(row, 0, result, y * rowBytes, rowBytes);
    }
    return result;
  }

  public byte[] getBitmapDotData1(Bitmap bitmap, int printIndex) {
    // Blocks the caller until the pool's task finishes. Any exception, interruption included, is
    // printed and null returned.
    Future<byte[]> future = FutureThreadPool.getInstance().executeTask(new BitmapRasterTask(this, bitmap, printIndex));
    try {
      return future.get();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public ArrayList<Bitmap> getBitmaps(File pdfFile, int printIndex, int needWidth, int align) {
    return renderPdfPages(pdfFile, printIndex, needWidth, align);
  }

  public byte[] getEscDataFromBmp(Bitmap bitmap, int printWidth) {
    // Row width is printWidth, matching the row size getBitmapDotData packs.
    return getEscDataFromDot(getBitmapDotData(bitmap, printWidth), printWidth);
  }

  public byte[] getEscDataFromBmp1(Bitmap bitmap, int printWidth) {
    // The header row width must match getStandardModeRaster, which packs only min(width,
    // printWidth) pixels: a 300-wide bitmap on 384 gives 38 bytes per row on both sides.
    return getEscDataFromDot(getStandardModeRaster(bitmap, printWidth), Math.min(bitmap.getWidth(), printWidth));
  }

  /**
   * 通过原始点阵数据源转成热敏机器解析的数据
   * @param data 原始点阵数据源
   * @param printWidth 打印宽度
   * @return 转换后的热敏数据源
   */
  public byte[] getEscDataFromDot(byte[] data, int printWidth) {
    if (data == null) {
      return null;
    }
    // GS v 0 光栅位图指令头
    byte[] header = new byte[8];
    header[0] = 29;
    header[1] = 118;
    header[2] = 48;
    // 每行字节数
    int rowBytes = (printWidth + 7) / 8;
    int headerLength = header.length;
    header[headerLength - 4] = (byte) rowBytes;
    header[headerLength - 3] = (byte) (rowBytes >> 8);
    // 每块行数
    int linesLowIndex = headerLength - 2;
    header[linesLowIndex] = 24;
    int linesHighIndex = headerLength - 1;
    header[linesHighIndex] = 0;
    int blockSize = rowBytes * 24;
    byte[] block = new byte[blockSize + headerLength];
    System.arraycopy(header, 0, block, 0, headerLength);
    // 每块数据前加指令头
    byte[] result = new byte[data.length + (data.length + blockSize - 1) / blockSize * headerLength];
    int position = 0;
    int offset = 0;
    while (offset < data.length) {
      int chunk;
      if (offset + blockSize <= data.length) {
        chunk = blockSize;
      } else {
        chunk = data.length - offset;
      }
      // 最后一块不足24行时修改行数
      if (chunk < blockSize) {
        // Only the final block can be short. The count rounds up to whole rows, and earlier blocks
        // keep 24 because they are copied out before this rewrite.
        int lines = (chunk + rowBytes - 1) / rowBytes;
        block[linesLowIndex] = (byte) lines;
        block[linesHighIndex] = (byte) (lines >> 8);
      }
      System.arraycopy(data, offset, block, headerLength, chunk);
      // Copying just chunk + headerLength keeps stale bytes left in block from the previous chunk
      // out of the result.
      System.arraycopy(block, 0, result, position, chunk + headerLength);
      position += chunk + headerLength;
      offset += blockSize;
    }
    return result;
  }

  /**
   * The file goes into the app's external files directory under the URI's last path segment. The
   * path is returned even if the copy fails, because copyUriToFile only prints errors. An empty
   * name returns null.
   */
  public String getFilePathFromURI(Context context, Uri uri) {
    File file = context.getExternalFilesDir(null);
    String name = getFileName(uri);
    if (!TextUtils.isEmpty(name)) {
      File file1 = new File(file, name);
      copyUriToFile(context, uri, file1);
      return file1.getAbsolutePath();
    } else {
      name = null;
    }
    return name;
  }

  /**
   * Returns the text after the last '/'. A path without '/' gives null, and a trailing '/' gives
   * an empty string, which the caller treats as no name.
   */
  private String getFileName(Uri url) {
    String str = null;
    if (url == null) {
      return null;
    }
    String path = url.getPath();
    int index = path.lastIndexOf('/');
    if (index != -1) {
      str = path.substring(index + 1);
    }
    return str;
  }

  private void copyUriToFile(Context context, Uri uri, File file) {
    // A null stream returns before any file is created; otherwise the target file is overwritten.
    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
      if (inputStream == null) {
        return;
      }
      try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
        copyStream(inputStream, fileOutputStream);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 误差扩散抖动，把图片转成黑白两色
   * @param bitmap 操作图片
   * @param width 图片宽
   * @param height 图片高
   * @param factor 未使用
   */
  private void ditherBitmap(Bitmap bitmap, int width, int height, double factor) {
    int[][] errors = new int[width][height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        errors[x][y] = 0;
      }
    }
    int lastX = width - 1;
    for (int y = 0; y < height; y++) {
      if (y % 2 == 0) {
        // 偶数行从左到右
        for (int x = 0; x < width; x++) {
          int gray = getGray(bitmap.getPixel(x, y), 1.0F);
          errors[x][y] += 255 - gray;
          if (errors[x][y] >= 255) {
            errors[x][y] -= 255;
            bitmap.setPixel(x, y, 0);
          } else {
            bitmap.setPixel(x, y, -1);
          }
          int error = errors[x][y] / 16;
          if (x < lastX) {
            errors[x + 1][y] += error * 7;
          }
          if (y >= height - 1) {
            continue;
          }
          errors[x][y + 1] += error * 5;
          if (x > 0) {
            errors[x - 1][y + 1] += error * 3;
          }
          if (x < lastX) {
            errors[x + 1][y + 1] += error;
          }
        }
        continue;
      }
      // 奇数行从右到左
      for (int x = lastX; x >= 0; x--) {
        int gray = getGray(bitmap.getPixel(x, y), 1.0F);
        errors[x][y] += 255 - gray;
        if (errors[x][y] >= 255) {
          errors[x][y] -= 255;
          bitmap.setPixel(x, y, 0);
        } else {
          bitmap.setPixel(x, y, -1);
        }
        int error = errors[x][y] / 16;
        if (x > 0) {
          errors[x - 1][y] += error * 7;
        }
        if (y >= height - 1) {
          continue;
        }
        errors[x][y + 1] += error * 5;
        if (x < lastX) {
          errors[x + 1][y + 1] += error * 3;
        }
        if (x > 0) {
          errors[x - 1][y + 1] += error;
        }
      }
    }
  }

  public byte[] getStandardModeRaster(Bitmap bitmap, int printWidth) {
    // Dithering runs on a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged.
    Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    // 每个像素位的掩码，高位在前
    byte[] bitMasks = new byte[]{(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    int height = copy.getHeight();
    int width = copy.getWidth();
    if (width > printWidth)
      width = printWidth;
    ditherBitmap(copy, width, height, 1.0D);
    // Addition binds tighter than shift, so this is (width + 7) / 8. A width of 300 gives 38 bytes
    // with lastBits 4, so the last byte reads only columns 296 to 299.
    int rowBytes = width + 7 >> 3;
    int lastBits = (width & 7) == 0 ? 8 : width & 7;
    byte[] row = new byte[rowBytes];
    byte[] result = new byte[rowBytes * height];
    Arrays.fill(result, (byte) 0);
    int offset = 0;
    for (int y = 0; y < height; y++) {
      Arrays.fill(row, (byte) 0);
      for (int col = 0; col < rowBytes; col++) {
        int bits = col == rowBytes - 1 ? lastBits : 8;
        for (int bit = 0; bit < bits; bit++) {
          // After dithering, pixels are 0 (gray 0, printed) or -1 (gray 255, blank), so the 127
          // test separates them exactly.
          if (getGray(copy.getPixel(col * 8 + bit, y), 1.0F) < 127)
            row[col] |= bitMasks[bit];
        }
      }
      System.arraycopy(row, 0, result, offset, row.length);
      offset += row.length;
    }
    return result;
  }

  public String[] getStringListByBytes(byte[] data, int length) {
    String[] result;
    // Null is returned when data is null or shorter than length. Bytes are decoded with the
    // platform default charset.
    if (data == null || data.length < length) {
      result = null;
    } else {
      String text = new String(data, 0, length);
      if (text.contains(FutureThreadPool.decode("")))
        result = text.split(St_FingerPrint.decode(""));
      else
        result = new String[] { text };
    }
    return result;
  }

  public byte[] stringToHexBytes(String hex) {
    // Pairs of hex digits become bytes: "0a1F" gives {0x0A, 0x1F}, "ff" gives -1, and a trailing
    // odd digit is dropped. Input shorter than two characters, or any pair that is not valid hex,
    // returns null.
    if (!hex.isEmpty() && hex.length() > 1) {
      byte[] result = new byte[hex.length() / 2];
      for (int i = 0; i < hex.length() / 2; i++) {
        try {
          int start = i * 2;
          result[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
        } catch (Exception e) {
          return null;
        }
      }
      return result;
    }
    return null;
  }
}
