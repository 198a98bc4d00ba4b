/*
 * Asks for confirmation before emptying the app's log file, log.txt in the external files
 * directory, showing its current size. The activity closes at once if the file does not exist.
 * Confirming truncates the file to zero length, keeping the file itself, and both buttons finish
 * the activity.
 */
package de.syririx.forward2me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LogDeleteActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A double, so the divisions below keep their fractional parts.
		double file_size = 0;

		final String path = getExternalFilesDir(null) + "/log.txt";

		File f = new File(path);

		if (f.exists())
		{
			file_size = f.length();
		}
		else
		{
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.pref_deletelogdialog_title));

		// Size is shown with three decimals in both units; for example 1572864 bytes reads
		// "1.500MB (1536.000KB)".
		builder.setMessage(getResources().getString(R.string.pref_deletelogdialog_text) +
                String.format("%.3f", file_size / (1024 * 1024)) + "MB (" + String.format("%.3f", file_size/1024) + "KB)");

		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                File f = new File(path);

                // Existence is checked again because the file may have gone while the dialog was
                // open.
                if (f.exists())
                {
                    RandomAccessFile raf;

                    try
                    {
                        raf = new RandomAccessFile(f, "rw");
                        // Truncating to zero length empties the file without deleting it, so the
                        // path stays valid for later logging.
                        raf.setLength(0);
                        raf.close();
                    }
                    catch(Error | IOException e)
                    {
                        // Error or IoException
                    }
                }

                // Runs whether or not the truncation succeeded, since failures are swallowed
                // above.
                finish();
            }
        });


		builder.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });

		AlertDialog alert = builder.create();

		alert.show();
	}
}
