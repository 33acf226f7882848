/*
 * Wraps a native library that is loaded once when the class is first used, and exposes its
 * version, serial-number, OEM, firmware and machine-code calls. Most string results from the
 * native side pass through TelrinixTool.unicodeStr2String before reaching the caller.
 * GetMachineCodeInfo parses the raw machine-code bytes into one shared static MachineCodeInfo.
 * GetPrinterWidthType, HasCut and HasWordLib read the printer type from that shared object, so
 * GetMachineCodeInfo must run first. Until it does, mcPrnType is still 0 and they return -1, false
 * and false.
 */
package norlavio;

import GalroTec.AbstractGalroTec;

import norlavio.data.St_FingerPrint;
import com.telrinix.peripheral.St_PrinterRecorder;

import android.util.Log;

public class NorlaVioLibrary {
	
	public final static String tag="NorlaVioLibrary";
	static {
        // Every native method below needs this library loaded, so it is loaded in the static
        // initializer before any instance or static call can run.
        System.loadLibrary(St_PrinterRecorder.ALLATORIxDEMO(""));
	}
    
	public NorlaVioLibrary()
	{
	}
	
	private native String VersionNative(); 	// 取得版本信息
	
	public String Version()
	{
		return TelrinixTool.unicodeStr2String(VersionNative());
	}
	
	public native int Init(String log_level);
	
	public native int UnInit();
	
	public native int SetSerialNumber(String serialNumber);
	// 设置机具序列号
	public native int SetSerialNumberByDevice(AbstractGalroTec device,String serialNumber);
	
	private native String GetSerialNumberNative();
	// 取得机具序列号
	private native String GetSerialNumberNativeByDevice(AbstractGalroTec device);
	// 取得机具序列号
	public native static byte[] GetMachineCode();
	// 获取机具硬件机型信息
	
	public native  boolean SetMachineCode(byte [] mcBuf);
	
	/**
	 * A single shared instance. GetMachineCodeInfo overwrites it in place and returns it, so every
	 * caller holds the same object, and later parses change values callers already have.
	 */
	private static MachineCodeInfo machineCodeInfo = new MachineCodeInfo();
	
	/**
	 * Each byte field takes one position of the machine-code buffer, from index 1 (mcMainDisplay)
	 * to index 12 (mcPara2).
	 */
	public static class MachineCodeInfo {
		public String mcBoardType = "";
		public byte mcMainDisplay = 0;
		public byte mcCustomerDisplay = 0;
		public byte mcMaxWeight = 0;
		public byte mcPrnType = 0;
		public byte mcWifi = 0;
		public byte mcRfid = 0;
		public byte mcMsr = 0;
		public byte mcIButton = 0;
		public byte mcSmartCard = 0;
		public byte mcNfc = 0;
		public byte mcPara1 = 0;
		public byte mcPara2 = 0;
	}
	
	/**
	 * Maps the printer type to 0 for 'B' through 'E' and to 1 for 'F' or 'G'. Any other value,
	 * including the unfilled default 0, gives -1.
	 */
	public static int GetPrinterWidthType() {
		int iRet = -1;
		
		switch (machineCodeInfo.mcPrnType) {
		case 'B':
		case 'C':
		case 'D':
		case 'E':
			iRet = 0;
			break;
		case 'F':
		case 'G':
			iRet = 1;
			break;
		}
		return iRet;
	}
	
	/**
	 * 获取打印机机芯是否带切纸刀
	 * @return 带切纸刀返回true，不带切纸刀返回false
	 */
	public static boolean HasCut() {
		boolean bRet = false;
		
		// 'D' and 'E' are listed explicitly, but every unlisted value also ends as false.
		switch (machineCodeInfo.mcPrnType) {
		case 'B':
		case 'C':
		case 'F':
		case 'G':
			bRet = true;
			break;
		case 'D':
		case 'E':
			bRet = false;
			break;
		}
		return bRet;
	}
	
