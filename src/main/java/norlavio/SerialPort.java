/*
 * Opens a serial device through native code and exposes the resulting file descriptor as input and
 * output streams. Each constructor first ensures an existing device file is readable and writable,
 * then records which of three native open variants openCom will use: plain baud rate and flags, an
 * St_SerialPortPara, or an St_SerialPortPara2. Construction does no I/O on the port itself;
 * openCom or openFinger must succeed before the streams are non-null.
 */
package norlavio;

import com.telrinix.peripheral.St_PrinterRecorder;
import norlavio.data.St_SerialPortPara;
import norlavio.data.St_SerialPortPara2;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.telrinix.networt.FutureThreadPool;

/**
 * 串口：提供底层 串口通信 的打开与关闭 的 native 方法
 *
 */
public class SerialPort {

	private static final String TAG = "";

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private File mdevice = null; //串口设备:如：ttyS1
	private St_SerialPortPara2 mPara2 = null;
	private St_SerialPortPara mPara = null;
	/**
	 * Selects the native open in openCom: 0 for open, 1 for openByPara, 2 for openByPara2; each
	 * constructor sets its own value.
	 */
	private int m_iTypeOpen = 0;
	/**
	 * mbaudrate is assigned only by the first constructor; the parameter-object constructors leave
	 * it at 0, which openFinger still passes on.
	 */
	private int mbaudrate, mflags ;


	static { System.loadLibrary(FutureThreadPool.ALLATORIxDEMO("")); }

	public SerialPort(File mdevice, int mbaudrate, int mflags)
			throws SecurityException, IOException {
		/* Check access permission */
		if(mdevice!=null && mdevice.exists()){
			// The permission step runs only for an existing file that lacks read or write access;
			// a null or missing device skips it, and openCom then decides what happens.
			if (!mdevice.canRead() || !mdevice.canWrite()) {
				try {
					/* Missing read/write permission, trying to grant it through an external command */
					Process process = Runtime.getRuntime().exec(FutureThreadPool.ALLATORIxDEMO(""));
					String cmd = St_PrinterRecorder.ALLATORIxDEMO("") + mdevice.getAbsolutePath()
							+ FutureThreadPool.ALLATORIxDEMO("") + St_PrinterRecorder.ALLATORIxDEMO("");
					// The command is sent on the process's standard input; failure is judged both
					// by a nonzero exit code and by rechecking access afterwards.
					process.getOutputStream().write(cmd.getBytes());
					if ((process.waitFor() != 0) || !mdevice.canRead()
							|| !mdevice.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					// Any failure, including the SecurityException thrown just above, is caught
					// here and replaced by a new SecurityException without a cause.
					e.printStackTrace();
					throw new SecurityException();
				}
			}
		}
		this.mdevice = mdevice;
		this.mbaudrate = mbaudrate;
		this.mflags = mflags;
		m_iTypeOpen = 0;
	}

	public SerialPort(File mdevice, int mflags, St_SerialPortPara2 para) throws SecurityException, IOException {
		// Check access permission
		if(mdevice!=null && mdevice.exists()){
			if (!mdevice.canRead() || !mdevice.canWrite()) {
				try {
					// Missing read/write permission, trying to grant it through an external command
					Process process = Runtime.getRuntime().exec(FutureThreadPool.ALLATORIxDEMO(""));
					String cmd = St_PrinterRecorder.ALLATORIxDEMO("") + mdevice.getAbsolutePath()
							+ FutureThreadPool.ALLATORIxDEMO("") + St_PrinterRecorder.ALLATORIxDEMO("");
					process.getOutputStream().write(cmd.getBytes());
					if ((process.waitFor() != 0) || !mdevice.canRead()
							|| !mdevice.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new SecurityException();
				}
			}
		}
		this.mdevice = mdevice;
		this.mflags = mflags;
		// Builds a separate St_SerialPortPara2 from para for openCom to pass to native code.
		mPara2 = new St_SerialPortPara2(para);
		m_iTypeOpen = 2;
	}

	public SerialPort(File mdevice, int mflags, St_SerialPortPara para) throws SecurityException, IOException {
		// Check access permission
		if(mdevice!=null && mdevice.exists()){
			if (!mdevice.canRead() || !mdevice.canWrite()) {
				try {
					// Missing read/write permission, trying to grant it through an external command
					Process process = Runtime.getRuntime().exec(FutureThreadPool.ALLATORIxDEMO(""));
					String cmd = St_PrinterRecorder.ALLATORIxDEMO("") + mdevice.getAbsolutePath()
							+ FutureThreadPool.ALLATORIxDEMO("") + St_PrinterRecorder.ALLATORIxDEMO("");
					process.getOutputStream().write(cmd.getBytes());
					if ((process.waitFor() != 0) || !mdevice.canRead()
							|| !mdevice.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new SecurityException();
				}
			}
		}
		this.mdevice = mdevice;
		this.mflags = mflags;
		mPara = new St_SerialPortPara(para);
		m_iTypeOpen = 1;
	}

	// Getters
	public InputStream getInputStream() {
		// Null until openCom or openFinger succeeds.
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	/**
	 * With a null device this only logs and returns, leaving both streams null instead of
	 * throwing.
	 */
	public void openCom() throws IOException {
		if (mdevice != null) {
			switch (m_iTypeOpen) {
				case 0:
					mFd = open(mdevice.getAbsolutePath(), mbaudrate, mflags);
					break;
				case 1:
					mFd = openByPara(mdevice.getAbsolutePath(), mflags, mPara);
					break;
				case 2:
					mFd = openByPara2(mdevice.getAbsolutePath(), mflags, mPara2);
					break;

			}
			// A null descriptor from native code means the open failed and is reported as
			// IOException.
			if (mFd == null) {
				Log.e(TAG, FutureThreadPool.ALLATORIxDEMO(""));
				throw new IOException();
			}
			// Both streams wrap the same descriptor, so reads and writes share one open port.
			mFileInputStream = new FileInputStream(mFd);
			mFileOutputStream = new FileOutputStream(mFd);
		}else{
			Log.e(TAG,St_PrinterRecorder.ALLATORIxDEMO(""));
		}
	}
	// JNI
	private static native FileDescriptor open(String path, int baudrate, int flags);
	private static native FileDescriptor openByPara(String path, int flags, St_SerialPortPara para);
	private static native FileDescriptor openByPara2(String path, int flags, St_SerialPortPara2 para);
	public native void close();
	private static native FileDescriptor openFinger(String path, int baudrate, int flags);
	/**
	 * Same flow as openCom but always uses the native openFinger with mbaudrate and mflags,
	 * ignoring m_iTypeOpen.
	 */
	public void openFinger() throws IOException {
		if (mdevice != null) {
			mFd = openFinger(mdevice.getAbsolutePath(), mbaudrate, mflags);
			if (mFd == null) {
				Log.e(TAG, St_PrinterRecorder.ALLATORIxDEMO(""));
				throw new IOException();
			}
			mFileInputStream = new FileInputStream(mFd);
			mFileOutputStream = new FileOutputStream(mFd);
		}else{
			Log.e(TAG,FutureThreadPool.ALLATORIxDEMO(""));
		}
	}
}
