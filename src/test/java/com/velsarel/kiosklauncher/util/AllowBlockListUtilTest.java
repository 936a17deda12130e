/*
 * Tests how AllowBlockListUtil.shouldLoadUrl uses the shared preferences to decide whether a
 * browser URL may load. Each test writes the allow-list or block-list switches and their
 * comma-separated URL lists into prefs(). It then checks the boolean result and, when an app
 * context is passed, the text of the toast shown on a refusal. The first test shows the allow list
 * matching on the URL's host or on host plus path start, and outranking the block list. The second
 * shows the block list's looser host matching and the URLs it lets through anyway.
 */
package com.velsarel.kiosklauncher.util;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarel.kiosklauncher.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllowBlockListUtilTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void allowListLetsOnlyItsUrlsThroughAndOverridesTheBlockList() {
        // With the allow list on but no allow URLs saved, even an ordinary https URL is refused.
        prefs().edit().putBoolean("browser_allow_list", true).apply();
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://shop.example.com/", app()));

        // Entries are split on commas and matched regardless of surrounding spaces and letter
        // case, so " Shop.Example.com " admits "SHOP.example.com".
        prefs().edit()
                .putString("browser_allow_list_urls", " Shop.Example.com , intranet.local")
                .putBoolean("browser_block_list", true).putString("browser_block_list_urls", "shop.example.com/admin").apply();
        // The block list is on and names this very path, yet the URL loads, because an allow-list
        // match wins.
        assertTrue(AllowBlockListUtil.shouldLoadUrl("https://SHOP.example.com/admin", app()));
        // A null context is accepted here in place of the app.
        assertTrue(AllowBlockListUtil.shouldLoadUrl("http://intranet.local/", null));

        // A match in the query string only does not count
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://evil.example.net/?next=shop.example.com", app()));
        // Passing a context makes a refusal show a toast naming the list and the refused URL.
        assertEquals("Allow List Deny - Url: https://evil.example.net/?next=shop.example.com", ShadowToast.getTextOfLatestToast());
        // nor one in another host's name or path
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://shop.example.com.evil.net/", null));
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://evil.net/intranet.local/", null));
    }

    @Test
    public void blockListRefusesItsUrlsButNeverTheHomeSiteOrFiles() {
        prefs().edit()
                .putBoolean("browser_block_list", true).putString("browser_block_list_urls", "games,example.com").apply();

        // Block entries match inside the host without regard to case, so "games" refuses
        // Games.example.net.
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://Games.example.net/", app()));
        assertEquals("Block List Deny - Url: https://Games.example.net/", ShadowToast.getTextOfLatestToast());
        // Unlike the allow list, the block list refuses a host that merely contains an entry, as
        // "example.com" does here.
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://example.com.evil.net/", app()));
        // This URL contains both block entries yet loads; the test name counts it as the home
        // site.
        assertTrue(AllowBlockListUtil.shouldLoadUrl("http://www.example.com/games", app()));
        // A file: URL loads even with "games" in its path.
        assertTrue(AllowBlockListUtil.shouldLoadUrl("file:///sdcard/games/index.html", app()));
        // A URL containing neither entry loads.
        assertTrue(AllowBlockListUtil.shouldLoadUrl("https://news.example.org/", app()));
    }
}
