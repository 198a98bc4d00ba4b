/*
 * Shows the app's log file, log.txt in the external files directory, inside a WebView. A find bar
 * built on demand in the toolbar container searches it, and option menu items toggle the search
 * and jump to the top or page down. If the file is missing, a dialog explains where the log would
 * be, and the emptyLog flag keeps the menu empty. The WebView stays hidden behind a loading panel
 * until the page has fully loaded.
 */
package de.syririx.forward2me;

import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.tinylog.Logger;

public class LogActivity extends AppCompatActivity
{
    /**
     * Assigned only when setContentView succeeds; the menu handlers assume it is set.
     */
    WebView webView;
    private static final int SEARCH_MENU_ID = Menu.FIRST;
    private static final int SCROLL_UP_MENU_ID = Menu.FIRST + 1;
    private static final int SCROLL_DOWN_MENU_ID = Menu.FIRST + 2;

    /**
     * The last term sent to findAllAsync. The arrows compare the box text against it to choose
     * between stepping to the next match and starting a new search.
     */
    private String lastSearched = "";
    /**
     * Assigned on the first call to search() and reused by the menu to remove the find bar.
     */
    private LinearLayout container;
    private EditText findBox;
    private TextView upArrow, downArrow;

    /**
     * Set when the log file does not exist, and read by onCreateOptionsMenu to add no items.
     */
    private boolean emptyLog = false;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Created before the layout, so onOptionsItemSelected can call isShown() on it before
        // search() has attached it anywhere.
        findBox = new EditText(this);

        try
		{
			setContentView(R.layout.activity_log);
		}
		catch (Exception e)
		{
			if (Utils.IsLoggingOn("normal", this))
            {
                try
                {
                    Logger.tag("normal").error("Error: {}", e);
                }
                catch (Exception ex)
                {
                    // no exception should be thrown
                }
            }

            // Stops setup when the layout cannot be inflated, leaving webView and the toolbar
            // unset.
            return;
		}

