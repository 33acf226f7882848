/*
 * Wraps a SerialPort as a TelrinixDevice. TelrinixOpen parses the path, opens the port and caches
 * its streams. TelrinixRead and TelrinixWrite use those streams only while opened is true, and
 * TelrinixClose releases them. The timeout field is shared: TelrinixWrite with cmd 1 replaces it,
 * and later reads poll with the new value.
 */
package norlavio;

import norlavio.data.St_FingerPrint;
import norlavio.data.St_SerialPortPara;
import norlavio.data.St_SerialPortPara2;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TelrinixSerialPort implements TelrinixDevice {
	private final String logTag = "TelrinixSerialPort" ;
	private SerialPort serialPort = null;
	private boolean opened = false;
	private final int bufferSize = 2048;
	/**
	 * Read timeout in milliseconds, which readBytes spends in 10 ms polling steps.
	 */
	private int timeout = 20;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	public TelrinixSerialPort() {
	}
	/**
	 * @param buffer  区域缓存
	 * @param length  需要接收的数据长度
	 * @param timeout 超时
	 * @return >0 接受到的数据长度, -1 参数错误,-2 接受数据失败
	 */
	private int readBytes(byte[] buffer, int length, int timeout) {
		if (inputStream == null) {
			return -1;
		}
		int size = 0;
		int numBytes = 0;
		// This is the number of idle polls allowed: a timeout of 20 gives 2 polls of 10 ms. A
		// timeout below 10 gives 0, but the do-while still reads once.
		int tempTimeout = timeout / 10;
		try {
			/* 读指定数据的长度 */
			do {
				size = inputStream.read(buffer, numBytes, length - numBytes);
				/* 读回来的数据有错 */
				if (size <= 0) {
					// A read returning 0 or -1 counts as idle and uses up one poll.
					--tempTimeout;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
					continue;
				}
				numBytes += size;
				if (numBytes >= length) {
					break;
				}
				// Any data restores the full poll budget, so the timeout limits the silence
				// between chunks, not the total time.
				tempTimeout = timeout / 10;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} while (tempTimeout > 0);
		} catch (IOException e1) {
			e1.printStackTrace();
			return -2;
		}
		// When no bytes arrived, the last read result is returned instead, which is 0 or -1.
		return numBytes > 0 ? numBytes : size;
	}

	

	@Override
	public void TelrinixClose() {
		// Cleared first so that reads and writes are refused during teardown.
		opened = false;
		if (serialPort != null) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				inputStream = null;
				outputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	public int TelrinixOpen(String path) {
		if(path == null || path.isEmpty()) {
			return -1;
		}
		String dev = path;
		int baudrate = 9600;
		int size = 2048;
		St_SerialPortPara2 para2 = null;
		boolean bNewPara = false;
		/* 串口配置参数 */
		if (path.contains(St_SerialPortPara.ALLATORIxDEMO(""))) {
			String[] array = path.split(St_FingerPrint.ALLATORIxDEMO(""));
			dev = array[0];
			baudrate = Integer.valueOf(array[1]);
			if (array.length > 2) {
				size = Integer.valueOf(array[2]);
			}
			if (array.length > 3) {
				para2 = new St_SerialPortPara2();
				para2.iBaudrate = baudrate;
				para2.iSize = Integer.valueOf(array[3]);
				bNewPara = true;
			}
			if (array.length > 4) {
				para2.iParity = Integer.valueOf(array[4]);
			}
			if (array.length > 5) {
				para2.iStop = Integer.valueOf(array[5]);
			}
			if (array.length > 6) {
				para2.bDTRDSR = (byte) Integer.parseInt(array[6]);
			}
			if (array.length > 7) {
				para2.bRTSCTS = (byte) Integer.parseInt(array[7]);
			}
			if (array.length > 8) {
				para2.bXONXOFF = (byte) Integer.parseInt(array[8]);
			}
		} else {
			bNewPara = false;
		}
		/* 打开串口 */
		try {
			// Reopening closes the previous port first, so its streams are not left open.
			if (serialPort != null) {
				TelrinixClose();
			}
			if (!bNewPara) {
				serialPort = new SerialPort(new File(dev), baudrate, size);
			} else {
				serialPort = new SerialPort(new File(dev), size, para2);
			}
			serialPort.openCom();
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream();
			opened = true;
		} catch (SecurityException e) {
			serialPort = null;
			Log.e(logTag, St_SerialPortPara.ALLATORIxDEMO("") +e.toString());
			return -4;
		} catch (IOException e) {
			Log.e(logTag, St_FingerPrint.ALLATORIxDEMO("") +e.toString());
			return -2;
		}
		// Returns 1 on success, -1 for an empty path, -2 for an I/O error and -4 for a security
		// error.
		return 1;
	}

	@Override
	public int TelrinixRead(byte[] data, int length) {
		if(opened) {
			// Reads up to data.length bytes; the length argument does not limit the read.
			return readBytes(data, data.length, timeout);
		}
		return -1;
	}

	@Override
	public int TelrinixWrite(byte[] data, int length, int cmd) {
        if (opened && data != null) {
            // cmd 0 sends length bytes and returns 1. cmd 1 decodes a new read timeout from data.
            // Every other outcome returns -1.
            if (cmd == 0) {
            	try {
            		outputStream.write(data, 0, length);
                    return 1;
            	}catch (Exception e) {
					Log.e(logTag, St_SerialPortPara.ALLATORIxDEMO("") +e.toString());
				}
            } else if(cmd == 1) {
            	TelrinixTool tool = TelrinixTool.getInstance();
            	timeout = tool.bytesToInt(data, length);
            }
        }
		return -1;
	}

	
}
