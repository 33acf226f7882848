/*
 * Repeatedly sends a probe over the setting's UDP port and collects printer replies until the
 * deadline is near. Each round sends the probe, then reads up to 255 replies. Those longer than 30
 * bytes are parsed, checked against the results list for duplicates, and reported through the
 * callback with the search id. onSearchFinish is reported when the loop ends.
 */
package com.telrinix.networt;

import com.telrinix.peripheral.St_PrinterRecorder;
import com.telrinix.util.LogThread;

class PrinterSearchTask implements Runnable
{
	final IPSetting setting;
	private final int timeoutSeconds;
	private final byte[] probe;
	private final int searchId;

	PrinterSearchTask(IPSetting setting, int timeoutSeconds, byte[] probe, int searchId)
	{
		this.setting = setting;
		this.timeoutSeconds = timeoutSeconds;
		this.probe = probe;
		this.searchId = searchId;
	}

	@Override
	public void run()
	{
		int remainingCycles = this.timeoutSeconds;
		byte[] response = new byte[64];
		// With timeoutSeconds of zero or less the deadline is -1, so remaining is negative and the
		// search stops after one round.
		long deadline = remainingCycles > 0 ? System.currentTimeMillis() + this.timeoutSeconds * 1000 : -1L;

		while (true)
		{
			setting.udpPort.writeData(this.probe);
			int readsLeft = 255;
			int misses = 0;

			while (readsLeft > 0)
			{
				readsLeft--;
				int len = setting.udpPort.readData(response, response.length, 1);

				// a reply longer than 30 bytes is a printer answer
				if (len > 30)
				{
					String printer = setting.parseResponse(response, len);

					if (!setting.results.contains(printer))
					{
						setting.results.add(printer);

						if (setting.callback != null)
							setting.callback.onSearchPrinter(printer, this.searchId);
					}
					continue;
				}

				// stop reading after the third empty read
				if (misses > 1)
					break;

				misses++;
			}

			long remaining = deadline - System.currentTimeMillis();

			// Stops once under 500 ms remain, or when the round count from timeoutSeconds runs
			// out.
			if (remaining < 500L)
			{
				setting.logInfo(LogThread.decodeString("") + this.timeoutSeconds + St_PrinterRecorder.decodeString("") + remaining);
			}
			else if (--remainingCycles > 0)
			{
				continue;
			}

			break;
		}

		if (setting.callback != null)
			setting.callback.onSearchFinish(this.searchId);
	}
}
