/*
 * Reuses EthernetPort's connection code unchanged; only type() differs, reporting ComDevice.WiFi.
 */
package com.telrinix.printer;

import com.telrinix.networt.ComDevice;
import com.telrinix.networt.EthernetPort;

/** A network printer reached over WiFi: the Ethernet port under the WiFi type. */
public class WiFi extends EthernetPort {
    @Override
    public int type() {
        return ComDevice.WiFi;
    }
}
