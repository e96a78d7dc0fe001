/*
 * Shows a help page in a WebView and closes when the OK button is pressed.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import ru.evlatra.cellbox.android.controls.ControlActivity;

public class HelpActivity extends ControlActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Button b = (Button) findViewById(R.id.ok);
		b.setOnClickListener(this);
		WebView wv = (WebView) findViewById(R.id.helpHTML);
		// The URL is read from the helpDataURL string resource, so changing the page needs no code
		// change.
		wv.loadUrl(getString(R.string.helpDataURL));
	}

	public void onClick(View v) {
		this.finish();
	}

}
