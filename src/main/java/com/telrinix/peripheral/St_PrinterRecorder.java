/*
 * Holds the speed, chroma, print-length and cut-count counters, and a reversible character
 * transform that the three static aliases and decodeString share.
 */
package com.telrinix.peripheral;

public class St_PrinterRecorder {
    public static String ALLATORIxDEMO(String s) { return decodeString(s); }
    public static String decode(String s) { return decodeString(s); }
    public static String unscramble(String s) { return decodeString(s); }


    public int iSpeed = 0;                          //打印速度
    public int iChroma = 0;                         //浓度

    public int iPrnLength = 0;
    public int iCutCnt = 0;

    /**
     * Walks from the last character toward the first, XOR-ing characters alternately with 120 and
     * 4, so the last character always uses 120. For length 3, index 2 uses 120, index 1 uses 4 and
     * index 0 uses 120. For odd lengths, the inner check stops the loop after index 0. An empty
     * input returns an empty array-backed string without entering the loop.
     */
    public static String decodeString(String encoded) {
        int length = encoded.length();
        char[] decrypted = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            decrypted[i] = (char) (encoded.charAt(i) ^ 120); // 从末尾起交替异或 0x78 / 0x04
            if (--i < 0) break; // 处理奇数长度
            decrypted[i] = (char) (encoded.charAt(i) ^ 4);
        }
        return new String(decrypted);
    }
}
