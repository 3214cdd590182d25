package com.solravio.core;

import java.io.IOException;

import java.util.Base64;

/**
 * Class for encoding and decoding value strings for parameters.
 */
public class ParamCodec {

    /**
     * Encodes a parameter value into a 7-bit string. The bytes of both halves
     * of the value are interleaved; level 2 additionally scrambles them.
     * @param val input param value
     * @param level encoding level
     * @return encoded value
     */
    public static String encodeParam(String val, int level) {
        int l2 = val.length() / 2;
        StringBuffer b1 = new StringBuffer(val.substring(0, l2));
        StringBuffer b2 = new StringBuffer(val.substring(l2));
        b2.reverse();
        byte[] bytes1 = null;
        byte[] bytes2 = null;
        try {
            bytes1 = b1.toString().getBytes("UTF-8");
            bytes2 = b2.toString().getBytes("UTF-8");
        } catch (Exception ignore) {
        }
        int l1 = bytes1.length;
        int l22 = bytes2.length;
        int lm = l22 > l1 ? l22 : l1; // max
        byte[] bytes = new byte[lm * 2];
        for (int i = 0; i < lm; i++) {
            bytes[i * 2] = i >= l22 ? 0 : bytes2[i];
            bytes[i * 2 + 1] = i >= l1 ? 0 : bytes1[i];
        }
        if (level == 2) {
            for (int i = 0; i < bytes.length; i++) {
                if ((i % 3) == 0) {
                    bytes[i] ^= 0x65;
                }
            }
        }
        String valBase64 = Base64.getMimeEncoder().encodeToString(bytes);
        String s = "";
        return SqlUtil.replace(
                SqlUtil.replace(valBase64.replace('=', '@').replace('+',
                        '$'),
                        s, s, s),
                s, s, s);
    }

    /**
     * Decodes 7-bit param encoding by encodeParam.
     * @param param param value
     * @param level encoding level
     * @return decoded param value or null if it cannot be decoded
     */
    public static String decodeParam(String param, int level) {
        byte[] bytes = null;
        try {
            bytes = Base64.getMimeDecoder().decode(param
                    .replace('$', '+').replace('@', '='));
            if (level == 2) {
                for (int i = 0; i < bytes.length; i++) {
                    if ((i % 3) == 0) {
                        bytes[i] ^= 0x65;
                    }
                }
            }
            String s2 = "UTF-8";
            int lb2 = bytes.length / 2;
            byte[] b1 = new byte[lb2];
            byte[] b2 = new byte[lb2];
            int l2 = 0;
            int l1 = 0;
            for (int i = 0; i < lb2; i++) {
                b1[i] = bytes[i * 2 + 1];
                if (b1[i] == 0) {
                    break;
                }
                l1++;
            }
            for (int i = 0; i < lb2; i++) {
                b2[i] = bytes[i * 2];
                if (b2[i] == 0) {
                    break;
                }
                l2++;
            }
            String val1 = new String(b1, 0, l1, s2);
            String val2 = new String(b2, 0, l2, s2);
            StringBuffer val2pre = new StringBuffer(val2);
            val2pre.reverse();
            return val1 + (val2pre);
        } catch (IOException | IllegalArgumentException ex) {
        }
        return null;
    }

}
