package com.velsarel.kiosklauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.velsarel.kiosklauncher.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllowBlockListUtilTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutListsEveryPageLoads() {
        assertTrue(AllowBlockListUtil.shouldLoadUrl("https://anything.example.net/", context));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allowListLetsOnlyItsUrlsThroughAndOverridesTheBlockList() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("browser_allow_list", true).apply();
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://shop.example.com/", context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("browser_allow_list_urls", " Shop.Example.com , intranet.local")
                .putBoolean("browser_block_list", true).putString("browser_block_list_urls", "shop.example.com/admin").apply();
        assertTrue(AllowBlockListUtil.shouldLoadUrl("https://SHOP.example.com/admin", context));
        assertTrue(AllowBlockListUtil.shouldLoadUrl("http://intranet.local/", null));

        // A match in the query string only does not count
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://evil.example.net/?next=shop.example.com", context));
        assertEquals("Allow List Deny - Url: https://evil.example.net/?next=shop.example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockListRefusesItsUrlsButNeverTheHomeSiteOrFiles() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("browser_block_list", true).putString("browser_block_list_urls", "games,example.com").apply();

        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://Games.example.net/", context));
        assertEquals("Block List Deny - Url: https://Games.example.net/", ShadowToast.getTextOfLatestToast());
        assertFalse(AllowBlockListUtil.shouldLoadUrl("https://example.com.evil.net/", context));
        assertTrue(AllowBlockListUtil.shouldLoadUrl("http://www.example.com/games", context));
        assertTrue(AllowBlockListUtil.shouldLoadUrl("file:///sdcard/games/index.html", context));
        assertTrue(AllowBlockListUtil.shouldLoadUrl("https://news.example.org/", context));
    }
}
