/*
 * Builds order numbers for recharge records from the current local time and one shared Random; it
 * keeps no other state, so calls need no order.
 */
package com.pelverix.pay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

// Alipay recharge; billing can't run here, so only its order numbering is used (for recharge records).
public class PayForAlipayTask {

    private static final Random random = new Random();

    /** A new order number: the time to the second and five random digits, e.g. 20250601123045 + 04217. */
    public static String createOrderId() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // %05d pads the draw to five digits, so nextInt returning 42 gives 00042 and every id is
        // 19 characters; ids made in the same second differ only in this part.
        return time + String.format(Locale.US, "%05d", random.nextInt(100000));
    }
}
