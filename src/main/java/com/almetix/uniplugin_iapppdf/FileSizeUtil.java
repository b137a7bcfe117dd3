package com.almetix.uniplugin_iapppdf;

import java.util.Locale;

public class FileSizeUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Formats a byte count in the largest unit that keeps the value at least 1, with two decimals
     * above bytes: 1536 gives "1.50 KB" (or "1.50" without the unit), 602 gives "602 B".
     */
    public static String byteFormat(long bytes, boolean needUnit) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = unit == 0 ? String.valueOf(bytes) : String.format(Locale.US, "%.2f", value);
        return needUnit ? number + " " + UNITS[unit] : number;
    }
}
