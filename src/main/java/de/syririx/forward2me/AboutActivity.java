package de.syririx.forward2me;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import org.tinylog.Logger;

// Activity to display content of "About" page
public class AboutActivity extends AppCompatActivity {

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

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Configure toolbar with back button
        Toolbar toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.actionbar_title_about));
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show 'About' page in matching language
        final WebView webview = this.findViewById(R.id.webview_about);
        try {
            // Keyed on the country code of the default locale, lowercased, e.g. "DE" becomes "de".
            _language = Locale.getDefault().getCountry().toLowerCase();
            switch(_language) {
                // Both branches load the same English asset, so every locale shows this page.
                case "de":
                    webview.loadUrl("file:///android_asset/About-en.html");
                    break;
                default:
                    webview.loadUrl("file:///android_asset/About-en.html");
                    break;
            }
        }
        catch (Exception e) {
            // Log error
            if (Utils.IsLoggingOn("normal",AboutActivity.this))
                try { Logger.tag("normal").error("Error: {}" ,e); }
                catch (Exception e1) {}
        }
    }
}
