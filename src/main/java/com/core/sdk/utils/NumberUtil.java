/*
 * Both overloads round half up through a BigDecimal built from the number's decimal text, so
 * 12.345 rounds on its written digits rather than on the binary double just below it; the result
 * is converted back to a float.
 */
package com.core.sdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

    /** Rounds half up to two decimals: 12.345 gives 12.35. */
    public static float formatNumber(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /** Rounds half up to the given number of decimals: (1.25f, 1) gives 1.3. */
    public static float formatNumber(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
