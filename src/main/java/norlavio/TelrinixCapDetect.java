/*
 * Drives a card-swipe recorder attached to a serial port through a TelrinixDevice taken from the
 * factory. Native methods build each command packet from a type code and parse the device's reply;
 * this class handles the transport. The codes used are 0 to read records, 1 to clear them, 2 to
 * read the clock, 3 to set the clock and 4 to read the version. Each public operation builds a
 * packet, sends it with transmitAndReceive, requires at least 13 reply bytes, parses them and
 * interprets the payload. TelrinixCapDetectOpen must be called before any of these, and
 * TelrinixCapDetectClose ends the session.
 */
package norlavio;

import norlavio.data.St_FingerPrint;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TelrinixCapDetect 
{
	static {
        System.loadLibrary(St_FingerPrint.ALLATORIxDEMO(""));
	}

    private final String logTag="TelrinixCapDetect";
    /**
     * Scratch buffer for each read chunk in sendAndReceive, cleared before every send attempt. Two
     * threads using one instance would overwrite each other's chunks.
     */
    private byte[] receiveBuffer=new byte[512];
    private TelrinixDevice device=null;
    
    private native byte[] TelrinixCapDetectParseData(byte[] buffer, int bufferSize);
	// 解析交易数据

    private native byte[] TelrinixCapDetectGetData(byte[] data, int dataSize, int getDataType);
	// 获取交易数据 

    private native void TelrinixCapDetectSetPowerOn(boolean isOpen);
	// 设置电源开关 


	public TelrinixCapDetect()
	{
		// Only obtains the device. Nothing is opened until TelrinixCapDetectOpen is called.
		device=TelrinixFactory.getInstance().GetTelrinixDevice(4);
	}

	/** 
     * 将BCD字节转换为十进制数值，如BCD字节（0x10）返回（10）
     * 
     * @param b 
     *    BCD字节，如（0x10）
     * @return byte 十进制数值，如（10）
     */
    private byte decodeBcd(byte b) 
    {
        // Splits the two hex digits into tens and units. For example, 0x25 is 37, and 37/16=2 with
        // 37%16=5 gives 25.
        return (byte) ((((b) / 16) * 10) + ((b) % 16));
    }
    
    /** 
     * 取得BCD字节，如（16）返回BCD字节（0x16）
     * 
     * @param value 
     *    十进制数值，如（16）
     * @return byte BCD字节，如（0x16）
     */
    private byte encodeBcd(int value) 
    {
        // The reverse of decodeBcd. For example, 59 gives 5*16+9=89, which is 0x59.
        return (byte) ((((value) / 10) * 16) + ((value) % 10)); 
    }

	/**
	 * @param data
	 * @return int -1:无效的回应消息，0：有效
	 */
	private int checkAck(byte[] data)
	{
		//回应正确消息的标识
		final byte acceptedAck=0x0e;
		//正确的回应应有数据，有且只有一字节
		if(data==null||data.length!=1||data[0]!=acceptedAck)
			return-1;
		
		return 0;
	}
	
	/**
	 * 向设备发送指令并获取设备回应消息
	 * @param cmd 发送的指令
	 * @param receivePackets 回应消息
	 * @return int：实际接收到的数据长度，回应消息长度为实际接收到的长度
	 */
	private int transmitAndReceive(byte[] cmd, byte[] receivePackets)
	{
		// Always power-pulses the device first and uses non-read mode. It accepts a reply of more
		// than 10 bytes, polls up to 16 times per send and allows up to 6 sends.
		return sendAndReceive(cmd,receivePackets,true,false);
	}
	
	/** 
	 * 返回日期时间  
	 * 
	 * @param buf 
	 *    缓冲区，缓冲区的格式为BCD编码的: YYYYMMDDhhmmss
	 * @param offset 
	 *    缓冲区的偏移地址
	 * @return String 返回的日期时间字符串
	 */
	private String formatDateTime(byte[] buf, int offset) 
	{
	    // The Date starts as the current time. If the buffer is too short, parseDateTime leaves it
	    // unchanged and the current time is what gets formatted.
	    Date date = new Date();

	    // 解析系统时间
	    parseDateTime(buf,offset,date);

        // 生成格式化时间
        SimpleDateFormat format = new SimpleDateFormat(St_FingerPrint.ALLATORIxDEMO(""));
        return format.format(date);
	}
	
	/** 
     * 解析系统日期时间，缓冲区为空或长度不足时不修改日期
     *
     * @param buf 
     *    缓冲区，缓冲区的格式为BCD编码的: YYYYMMDDhhmmss
     * @param offset
     *    缓冲区的偏移地址
     * @param date
     *    日期类实例 
     */
    private void parseDateTime(byte[] buf, int offset, Date date) 
    {
        // Seven bytes are needed from offset, so offset+6 must be a valid index.
        if ((buf == null) || ((offset + 6) >= buf.length)) 
        {
            return;
        }

        // 将buf中的BCD转成整型,并设置为成员日期
        // year e.g. 2009 minus 1900 = 109
        date.setYear(decodeBcd(buf[offset + 0]) * 100 + decodeBcd(buf[offset + 1]) - 1900);
        // month e.g. Feb minus 1 = 1
        date.setMonth((int) decodeBcd(buf[offset + 2]) - 1);
        date.setDate((int) decodeBcd(buf[offset + 3]));

        date.setHours((int) decodeBcd(buf[offset + 4]));
        date.setMinutes((int) decodeBcd(buf[offset + 5]));
        date.setSeconds((int) decodeBcd(buf[offset + 6]));
    }
    
    /**
	 * 清空跑卡的记录
	 * @return int -1:失败，0：成功
	 */
	public int TelrinixCapDetectClear()
	{
		//初始化数据包，该数据包根据指令不同各不相同
		byte[] writePackets;
		
		// Type code 1 builds the clear-records command with no payload.
		writePackets=TelrinixCapDetectGetData(null, 0, 1);
		if(writePackets!=null)
		{	
			String str=TelrinixTool.bytesToHexString(writePackets, writePackets.length);
			Log.d(logTag,St_FingerPrint.ALLATORIxDEMO("")+writePackets.length+St_FingerPrint.ALLATORIxDEMO("")+str);
			//保存读到的实际数据长度
			int real_read_len=0;
			//保存实际读到的数据
			byte[] receivePackets=new byte[512];
			//向设备发送指令并获取回应消息，实际收到的数据返回给real_read_len
			real_read_len=transmitAndReceive(writePackets, receivePackets);
			//有效数据，长度应该不小于13
			
			if(real_read_len>=13)
			{
				//解析数据包 解出有效数据
				str=TelrinixTool.bytesToHexString(receivePackets, real_read_len);
				Log.d(logTag,St_FingerPrint.ALLATORIxDEMO("")+real_read_len+St_FingerPrint.ALLATORIxDEMO("")+str);
				
				byte[] tmp=TelrinixCapDetectParseData(receivePackets, real_read_len);
				//指令回应检查，失败返回-1，成功则返回0
				real_read_len=checkAck(tmp);
				return real_read_len;

			}
			
		}
		
		//未向机具发送指令，或机具未返回数据
		return-1;
	}
	
	/**
	 * 关闭串口
	 */
	public void TelrinixCapDetectClose()
	{
		device.TelrinixClose();
	}
	
	/**
	 * 
	 * @param port 串口路径，为空时使用默认路径
	 * @param baudrate 串口波特率
	 * @return int 0:成功，负数：失败
	 */
	public int TelrinixCapDetectOpen(String port,int baudrate)
	{
		int iRetOpen = 0;
		// A null or empty port falls back to a default path. The port and baud rate are joined
		// into the single string TelrinixOpen expects.
		if(port==null||port.length()<=0)
			port=St_FingerPrint.ALLATORIxDEMO("");
		String res;
		res=port+St_FingerPrint.ALLATORIxDEMO("");
		res+=String.valueOf(baudrate);
		iRetOpen=device.TelrinixOpen(res);
		if (iRetOpen < 0) 
		{
			return iRetOpen;
		}
		
		return 0;
	}
	
	/**
	 * 
	 * @param date 日期时间指针，保存读到的当前日期时间
	 * @return int 0：成功， -1：失败
	 */
	public int TelrinixCapDetectRTCRead(Date date)
	{
		
		//返回值
		int ret;
		//初始化数据包，该数据包根据指令不同各不相同
		byte[] writePackets;
		writePackets=TelrinixCapDetectGetData(null, 0, 2);
		// With a null argument the time is parsed into a local Date the caller never sees, so only
		// the return code reports the outcome.
		if(date==null)
			date = new Date();
		if(writePackets!=null)
		{
			//将数据包转换为十六进制字符串，调试用
			String str=TelrinixTool.bytesToHexString(writePackets, writePackets.length);
			
			ret=0;
			
			//保存读到的实际数据长度
			int real_read_len=0;
			//保存实际读到的数据
			byte[] receivePackets=new byte[512];
			//向设备发送指令并获取回应消息，实际收到的数据返回给real_read_len
			real_read_len=transmitAndReceive(writePackets, receivePackets);
			//有效数据，长度应该不小于13
			
			if(real_read_len>=13)
			{
				
				//解析数据包 解出有效数据
				str=TelrinixTool.bytesToHexString(receivePackets, real_read_len);
				byte[] tmp=TelrinixCapDetectParseData(receivePackets, real_read_len);
				//读取日期时间 成功则tmp不为null
				if(tmp!=null)
				{
					// If the parsed payload is shorter than 7 bytes, the date is left unchanged
					// but 0 is still returned.
					parseDateTime(tmp,0,date);
					return ret;
				}	
			}
		}
		
		return -1;
	}
	
	/**
	 * 设置机具当前时间
	 * @param date 指向用于设置日期时间的缓冲区的指针
	 * @return int -1:设置失败，0：设置成功，
	 */
	public int TelrinixCapDetectRTCSet(Date date)
	{
		String str;
		//初始化数据包，该数据包根据指令不同各不相同
		byte[] writePackets;
		//保存日期时间
		byte[] tmpBuf=new byte[7];
		int temp;
		if(date==null)
			date = new Date();
		
		//年年月月日日时时分分秒秒
		temp=(date.getYear()+1900)/100;
		tmpBuf[0]=encodeBcd(temp);
		temp=(date.getYear()+1900)%100;
		tmpBuf[1]=encodeBcd(temp);
		temp=date.getMonth()+1;
		tmpBuf[2]=encodeBcd(temp);
		tmpBuf[3]=encodeBcd(date.getDate());
		
		tmpBuf[4]=encodeBcd(date.getHours());
		tmpBuf[5]=encodeBcd(date.getMinutes());
		tmpBuf[6]=encodeBcd(date.getSeconds());
		
		// Type code 3 sends the seven clock bytes as the payload.
		writePackets=TelrinixCapDetectGetData(tmpBuf, 7, 3);
		
		if(writePackets!=null)
		{
			//打印数据包，调试用
			str=TelrinixTool.bytesToHexString(writePackets, writePackets.length);
			Log.d(logTag,St_FingerPrint.ALLATORIxDEMO("")+writePackets.length+St_FingerPrint.ALLATORIxDEMO("")+str);
			
			//保存读到的实际数据长度
			int real_read_len=0;
			//保存实际读到的数据
			byte[] receivePackets=new byte[512];
			//向设备发送指令并获取回应消息，实际收到的数据返回给real_read_len
			real_read_len=transmitAndReceive(writePackets, receivePackets);
			//有效数据，长度应该不小于13
			
			if(real_read_len>=13)
			{
				//解析数据包 解出有效数据
				str=TelrinixTool.bytesToHexString(receivePackets, real_read_len);
				Log.d(logTag,St_FingerPrint.ALLATORIxDEMO("")+real_read_len+St_FingerPrint.ALLATORIxDEMO("")+str);
				
				byte[] tmp=TelrinixCapDetectParseData(receivePackets, real_read_len);
				//指令回应检查，失败返回-1，成功则返回0
				real_read_len=checkAck(tmp);
				return real_read_len;

			}
			
		}
		
		//未向机具发送指令，或机具未返回数据
		return-1;
		
	}

	/**
	 * 
	 * @return ArrayList<String> 解释后的卡数据 每条字符串：“刷卡时间 刷卡面号”
	 */
	public ArrayList<String> TelrinixCapDetectRead()
	{
		// Returns null when no packet was built or the reply was too short. Returns an empty list
		// when parsing failed or yielded fewer than 8 bytes.
		ArrayList<String> retStr = null;
		
		//初始化数据包，该数据包根据指令不同各不相同
		byte[] writePackets;
		writePackets=TelrinixCapDetectGetData(null, 0, 0);
		
		if(writePackets!=null)
		{
			//保存读到的实际数据长度
			int real_read_len=0;
			//保存实际读到的数据
			byte[] receivePackets=new byte[512];
			//向设备发送指令并获取回应消息，实际收到的数据返回给real_read_len
			real_read_len=transmitAndReceive(writePackets, receivePackets);
			//有效数据，长度应该不小于13
			if(real_read_len>=13)
			{
				try {
					//解析数据包 解出有效数据
					byte[] tmp=TelrinixCapDetectParseData(receivePackets, real_read_len);
					int index=0;
					retStr=new ArrayList<String>();
					if(tmp==null||tmp.length<8)
					{
						if(tmp==null)
							Log.e(logTag,St_FingerPrint.ALLATORIxDEMO(""));
						else
							Log.e(logTag,St_FingerPrint.ALLATORIxDEMO("")+tmp.length);
						return retStr;
					}
					//每条记录8字节：7字节日期时间 + 1字节面号
					while(index<tmp.length)
					{
						// A trailing partial record is logged and skipped. For example, with 20
						// bytes, records start at 0 and 8, and at index 16 the test 23<20 fails.
						if(index+7<tmp.length)
						{
							String temp=formatDateTime(tmp,index);
							// The face number is appended as a signed decimal byte value.
							retStr.add(temp+" "+tmp[index+7]);
							
						}
						else
						{
							Log.e(logTag,St_FingerPrint.ALLATORIxDEMO("")+tmp.length);
						}
						
						index+=8;
					}
					
				} 
				catch (Exception e) {
					
					// The list is still returned, holding any records added before the exception.
					e.printStackTrace();
				}
			}
			
		}

		return retStr;
		
	}
	
	/**
	 * 
	 * @return String 成功返回版本号，否则返回null
	 */
	public String  TelrinixReadVersion()
	{
		String retStr=null;
		//初始化数据包，该数据包根据指令不同各不相同
		byte[] writePackets;
		// Type code 4 requests the firmware version.
		writePackets=TelrinixCapDetectGetData(null, 0, 4);
		if(writePackets!=null)
		{
			//保存读到的实际数据长度
			int real_read_len=0;
			//保存实际读到的数据
			byte[] receivePackets=new byte[512];
			//向设备发送指令并获取回应消息，实际收到的数据返回给real_read_len
			real_read_len=transmitAndReceive(writePackets, receivePackets);
			//有效数据，长度应该不小于13
			if(real_read_len>=13)
			{
				
				//解析数据包 解出有效数据
				byte[] tmp=TelrinixCapDetectParseData(receivePackets, real_read_len);
				if(tmp!=null)
				{
					TelrinixTool.showLog(logTag,tmp,tmp.length);
					// A one-byte payload is not taken as a version. Longer payloads are decoded
					// with the platform default charset.
					if(tmp.length>1)
					{
						retStr=new String(tmp);
						TelrinixTool.showLog(logTag,St_FingerPrint.ALLATORIxDEMO("")+retStr);
					}
				}
				
			}
			
		}
		
		return retStr;
		
	}

	/**
	 * 发送并接收数据，最多重试5次
	 * @param cmd 要发送的命令数据
	 * @param receivePackets 命令执行结果的数据
	 * @param isPower 是否需要先断电
	 * @param isRead 是否为读取模式
	 * @return 返回实际接收到的数据长度，不接收回应数据时返回-1
	 */
	public int sendAndReceive(byte[] cmd, byte[] receivePackets,boolean isPower,boolean isRead)
	{
		// With 5 retries, writeRetry runs from 0 to 5, so the command is sent at most 6 times.
		return sendAndReceive(cmd, receivePackets, isPower, isRead, 5);
	}
	
	/**
	 * 发送并接收数据
	 * @param cmd 要发送的命令数据
	 * @param receivePackets 命令执行结果的数据
	 * @param isPower 是否需要先断电
	 * @param isRead 是否为读取模式
	 * @param retryTime 最大重试次数
	 * @return 返回实际接收到的数据长度，不接收回应数据时返回-1
	 */
	public int sendAndReceive(byte[] cmd, byte[] receivePackets,boolean isPower,boolean isRead,int retryTime)
	{
		// Stays -1 only on the path where no reply is wanted.
		int iRetSend=-1;
		int timeoutms = 0;
		int receiveIndex=0;
		int tryTime;
		
		//每次发送后允许的最大读取次数
		if(isRead)
		{
			// overtime_cnt counts every poll and breaks only once it exceeds tryTime, so read mode
			// allows 31 polls and other modes allow 16.
			tryTime = 30;
		}
		else
		{
			tryTime = 15;
		}
		
		try {
			
			TelrinixTool.showLog(logTag,cmd,cmd.length);
			if(isPower)
			{
				// Calls the native power switch with true, waits 10 ms, calls it with false, then
				// waits 100 ms before the first send. An exception here is printed and sending
				// still goes ahead.
				TelrinixCapDetectSetPowerOn(true);
				//毫秒
				Thread.sleep(10);
				
				TelrinixCapDetectSetPowerOn(false);
				
				Thread.sleep(100);
			}
		
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		
		int writeRetry=0;
		//保证整个送达指令并接收回应至少执行一次，如果失败则按重试次数重新发送
		while (true)
		{
			device.TelrinixWrite(cmd, cmd.length, timeoutms);
			
			TelrinixTool.showLog(logTag,St_FingerPrint.ALLATORIxDEMO("")+cmd.length+St_FingerPrint.ALLATORIxDEMO("")+writeRetry);
			
			//判断是否需要接收回应数据
			if(receivePackets==null)
			{
				// With no reply buffer, the command is written once with no retry, and -1 is
				// returned.
				return iRetSend;
			}
			
			// Resetting the index on every attempt discards any partial reply from an earlier
			// send.
			Arrays.fill(receiveBuffer, (byte)0);
			receiveIndex=0;
		
			//小于0时读取数据的过程中发生了错误，等于0时说明超时时间内未读到数据，大于0则为读到的数据长度
			
			int overtime_cnt=0;
			//读到数据之后连续未读到数据的次数
			int read_data_overtime=0;
			while (true) {
				iRetSend=device.TelrinixRead(receiveBuffer, timeoutms);
				if(iRetSend>0)
				{
					int leftLen=receivePackets.length-receiveIndex;
					TelrinixTool.showLog(logTag,St_FingerPrint.ALLATORIxDEMO("")+String.valueOf(iRetSend)+St_FingerPrint.ALLATORIxDEMO("")
							+String.valueOf(leftLen)+St_FingerPrint.ALLATORIxDEMO("")+writeRetry);
					if(iRetSend>leftLen)
					{
						Log.e(logTag,St_FingerPrint.ALLATORIxDEMO("")+iRetSend
								+St_FingerPrint.ALLATORIxDEMO("")+leftLen);
						// Bytes beyond the caller's remaining capacity are dropped from this
						// chunk.
						iRetSend=leftLen;
					}
					System.arraycopy(receiveBuffer, 0, receivePackets, receiveIndex, iRetSend);
					receiveIndex+=iRetSend;
					//接收缓冲区已满
					if(receiveIndex==receivePackets.length)
					{
						break;
					}
					read_data_overtime=0;
				}
				//此次读取没读到东西
				else
				{
					// Empty polls before any data arrives only use up the poll budget. Once data
					// has arrived, the third empty poll in a row ends the reply.
					if(receiveIndex>0)
					{
						//已读到数据后连续多次未读到数据，认为接收完毕
						if(read_data_overtime>1)
						{	
							break;
						}
						read_data_overtime++;
					}
					
				}
			
				overtime_cnt++;
				if(overtime_cnt>tryTime)
				{
					break;
				}		
			}
				
			iRetSend=receiveIndex;
			//收到的数据太少也说明未达到命令要求，继续尝试发送接收命令
			if(((iRetSend > 10)&&(isRead==false)) ||((isRead == true)&&(iRetSend>0))) 

			{
				break;
			}
	
			// Post-increment: the check uses the old count, so the final failing attempt returns
			// its own short length.
			if (writeRetry++ >=retryTime) {				
				return iRetSend;				
			}
			
		}
		TelrinixTool.showLog(logTag,receivePackets,iRetSend);
		return iRetSend;
		
	}
}
