/*
 * Launches About, Help and Contact in turn and checks three things for each: its toolbar title,
 * the asset page its WebView loads, and that the button below the page finishes it. A second test
 * checks that Help's extra becomes a page anchor.
 */
package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// About, Help and Contact: toolbar, the asset page, and the button that dismisses them
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void eachPageShowsItsAssetAndDismisses() {
        // Each row holds the activity class, its title (which also names the asset file) and its
        // WebView id, so the loop casts back from Object.
        Object[][] pages = {{AboutActivity.class, "About", R.id.webview_about},
                {HelpActivity.class, "Help", R.id.webview_help}, {ContactActivity.class, "Contact", R.id.webview_contact}};
        for (Object[] page : pages) {
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = Robolectric.buildActivity((Class<AppCompatActivity>) page[0]).setup().get();
            WebView webView = activity.findViewById((Integer) page[2]);
            assertEquals(page[1], activity.getSupportActionBar().getTitle().toString());
            assertEquals("file:///android_asset/" + page[1] + "-en.html", shadowOf(webView).getLastLoadedUrl());
            // The button below the page
            ((ViewGroup) webView.getParent()).getChildAt(2).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void helpOpensAtTheGivenAnchor() {
        // The "key" extra ends up after the '#' of the loaded URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("key", "2FA");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/Help-en.html#2FA", shadowOf((WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());
    }
}
