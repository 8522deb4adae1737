/*
 * Rewrites URLEncoder's form encoding where it differs from component encoding.
 */
package com.velmedex.download;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class UrlEncoder {
    /** Encodes like JavaScript's encodeURIComponent: a space is %20 and ! ' ( ) ~ stay. */
    static String encodeURIComponent(String s) {
        try {
            // For example a b!(c) becomes a%20b!(c); a literal plus was already %2B, so only
            // spaces become %20.
            return URLEncoder.encode(s, DownloadConstants.strUTF8)
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // If the charset name is rejected, the text comes back unencoded.
            return s;
        }
    }
}
