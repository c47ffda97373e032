/*
 * Checks that MD5Util.toMd5 returns 32 upper-case hex digits, for ASCII input and for Chinese
 * input.
 */
package com.core.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

    @Test
    public void digestIsUpperCaseHexOfUtf8Bytes() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.toMd5("abc"));
        assertEquals("A7BAC2239FCDCB3A067903D8077C4A07", MD5Util.toMd5("中文"));
    }
}
