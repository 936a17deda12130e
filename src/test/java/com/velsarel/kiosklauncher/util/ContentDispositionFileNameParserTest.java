/*
 * Tests ContentDispositionFileNameParser.parse, which turns a Content-Disposition header value
 * into a bare file name or throws IllegalArgumentException when none can be had. The cases cover
 * quoting, the encoded filename* form outranking filename in either order, charset fallback and
 * the removal of directory parts.
 */
package com.velsarel.kiosklauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ContentDispositionFileNameParserTest {

    @Test
    public void readsTheFileNameInEachForm() {
        assertEquals("report.csv", ContentDispositionFileNameParser.parse("attachment; filename=report.csv"));
        // Inside quotes, a semicolon and backslash-escaped quotes belong to the name, and the
        // later size parameter does not change the result.
        assertEquals("a;b \"c\".txt", ContentDispositionFileNameParser.parse("attachment; filename=\"a;b \\\"c\\\".txt\"; size=10"));
        // FILENAME* beats the plain filename even when written last and in capitals, and %C3%A9
        // decodes as UTF-8 to é.
        assertEquals("r\u00e9sum\u00e9.pdf",
                ContentDispositionFileNameParser.parse("attachment; filename=\"resume.pdf\"; FILENAME*=utf-8''r%C3%A9sum%C3%A9.pdf"));
        // The language tag between the two apostrophes is skipped.
        assertEquals("r\u00e9sum\u00e9.pdf",
                ContentDispositionFileNameParser.parse("attachment; filename*=UTF-8'en'r%C3%A9sum%C3%A9.pdf; filename=\"resume.pdf\""));
        // An unknown charset falls back to the plain name
        assertEquals("resume.pdf", ContentDispositionFileNameParser.parse("attachment; filename*=x-none''r%E9.pdf; filename=resume.pdf"));
    }

    @Test
    public void dropsPathsAndRefusesHeadersWithoutAName() {
        assertEquals("passwd", ContentDispositionFileNameParser.parse("attachment; filename=\"../../etc/passwd\""));
        // %2F and %5C decode to / and \ before directory parts are stripped, so both separators
        // count.
        assertEquals("x.txt", ContentDispositionFileNameParser.parse("attachment; filename*=UTF-8''..%2F..%5Cx.txt"));

        // The download then keeps the name guessed from the URL
        assertThrows(IllegalArgumentException.class, () -> ContentDispositionFileNameParser.parse("inline"));
        // A name that is only ".." or ends in a slash leaves nothing after stripping and is
        // refused like a missing one.
        assertThrows(IllegalArgumentException.class, () -> ContentDispositionFileNameParser.parse("attachment; filename=\"..\""));
        assertThrows(IllegalArgumentException.class, () -> ContentDispositionFileNameParser.parse("attachment; filename=\"dir/\""));
    }
}
