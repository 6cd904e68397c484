package com.evsafen.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Makes any text a legal OkHttp header value: null becomes "", and '%' and every character outside
 * printable ASCII are written as %XX of their UTF-8 bytes.
 */
public class HeaderValueEncoder {

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 0x20 && c < 0x7f && c != '%') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
