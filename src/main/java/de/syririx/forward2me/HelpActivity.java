package de.syririx.forward2me;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import org.tinylog.Logger;

// Activity to show content of help page
public class HelpActivity extends AppCompatActivity  {

    /**
     * Takes a View so it can serve as a click handler; finishing the activity returns to the
     * previous screen.
     */
    public void dismiss(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String _language;
        String anchor = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Read optional anchor to jump to in the help page
        Bundle b = getIntent().getExtras();
        // The "key" extra names a section that is appended as a URL fragment, e.g. "usage" gives
        // "#usage".
        if(b != null)
            anchor = "#" + b.getCharSequence("key");

        // Configure toolbar with back button
        Toolbar toolbar = findViewById(R.id.toolbar_help);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.actionbar_title_help));
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show the help in matching language
        final WebView webview = this.findViewById(R.id.webview_help);
        try {
            // Keyed on the language of the default locale, lowercased, e.g. "de"; both branches
            // load the English page.
            _language = Locale.getDefault().getLanguage().toLowerCase();
            switch(_language) {
                case "de":
                    // This compares references. With no extras, anchor still holds the initial ""
                    // literal, so the test is false. A concatenated anchor is always a new string
                    // and tests true.
                    if (anchor != "") {
                        webview.loadUrl("file:///android_asset/Help-en.html" + anchor);
                    }
                    else {
                        webview.loadUrl("file:///android_asset/Help-en.html");
                    }
                    break;
                default:
                    if (anchor != "") {
                        webview.loadUrl("file:///android_asset/Help-en.html" + anchor);
                    }
                    else {
                        webview.loadUrl("file:///android_asset/Help-en.html");
                    }
                    break;
            }
        }
        catch (Exception e) {
            // Log error
            if (Utils.IsLoggingOn("normal",HelpActivity.this))
                try { Logger.tag("normal").error("Error: {}" ,e); }
                catch (Exception e1) {}
        }
    }
}
