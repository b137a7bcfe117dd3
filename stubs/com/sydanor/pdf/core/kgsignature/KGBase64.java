// Stand-in for the native PDF engine's base64 codec (com.sydanor.pdf.core.kgsignature).
// Plain base64 whose 65-character table can be replaced: characters 0..63 are the digits,
// character 64 is the padding. Default: the standard table "A-Za-z0-9+/" with "=".
package com.sydanor.pdf.core.kgsignature;

import java.io.ByteArrayOutputStream;

public class KGBase64 {
    private String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    public void setBase64Table(String table) {
        this.table = table;
    }

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            int v = (data[i] & 0xff) << 16;
            if (n > 1) v |= (data[i + 1] & 0xff) << 8;
            if (n > 2) v |= data[i + 2] & 0xff;
            for (int k = 0; k < 4; k++) {
                sb.append(k <= n ? table.charAt((v >> (18 - 6 * k)) & 0x3f) : table.charAt(64));
            }
        }
        return sb.toString();
    }

    /** Decodes; characters outside the table (line breaks, spaces) are skipped, padding ends the data. */
    public byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        char pad = table.charAt(64);
        int v = 0, bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == pad) break;
            int d = table.indexOf(c);
            if (d < 0 || d > 63) continue;
            v = (v << 6) | d;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((v >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    public byte[] decode(byte[] text) {
        return decode(new String(text, java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
