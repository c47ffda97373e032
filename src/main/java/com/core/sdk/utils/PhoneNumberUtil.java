/*
 * Sorts a mainland mobile number into a carrier by its first three digits, checked against three
 * fixed prefix lists. Despite its name the method returns a Phone_Type, never a boolean, and
 * anything that does not match ends as other.
 */
package com.core.sdk.utils;

import java.util.Arrays;
import java.util.List;

public class PhoneNumberUtil {

    /** The carrier of a mainland mobile number: China Mobile, Unicom, Telecom, or none of them. */
    public enum Phone_Type {
        yidong, liantong, dianxin, other
    }

    private static final List<String> YIDONG = Arrays.asList(
            "134", "135", "136", "137", "138", "139", "147", "148", "150", "151", "152", "157", "158",
            "159", "165", "172", "178", "182", "183", "184", "187", "188", "195", "197", "198");
    private static final List<String> LIANTONG = Arrays.asList(
            "130", "131", "132", "145", "146", "155", "156", "166", "167", "171", "175", "176", "185",
            "186", "196");
    private static final List<String> DIANXIN = Arrays.asList(
            "133", "149", "153", "173", "174", "177", "180", "181", "189", "190", "191", "193", "199");

    /** The carrier by the first three digits of an 11-digit number; anything else is other. */
    public static Phone_Type isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return Phone_Type.other;
        }
        // Only the ends are trimmed: " 13812345678 " passes, but inner spaces, dashes or a leading
        // country code fail the match below.
        String number = phoneNumber.trim();
        // Exactly eleven digits with a leading 1; ten digits, or a letter anywhere, gives other.
        if (!number.matches("1\\d{10}")) {
            return Phone_Type.other;
        }
        // The lists are checked in order, and a prefix found in none of them, such as "140", falls
        // through to other.
        String prefix = number.substring(0, 3);
        if (YIDONG.contains(prefix)) {
            return Phone_Type.yidong;
        } else if (LIANTONG.contains(prefix)) {
            return Phone_Type.liantong;
        } else if (DIANXIN.contains(prefix)) {
            return Phone_Type.dianxin;
        }
        return Phone_Type.other;
    }
}
