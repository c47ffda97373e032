/*
 * Hashes text to an uppercase hex MD5 string of 32 characters. toMd5 hashes the UTF-8 bytes and,
 * if no digest could be made, falls back to toMd5_2, which hashes the platform-default bytes. If
 * hashing fails there too, toMd5_2 returns the input itself after StringUtil.toUpperCase.
 */
package com.core.sdk.utils;

import java.security.MessageDigest;

public class MD5Util {
    public static String toMd5(String text) {
        byte[] digest = null;
        byte[] content = null;
        String md5Str = null;
        try {
            content = text.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(content);
        } catch (Exception e) {

        }
        if (null == digest || digest.length == 0) {
            md5Str = toMd5_2(text);
        } else {
            StringBuilder md5 = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Pads bytes below 0x10 with a leading zero, so 0x0A becomes "0a" and every byte
                // gives two digits.
                if ((b & 0xFF) < 0x10) {
                    md5.append("0");
                }
                md5.append(Integer.toHexString(b & 0xFF));
            }
            md5Str = md5.toString();
        }
        return StringUtil.toUpperCase(md5Str);
    }

    public static String toMd5_2(String str) {
        String md5 = str;

        // 用来将字节转换成 16 进制表示的字符
        char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            byte[] strTemp = str.getBytes();
            // 使用 MD5 创建 MessageDigest 对象
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char hexChars[] = new char[j * 2];
            int k = 0;
            // 从第一个字节开始，对 MD5。
            // 的每一个字节 转换成 16 进制字符的转换
            for (int i = 0; i < j; i++) {
                byte b = md[i];
                // b >>> 4 widens the signed byte to int, and & 0xf keeps only the high nibble;
                // byte 0xAB (-85) gives indexes 10 and 11, which spell "ab".
                hexChars[k++] = hexDigits[b >>> 4 & 0xf];
                hexChars[k++] = hexDigits[b & 0xf];
            }
            md5 = new String(hexChars);
        } catch (Exception e) {

        }

        // Also reached when hashing threw, because md5 still holds the input then.
        if (StringUtil.isEmpty(md5)) {
            md5 = str;
        }

        return StringUtil.toUpperCase(md5);
    }
}
