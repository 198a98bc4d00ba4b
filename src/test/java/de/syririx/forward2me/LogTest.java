package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

// Viewing and deleting log.txt
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private File writeLog() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "log.txt");
        Files.write(log.toPath(), "WhatsApp from Anna: hello\n".getBytes(StandardCharsets.UTF_8));
        return log;
    }

    @Test
    public void logIsShownWithSearchAndScrollMenu() throws Exception {
        File log = writeLog();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview_log);
        assertEquals("file:///" + log.getPath(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Log", activity.getSupportActionBar().getTitle().toString());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());

        LinearLayout searchBar = activity.findViewById(R.id.SearchBarId);
        activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        assertEquals(3, searchBar.getChildCount());
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        assertEquals(0, searchBar.getChildCount());
        assertEquals("Log", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void missingLogSaysSoAndOffersNoMenu() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("yet: file:"));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void deleteEmptiesTheLogOnYesOnly() throws Exception {
        File log = writeLog();
        long size = log.length();

        LogDeleteActivity cancelled = Robolectric.buildActivity(LogDeleteActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("is 0.0"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, log.length());
        assertTrue(cancelled.isFinishing());

        LogDeleteActivity confirmed = Robolectric.buildActivity(LogDeleteActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, log.length());
        assertTrue(confirmed.isFinishing());
    }
}
