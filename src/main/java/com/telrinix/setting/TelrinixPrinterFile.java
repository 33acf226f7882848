/*
 * One shared instance holds one file at a time. TelrinixOpen loads the file whole and resets the
 * packet counter, TelrinixSetRawFlag picks the packet form, and each TelrinixGetSendData call
 * returns the next packet until it returns null. TelrinixUnpackagePecr works the other way, taking
 * the data block out of a received packet.
 */
package com.telrinix.setting;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Cuts a firmware file into the packets a device takes. A packet is a 3-byte header (mode,
 * packet number high, low) and 256 data bytes: 259 bytes as the network sends it bare; over USB
 * it is padded to 301 bytes and ends with the XOR of those, 302 in all.
 */
public class TelrinixPrinterFile {
    private static final int DATA_SIZE = 256;
    private static final int HEAD_SIZE = 3;
    private static final int USB_SIZE = 302;
    private static TelrinixPrinterFile instance = null;
    private byte[] content = null;
    private int mode = 0;
    /**
     * Index of the next packet to build; TelrinixClose, and so every TelrinixOpen, resets it to 0.
     */
    private int next = 0;
    private int rawFlag = 0;

    private TelrinixPrinterFile() {
    }

    public static synchronized TelrinixPrinterFile getInstance() {
        if (instance == null) {
            instance = new TelrinixPrinterFile();
        }
        return instance;
    }

    /** @return the number of packets the file makes, -1 when it can't be read or is empty */
    public int TelrinixOpen(String path, int mode) {
        // Closing first means a failed read leaves content null, so TelrinixGetSendData returns
        // null.
        TelrinixClose();
        try (InputStream in = new FileInputStream(path)) {
            // readAllBytes is only on Android from API 33; minSdk is 21.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            content = out.toByteArray();
        } catch (Exception e) {
            return -1;
        }
        this.mode = mode;
        // Rounds up: a 1000-byte file gives (1000 + 255) / 256 = 4 packets, the last holding 232
        // bytes. An empty file returns -1, and TelrinixGetSendData then sends nothing.
        return content.length > 0 ? (content.length + DATA_SIZE - 1) / DATA_SIZE : -1;
    }

    public void TelrinixSetRawFlag(int flag) {
        rawFlag = flag;
    }

    public byte[] TelrinixGetSendData() {
        if (content == null || next * DATA_SIZE >= content.length) {
            return null;
        }
        byte[] packet = new byte[rawFlag == 1 ? HEAD_SIZE + DATA_SIZE : USB_SIZE];
        packet[0] = (byte) mode;
        // The packet number keeps only 16 bits; packet 300 is stored as 0x01, 0x2C.
        packet[1] = (byte) (next >> 8);
        packet[2] = (byte) next;
        int offset = next * DATA_SIZE;
        // A short last packet keeps zeros after its data, because a new array starts zeroed.
        System.arraycopy(content, offset, packet, HEAD_SIZE, Math.min(DATA_SIZE, content.length - offset));
        next++;
        if (rawFlag != 1) {
            // XORs bytes 0 to 300 into byte 301, which starts at 0; the zero padding leaves the
            // result unchanged.
            for (int i = 0; i < USB_SIZE - 1; i++) {
                packet[USB_SIZE - 1] ^= packet[i];
            }
        }
        return packet;
    }

    public void TelrinixClose() {
        content = null;
        next = 0;
    }

    /** @return 0 when in holds a whole packet, whose data block is copied into out */
    public int TelrinixUnpackagePecr(byte[] in, int len, byte[] out) {
        if (in == null || len < HEAD_SIZE + DATA_SIZE || out == null || out.length < DATA_SIZE) {
            return -1;
        }
        // Only the lengths are checked; the header and any XOR byte are not.
        System.arraycopy(in, HEAD_SIZE, out, 0, DATA_SIZE);
        return 0;
    }
}
