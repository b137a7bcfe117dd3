package com.almetix.uniplugin_iapppdf;

import java.util.Locale;

public class FileSizeUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Formats a byte count with two decimals in the largest unit that keeps the value at least 1,
     * e.g. 1536 gives "1.50 KB" (or "1.50" without the unit).
     */
    public static String byteFormat(long bytes, boolean needUnit) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.US, "%.2f", value);
        return needUnit ? number + " " + UNITS[unit] : number;
    }
}
