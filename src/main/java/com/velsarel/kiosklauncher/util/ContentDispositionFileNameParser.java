package com.velsarel.kiosklauncher.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Reads the file name from a Content-Disposition header (RFC 6266). An extended
 * filename*=charset'lang'pct-encoded parameter is preferred over a plain filename="..." or
 * filename=token one. Any path in the name is dropped.
 */
public class ContentDispositionFileNameParser {

    /**
     * Throws IllegalArgumentException when the header holds no usable file name, so the caller
     * keeps the name it already guessed.
     */
    public static String parse(String contentDisposition) {
        String fileName = null;
        String extFileName = null;

        int length = contentDisposition.length();
        int i = 0;
        while (i < length) {
            // Parameter name, up to '=' or the next ';'
            int nameStart = i;
            while (i < length && contentDisposition.charAt(i) != '=' && contentDisposition.charAt(i) != ';') {
                i++;
            }
            String name = contentDisposition.substring(nameStart, i).trim().toLowerCase();

            if (i < length && contentDisposition.charAt(i) == '=') {
                i++;
                while (i < length && contentDisposition.charAt(i) == ' ') {
                    i++;
                }

                StringBuilder value = new StringBuilder();
                if (i < length && contentDisposition.charAt(i) == '"') {
                    // Quoted string: a backslash escapes the next character
                    i++;
                    while (i < length && contentDisposition.charAt(i) != '"') {
                        if (contentDisposition.charAt(i) == '\\' && i + 1 < length) {
                            i++;
                        }
                        value.append(contentDisposition.charAt(i));
                        i++;
                    }
                    // Skip the closing quote and anything up to the next ';'
                    while (i < length && contentDisposition.charAt(i) != ';') {
                        i++;
                    }
                } else {
                    while (i < length && contentDisposition.charAt(i) != ';') {
                        value.append(contentDisposition.charAt(i));
                        i++;
                    }
                }

                if (name.equals("filename*")) {
                    extFileName = decodeExtValue(value.toString().trim());
                } else if (name.equals("filename")) {
                    fileName = value.toString().trim();
                }
            }

            // Step over the ';'
            i++;
        }

        String result = (extFileName != null) ? extFileName : fileName;
        if (result != null) {
            // Keep only the last path segment, for either separator
            result = result.substring(Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\')) + 1).trim();
        }

        if (result == null || result.isEmpty() || result.equals(".") || result.equals("..")) {
            throw new IllegalArgumentException("No file name in Content-Disposition: " + contentDisposition);
        }

        return result;
    }

    /**
     * Decodes an RFC 5987 ext-value such as UTF-8''na%C3%AFve.txt. Returns null if the value is
     * malformed or its charset is unknown, so the plain filename parameter is used instead.
     */
    private static String decodeExtValue(String extValue) {
        int firstQuote = extValue.indexOf('\'');
        int secondQuote = (firstQuote < 0) ? -1 : extValue.indexOf('\'', firstQuote + 1);
        if (secondQuote < 0) {
            return null;
        }

        try {
            Charset charset = Charset.forName(extValue.substring(0, firstQuote).trim());
            String encoded = extValue.substring(secondQuote + 1);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < encoded.length(); i++) {
                char c = encoded.charAt(i);
                if (c == '%' && i + 2 < encoded.length()) {
                    bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(c);
                }
            }
            return new String(bytes.toByteArray(), charset);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
