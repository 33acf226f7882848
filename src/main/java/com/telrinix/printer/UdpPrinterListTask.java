/*
 * Runs on an executor. With no ip given it probes the address from
 * TelrinixPrinterManager.getLocalIpAddress. It returns an empty list when no address is known or
 * CommUdp.open fails.
 */
package com.telrinix.printer;

import android.content.Context;

import com.telrinix.networt.CommUdp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Sends a UDP probe to ip (or this network's broadcast address) and lists who answers. */
class UdpPrinterListTask implements Callable<List<String>> {
    private final String ipAddress;
    private final Context context;

    UdpPrinterListTask(String ipAddress, Context context) {
        this.ipAddress = ipAddress;
        this.context = context;
    }

    @Override
    public List<String> call() {
        List<String> names = new ArrayList<>();
        String ip = ipAddress != null ? ipAddress : TelrinixPrinterManager.getLocalIpAddress(context);
        CommUdp udp = new CommUdp(500);
        if (ip == null || udp.open(ip) != 0) {
            return names;
        }
        // The probe is a single zero byte.
        udp.writeData(new byte[1]);
        byte[] answer = new byte[256];
        int len;
        // each answer carries the sender's address after its text; a read that times out ends the list
        while ((len = udp.readData(answer, answer.length, 1)) > 0) {
            // Each read holds up to 256 bytes. Answers are trimmed and kept once each, in arrival
            // order, so a printer that answers twice is listed once.
            String name = new String(answer, 0, len).trim();
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        udp.close();
        return names;
    }
}