        Toolbar toolbar = findViewById(R.id.toolbar_log);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.actionbar_title_log));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = findViewById(R.id.webview_log);

		webView.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// onPageFinished can fire before the page is fully loaded, so the panel is swapped
				// for the WebView only once progress reaches 100.
				if(webView.getProgress() == 100)
				{
					findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		            webView.setVisibility(View.VISIBLE);
				}
			}
		});

		String log = getExternalFilesDir(null) + "/log.txt";

        String logURL = "file:///" + getExternalFilesDir(null) + "/log.txt";

		File checkFile = new File(log);

		if (!checkFile.exists())
		{
            Utils.showDialog(this, getResources().getString(R.string.pref_viewlogdialog_title),
                    getResources().getString(R.string.pref_viewlogdialog_text) + logURL);

            // Recorded so onCreateOptionsMenu shows no search or scroll items for a missing log.
            emptyLog = true;
		}
		else
		{
			webView.getSettings().setAllowFileAccess(true);

			try
			{
				webView.loadUrl(logURL);

				// Kept invisible until onPageFinished reports full progress and reveals it.
				webView.setVisibility(View.INVISIBLE);
			}
			catch (Exception e)
			{
				if (Utils.IsLoggingOn("normal", this))
	            {
	                try
	                {
	                    Logger.tag("normal").error("Error: {}", e);
	                }
	                catch (Exception ex)
	                {
	                    // no exception should be thrown
	                }
	            }
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	super.onCreateOptionsMenu(menu);

    	if (!emptyLog)
        {
            // The search item is in group 0 and both scroll items in group 1.
            menu.add(0, SEARCH_MENU_ID, Menu.NONE, getResources().getString(R.string.logmenu_search));

            menu.add(1, SCROLL_UP_MENU_ID, Menu.NONE, getResources().getString(R.string.logmenu_scrollup));

            menu.add(1, SCROLL_DOWN_MENU_ID, Menu.NONE, getResources().getString(R.string.logmenu_scrolldown));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
    	int id = item.getItemId();

        switch(id)
		{
			case SEARCH_MENU_ID:

				// A visible find bar means this selection closes it. The box is cleared, the
				// highlights are removed, the box and both arrows come out of the container, and
				// the toolbar title is restored; otherwise search() builds the bar.
				if (findBox.isShown())
				{
					findBox.setText("");
					webView.clearMatches();
					container.removeView(findBox);
					container.removeView(upArrow);
					container.removeView(downArrow);
					getSupportActionBar().setTitle(getResources().getString(R.string.actionbar_title_log));
				}
				else
				{
					search();
				}

				return true;

			case SCROLL_UP_MENU_ID:
                // Jumps straight to the top of the log.
                webView.scrollTo(0, 0);
                return true;

			case SCROLL_DOWN_MENU_ID:
                // With true, pageDown goes to the bottom of the page rather than one page down.
                webView.pageDown(true);
                return true;

			default:
                return false;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
    	super.onPrepareOptionsMenu(menu);
    	return true;
    }

     public void dismiss(View arg0)
	{
    	finish();
	}

	/**
	 * Builds the find bar in the toolbar container: the text box plus up and down arrow TextViews,
	 * sized by the display width in pixels. Fresh arrows are created on each call; the text box is
	 * reused. It also installs the touch and find listeners that drive WebView's find-in-page.
	 */
	public void search()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;

		container = findViewById(R.id.SearchBarId);

		// The title is blanked so the find bar has the toolbar's room.
		getSupportActionBar().setTitle("");

		findBox.setMinEms(30);
		findBox.setSingleLine(false);
		findBox.setHint(getResources().getString(R.string.logmenu_search_box));
		findBox.setInputType(InputType.TYPE_CLASS_TEXT);
		findBox.setTextColor(ContextCompat.getColor(this, R.color.white));
        findBox.setHintTextColor(ContextCompat.getColor(this, R.color.grey1));

		container.addView(findBox);

		upArrow = new TextView(this);
		upArrow.setTextColor(ContextCompat.getColor(this, R.color.white));

		container.addView(upArrow);

		downArrow = new TextView(this);
        downArrow.setTextColor(ContextCompat.getColor(this, R.color.white));

		container.addView(downArrow);

		// Width buckets pick the sizes; for example a 720 px wide display takes the second branch,
		// giving a 350 px box and 100 px arrows.
		if (width <= 480)
		{
			findBox.setWidth(250);
			upArrow.setWidth(50);
			upArrow.setText("\u25B2");
			upArrow.setTextSize(36);
			downArrow.setWidth(50);
			downArrow.setText("\u25BC");
			downArrow.setTextSize(36);
		}
		else if(width <= 720)
		{
			findBox.setWidth(350);
			upArrow.setWidth(100);
			upArrow.setText("\u25B2");
			upArrow.setTextSize(36);
			downArrow.setWidth(100);
			downArrow.setText("\u25BC");
			downArrow.setTextSize(36);
		}
		else if(width <= 1080)
		{
			findBox.setWidth(500);
			upArrow.setWidth(200);
			upArrow.setText("\u25B2");
			upArrow.setTextSize(36);
			upArrow.setPadding(40, 0, 0, 0);
			downArrow.setWidth(200);
			downArrow.setText("\u25BC");
			downArrow.setTextSize(36);
		}
		else if(width <= 1440)
		{
			findBox.setWidth(600);
			upArrow.setWidth(250);
			upArrow.setText("\u25B2");
			upArrow.setTextSize(24);
			upArrow.setPadding(70, 0, 0, 0);
			downArrow.setWidth(250);
			downArrow.setText("\u25BC");
			downArrow.setTextSize(24);
		}
		else
		{
			findBox.setWidth(800);
			upArrow.setWidth(250);
			upArrow.setText("\u25B2");
			upArrow.setTextSize(24);
			upArrow.setPadding(70, 0, 0, 0);
			downArrow.setWidth(250);
			downArrow.setText("\u25BC");
			downArrow.setTextSize(24);
		}

		findBox.requestFocus();

		upArrow.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Utils.hideKeyboardFrom(v.getContext(), v);

					// The same text as before steps backwards through the existing matches; new
					// text starts a fresh search and becomes lastSearched.
					if(lastSearched.equals(findBox.getText().toString()))
					{
						webView.findNext(false);
					}
					else
					{
						lastSearched = findBox.getText().toString();
						webView.findAllAsync(lastSearched);
					}
				}

				// Returning false leaves the touch event unconsumed, so the view's normal handling
				// still runs.
				return false;
			}
		});

		downArrow.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Utils.hideKeyboardFrom(v.getContext(), v);

					if(lastSearched.equals(findBox.getText().toString()))
					{
						// Same logic as the up arrow, but findNext(true) steps forward.
						webView.findNext(true);
					}
					else
					{
						lastSearched = findBox.getText().toString();
						webView.findAllAsync(lastSearched);
					}
				}

				return false;
			}

		});

		webView.setFindListener(new WebView.FindListener()
		{
			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting)
			{
				// Only the final count is shown, so toasts are not repeated while WebView is still
				// counting.
				if(!isDoneCounting)
				{
					return;
				}

				String message = "0/0";

				if (numberOfMatches > 0)
				{
                    // activeMatchOrdinal is zero-based, so the second of five matches reads "2/5";
                    // with no matches the text stays "0/0".
                    message = Integer.toString(activeMatchOrdinal + 1) + "/" + Integer.toString(numberOfMatches);
				}

				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.find_matches) + ": " + message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
