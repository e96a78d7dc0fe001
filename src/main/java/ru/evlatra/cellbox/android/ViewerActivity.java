/*
 * Shows the beginning of a file as plain text when started with the ACTION_VIEW_FILE action. The
 * file URI comes from the "extra.fileUri" extra; a missing or blank URI, or any other action,
 * leaves the viewer empty.
 */
package ru.evlatra.cellbox.android;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.file.FileUtils;

/**
 * Viewer controls.
 * 
 */
public class ViewerActivity extends ControlActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer);

        String action = getIntent().getAction();
        if (action != null)
        {
            if (action.equalsIgnoreCase(Constants.ACTION_VIEW_FILE))
            {
                String uriString = null;
                long id = -1L;

                Bundle extras = getIntent().getExtras();

                // The URI is read as a string and parsed only if it is not blank.
                uriString = extras.getString("extra.fileUri");
                id = extras.getLong("extra.rawId", -1L);

                if (uriString != null && uriString.trim().length() != 0)
                {
                    // The view is cast to SimpleTextView and passed on as a plain TextView.
                    TextView tv = (SimpleTextView) findViewById(R.id.textViewer);
                    inflateFile(Uri.parse(uriString), tv);
                }
            }
        }
    }

    /**
     * Inflate file to text view field from saved file.
     * 
     * @param fileUri
     *            The {@link Uri} of file.
     * @param field
     *            The text view field.
     */
    private void inflateFile(Uri fileUri, TextView field)
    {
        // The URI is resolved to a local File before reading.
        File file = FileUtils.getFile(fileUri);
        try
        {
            StringBuilder source = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default.
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
            // at most 32768 characters are shown
            for (int i = 0; i < 32768; i++)
            {
                // Reads one character at a time; -1 marks end of file, so shorter files stop
                // early.
                int c = reader.read();
                if (c == -1)
                {
                    break;
                }
                source.append((char) c);
            }
            field.setText(source.toString());
        } catch (Exception e)
        {
            Log.v(TAG, "I/O error while reading file " + fileUri.toString()); //$NON-NLS-1$
            return;
        }
    }
}