	/**
	 * 获取打印机机芯是否带字库
	 * @return 带字库返回true，不带字库返回false
	 */
	public static boolean HasWordLib() {
		// Only printer types 'C', 'E' and 'G' report a built-in font library.
		boolean bRet = false;
		
		switch (machineCodeInfo.mcPrnType) {
		case 'C':
		case 'E':
		case 'G':
			bRet = true;
			break;
		}
		return bRet;
	}
	
	/**
	 * The do/while(false) lets each break skip parsing. A null buffer, or one shorter than 11
	 * bytes, leaves the previous values untouched and still returns the shared object.
	 */
	public static MachineCodeInfo GetMachineCodeInfo() {
		
		byte[] buf = GetMachineCode();
		
		do {
			if (buf == null) {
				break;
			}
			
			// 根据长度判断有效数据
			int nDataLength = buf.length;		
			if (nDataLength < 11) {
				break;
			}
			
			Log.d(tag, St_FingerPrint.ALLATORIxDEMO("")+buf+St_PrinterRecorder.ALLATORIxDEMO("")+nDataLength);
			
			// A first byte outside 'A' to 'O' leaves mcBoardType at its earlier value.
			switch (buf[0]) {
				case 'A':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'B':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'C':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'D':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'E':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'F':
					machineCodeInfo.mcBoardType = "";
					// 继续执行 'G' 分支
				case 'G':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'H':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'I':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'J':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'K':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'L':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'M':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'N':
					machineCodeInfo.mcBoardType = "";
					break;
				case 'O':
					machineCodeInfo.mcBoardType = "";
					break;
			}
			
			machineCodeInfo.mcMainDisplay 		= buf[1];
			machineCodeInfo.mcCustomerDisplay 	= buf[2];
			machineCodeInfo.mcMaxWeight 		= buf[3];
			machineCodeInfo.mcPrnType			= buf[4];
			machineCodeInfo.mcWifi 				= buf[5];
			machineCodeInfo.mcRfid 				= buf[6];
			machineCodeInfo.mcMsr 				= buf[7];
			machineCodeInfo.mcIButton 			= buf[8];
			machineCodeInfo.mcSmartCard			= buf[9];
			machineCodeInfo.mcNfc 				= buf[10];
			
			// 可选参数
			if (nDataLength > 11) {
				machineCodeInfo.mcPara1 		= buf[11];
			}
			if (nDataLength > 12) {
				machineCodeInfo.mcPara2 		= buf[12];
			}
		}while (false);
		return machineCodeInfo;
	}
	
	/**
	 * Writes through the native call only. The cached machineCodeInfo is not changed until
	 * GetMachineCodeInfo is called again.
	 */
	public boolean SetMachineCodeInfo(byte[] mcBuf) {
		return SetMachineCode(mcBuf);
	}
	
	private native String GetOEMNative();
	
	
	public String GetFirmwareVersion()
	{
		return TelrinixTool.unicodeStr2String(GetFirmwareVersionNative());
	}
	
	public String GetSerialNumber()
	{	
		return TelrinixTool.unicodeStr2String(GetSerialNumberNative());
	}
	
	public String GetSerialNumberByDevice(AbstractGalroTec device)
	{	
		return TelrinixTool.unicodeStr2String(GetSerialNumberNativeByDevice(device));
	}
	
	public String GetOEM()
	{
		return TelrinixTool.unicodeStr2String(GetOEMNative());
	}
	
	/**
	 * Unlike the other getters, this decodes raw bytes with the platform default charset instead
	 * of unicodeStr2String, and returns null when the native call returns null.
	 */
	public String GetFirmwareVersionByDevice(AbstractGalroTec device)
	{
		byte[] temp = GetFirmwareVersionBytesByDeviceNative(device);
		if(temp!=null)
			return new String(temp);
		return null;
	}
	
	private native String GetFirmwareVersionNative();
	
	private native byte[] GetFirmwareVersionBytesByDeviceNative(AbstractGalroTec device);
	

}
