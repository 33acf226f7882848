/*
 * Logs to Android logcat and writes debug and error lines to a file in the directory set by
 * setSaveLog. Each line goes to the LogThread queue while StartThread has one running, and
 * otherwise straight to appendToLogFile. appendToLogFile appends a timestamped line; once the file
 * passes 4 MiB, it renames the file to the backup name, and the next write starts a new file. info
 * and logd print only when PRINT is true, while error and loge always print. File writing does
 * nothing until logDirectory is set.
 */
package com.telrinix.networt;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telrinix.util.LogThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PPXLogUtil {

    public static boolean PRINT = false;
    private static final String backupFileName = "ExamplePPXLog1.txt";
    private static File backupFile;
    private static final String defaultTag = "ExamplePrinterLog";
    private static String currentFileName = "";
    private static File currentFile;
    private static final String logFileName = "ExamplePPXLog0.txt";
    private static String logDirectory = "";
    /**
     * 4 × 1024 × 1024 bytes.
     */
    private static final int maxLogSize = 4194304;
    private static LogThread logThread = null;

    private static String getFilesDirPath(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Appends the millisecond part separately, so a clock reading of 1234567 ms adds 567.
     */
    private static String currentTimestamp() {
        return new SimpleDateFormat(FutureThreadPool.decrypt(""), Locale.getDefault()).format(new Date()) + String.format(FutureThreadPool.decrypt(""), Long.valueOf(System.currentTimeMillis() % 1000));
    }

    /**
     * Uses the app's external files area when storage is mounted, otherwise a subfolder of
     * internal files. The folder is created if missing.
     */
    private static String resolveLogDirectory(Context context) {
        StringBuilder path = new StringBuilder();
        if (isExternalStorageMounted()) {
            path.append(context.getExternalFilesDir(FutureThreadPool.decrypt("")));
        } else {
            path.append(getFilesDirPath(context)).append(File.separator).append(FutureThreadPool.decrypt(""));
        }
        File directory = new File(path.toString());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return path.toString();
    }

    /**
     * Does nothing until setSaveLog has set a directory.
     */
    public static void appendToLogFile(String message) {
        if (logDirectory.length() != 0) {
            if (currentFileName.length() == 0) {
                currentFileName = logFileName;
            }
            try {
                if (currentFile == null) {
                    Log.d(defaultTag, FutureThreadPool.decrypt("") + logDirectory + FutureThreadPool.decrypt("") + currentFileName);
                    currentFile = new File(logDirectory, currentFileName);
                }
                if (!currentFile.exists()) {
                    currentFile.createNewFile();
                }
                try (FileOutputStream out = new FileOutputStream(currentFile, true);
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, FutureThreadPool.decrypt("")))) {
                    writer.append(currentTimestamp() + message + FutureThreadPool.decrypt(""));
                    writer.flush();
                }
                // rotate the log once it grows past the size limit
                if (currentFile.length() > maxLogSize) {
                    if (backupFile == null) {
                        backupFile = new File(logDirectory, backupFileName);
                    }
                    currentFile.renameTo(backupFile);
                    // Clearing both makes the next call start a new primary file under the default
                    // name.
                    currentFileName = "";
                    currentFile = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(FutureThreadPool.decrypt(""))) {
            return true;
        }
        return false;
    }

    /**
     * Logs the numeric code as text under the default tag.
     */
    public static void error(int error) {
        error(defaultTag, String.valueOf(error));
    }

    public static void error(String TAG, String msg) {
        Log.e(TAG, FutureThreadPool.decrypt("") + msg);
    }

    public static void info(String TAG, String msg) {
        if (PRINT) {
            Log.i(TAG, FutureThreadPool.decrypt("") + msg);
        }
    }

    public static void logd(String message) {
        logd(message, defaultTag);
    }

    public static void logd(String message, String tag) {
        if (PRINT) {
            Log.d(tag, message);
            writeLine(message);
        }
    }

    public static void loge(String message) {
        loge(message, defaultTag);
    }

    /**
     * Unlike logd, this always logs and writes, whatever PRINT is set to.
     */
    public static void loge(String message, String tag) {
        Log.e(tag, message);
        writeLine(message);
    }

    // Hands the line to the log-writer thread while it runs, else writes it here
    private static void writeLine(String message) {
        // A local copy keeps a concurrent StopThread from nulling the field between the check and
        // the call.
        LogThread writer = logThread;
        if (writer != null) {
            writer.add(message);
        } else {
            appendToLogFile(message);
        }
    }

    /**
     * synchronized so that two callers cannot start two writer threads.
     */
    public static synchronized void StartThread() {
        if (logThread == null) {
            logThread = new LogThread();
            logThread.start();
        }
    }

    /**
     * After this, writeLine falls back to writing the file directly.
     */
    public static synchronized void StopThread() {
        if (logThread != null) {
            logThread.stopWriting();
            logThread = null;
        }
    }

    /**
     * Must run before any line reaches the file.
     */
    public static void setSaveLog(Context context) {
        logDirectory = resolveLogDirectory(context);
    }
}
