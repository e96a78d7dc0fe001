/*
 * Shows the about screen: a version line, title and icon, plus buttons for OK, the EULA and the
 * market page of this package. A "more" text toggles the credits row between empty and a WebView
 * that loads the credits URL. isMore starts true, so the first build in onStart shows only the
 * "more" link. The stored activity supplies strings, starts intents and hosts the WebView. Every
 * click except more and buy clears it and dismisses the dialog.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;

public class AboutDialog extends ControlDialog implements View.OnClickListener {
	/**
	 * Main activity
	 */
	private Activity activity;
	/**
	 * Display more or less credits info
	 */
	private boolean isMore = true;
	
	/**
	 * Goes through doOnPrepare, which ignores the bundle, so the activity ends up stored just as
	 * in the other constructor.
	 */
	public AboutDialog(ControlActivity activity) {
		super(activity);
		doOnPrepare(activity, null);
	}
	
	public AboutDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public void doOnPrepare(ControlActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; the left icon set at the end
		// of onCreate depends on it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.about_dialog);
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(activity.getString(R.string.versionCellboxLite) + Me.getVersionName(activity));
		setTitle(R.string.about);
		
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);
		// Show EULA button
		Button eulaButton = (Button) findViewById(R.id.showEula);
		eulaButton.setOnClickListener(this);
		// Buy licensed version button
		Button buyButton = (Button) findViewById(R.id.buy);
		buyButton.setOnClickListener(this);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.cellbox);
	}
	
	@Override
	public void onStart() {
		// Rebuilds the credits row on every start, so it always matches the current isMore value.
		TextView more = (TextView) findViewById(R.id.more);
		more.setOnClickListener(this);
		inflateMoreOrLess();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.more) {
			// Example: isMore true, click, isMore false, so a WebView is added and the link shows
			// the "less" text; a second click empties the row again.
			isMore = !isMore;
			inflateMoreOrLess();
			return;
		} else if(v.getId() == R.id.showEula) {
			Eula.show(activity);
		} else if(v.getId() == R.id.buy) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
			activity.startActivity(i);
			// Returning here, as for more/less, keeps the dialog open and the activity reference
			// set. Every other click falls through to clear the activity and dismiss.
			return;
		}
		activity = null;
		this.dismiss();
	}

	/**
	 * Inflate credits
	 */
	private void inflateMoreOrLess() {
		TableRow creditsRow = (TableRow) findViewById(R.id.creditsRow);
		TextView more = (TextView) findViewById(R.id.more);
		// Clears the earlier WebView so repeated toggles never stack several children in the row.
		creditsRow.removeAllViews();
		// false means expanded: the live credits page is shown and the link offers to collapse it.
		if(!isMore) {
			WebView web = new WebView(activity);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSupportZoom(true);
			web.getSettings().setBuiltInZoomControls(true);
			web.setWebViewClient(new WebViewClient());
			web.loadUrl(activity.getString(R.string.creditsURL));
			creditsRow.addView(web);
			more.setText(Html.fromHtml(activity.getString(R.string.lessURL)));
		} else {
			more.setText(Html.fromHtml(activity.getString(R.string.moreURL)));
		}
	}

}
