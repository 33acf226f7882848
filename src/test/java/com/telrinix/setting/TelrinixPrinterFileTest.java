/*
 * Checks how TelrinixPrinterFile cuts a file into packets. The shared instance from getInstance is
 * opened, given a raw flag and drained with TelrinixGetSendData until it returns null. A failed
 * open or a close also leaves it returning null.
 */
package com.telrinix.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class TelrinixPrinterFileTest {
    private static File firmware(int size) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i holds i modulo 256, so any payload position can be checked against its offset
            // in the file.
            data[i] = (byte) i;
        }
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void networkPacketsAreBareAndNumbered() throws Exception {
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        // The open returns the packet count: 600 bytes make three packets of at most 256 payload
        // bytes, namely 256, 256 and 88.
        assertEquals(3, file.TelrinixOpen(firmware(600).getPath(), 3));
        file.TelrinixSetRawFlag(1);
        byte[] first = file.TelrinixGetSendData();
        file.TelrinixGetSendData();
        byte[] last = file.TelrinixGetSendData();
        // With raw flag 1 a packet is 3 header bytes plus 256 payload bytes; the first header is
        // 3, 0, 0 and its payload starts 0, 1, 2.
        assertEquals(259, first.length);
        assertArrayEquals(new byte[]{3, 0, 0, 0, 1, 2}, Arrays.copyOf(first, 6));
        // the last packet holds bytes 512..599 and is zero past them
        assertArrayEquals(new byte[]{3, 0, 2, 0, 1}, Arrays.copyOf(last, 5));
        // File byte 599 is 87 as a byte and sits at payload index 87; index 88 is padding.
        assertEquals(87, last[3 + 87]);
        assertEquals(0, last[3 + 88]);
        assertNull(file.TelrinixGetSendData());

        byte[] info = new byte[256];
        assertEquals(0, file.TelrinixUnpackagePecr(first, first.length, info));
        assertArrayEquals(Arrays.copyOfRange(first, 3, 259), info);
        // A length of 250, shorter than a full packet, is rejected with -1.
        assertEquals(-1, file.TelrinixUnpackagePecr(first, 250, info));
        file.TelrinixClose();
    }

    @Test
    public void usbPacketsArePaddedAndEndWithTheirXor() throws Exception {
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        assertEquals(1, file.TelrinixOpen(firmware(10).getPath(), 7));
        file.TelrinixSetRawFlag(0);
        byte[] packet = file.TelrinixGetSendData();
        // With raw flag 0 even a 10-byte file gives a 302-byte packet, and its last byte is the
        // XOR of the 301 bytes before it.
        assertEquals(302, packet.length);
        byte xor = 0;
        for (int i = 0; i < 301; i++) {
            xor ^= packet[i];
        }
        assertEquals(xor, packet[301]);
        file.TelrinixClose();
        assertNull(file.TelrinixGetSendData());
    }

    @Test
    public void missingOrEmptyFileMakesNoPackets() throws Exception {
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        assertEquals(-1, file.TelrinixOpen("/nonexistent/firmware.bin", 3));
        assertEquals(-1, file.TelrinixOpen(firmware(0).getPath(), 3));
        assertNull(file.TelrinixGetSendData());
    }
}
