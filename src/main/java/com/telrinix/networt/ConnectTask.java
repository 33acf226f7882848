/*
 * Performs an EthernetPort's blocking TCP connect on the pool thread and writes the streams and
 * connected flag straight into the port's fields. Returns 0 on success or -2 on an I/O failure.
 */
package com.telrinix.networt;

import com.telrinix.util.LogThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

class ConnectTask implements Callable<Integer>
{
	final EthernetPort port;

	ConnectTask(EthernetPort port)
	{
		this.port = port;
	}

	@Override
	public Integer call() throws Exception
	{
		int iResult;

		try
		{
			if (!port.socket.isConnected())
			{
				port.socket.connect(new InetSocketAddress(port.host, port.port), port.connectTimeout);
				port.logDebug(FutureThreadPool.decodeString(""));
			}

			iResult = 0;
			port.input = port.socket.getInputStream();
			port.output = port.socket.getOutputStream();
			port.connected = true;
			port.logDebug(LogThread.decodeString(""));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			iResult = -2;

			try
			{
				// The failed socket is closed and nulled, so the port's next open creates a fresh
				// Socket.
				port.socket.close();
				port.socket = null;
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
			}
		}

		return iResult;
	}
}
