/*
 * Only fixes the CommUdp constructor argument at 500; all other behaviour is CommUdp's.
 */
package com.telrinix.printer;

import com.telrinix.networt.CommUdp;

/** A wireless printer: the UDP port, whose type is already Wireless (5). */
public class Wireless extends CommUdp {
    public Wireless() {
        super(500);
    }
}
