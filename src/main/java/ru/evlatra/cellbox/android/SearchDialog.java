/*
 * Collects a search string and a case-sensitivity choice, then hands a SearchClause to the parent
 * activity through setControlBundle before dismissing. The constructor runs doOnPrepare, which
 * matches the bundle's "key.folder" id against the storage's folder list and falls back to the
 * root folder. OK with empty text leaves the dialog open, while Cancel passes a null bundle.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.List;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleCheckBox;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.SearchClause;

/**
 * <code>SearchDialog</code> is presented when user enters
 * a string to search the index.
 */
public class SearchDialog extends ControlDialog implements View.OnClickListener {
	/**
	 * Set only when OK is pressed with non-empty text.
	 */
	private boolean isCaseSensitive;
	/**
	 * Stays null when no bundle is given, because the folder lookup runs only for a non-null
	 * bundle.
	 */
	private Folder currentFolder;
	private ControlActivity activity;

	/**
	 * Performs all needed operations before the dialog is prepared.
	 * 
	 * @param activity parent activity
	 * @param bundle bundle that is set as parameter
	 */
	@Override
	public void doOnPrepare(ControlActivity activity, Bundle bundle) {
		this.activity = activity;
		setOnDismissListener(activity);
		if (bundle != null) {
			// A missing key yields 0, and 0 is then compared with the folder ids like any other
			// id.
			long id = bundle.getLong("key.folder");
			Folder folder;
			currentFolder = null;
			// A linear scan takes the first folder whose id matches.
			List<Folder> folders = Me.getMe().getStorage().readFolders(activity);
			for (int i = 0; i < folders.size(); i++) {
				folder = folders.get(i);
				if (folder.getId() == id) {
					currentFolder = folder;
					break;
				}
			}
			if (currentFolder == null) {
				currentFolder = Folder.getRootFolder();
			}
		}

	}
	
	public SearchDialog(ControlActivity activity, Bundle bundle) {
		super(activity);
		doOnPrepare(activity, bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.search_dialog);
		setTitle(R.string.search);

		SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.search);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		// Any view other than the OK button is treated as Cancel.
		if (((SimpleButton) view).getId() == R.id.ok) {
			isCaseSensitive = false;
			SimpleEditText editText = (SimpleEditText) findViewById(R.id.searchString);
			// Empty text returns without dismissing, so the user can type again.
			if (editText.getText() == null) {
				return;
			}
			if (editText.getText().toString().length() == 0) {
				return;
			}
			SimpleCheckBox checkBox = (SimpleCheckBox) findViewById(R.id.checkCaseSensitive);
			isCaseSensitive = checkBox.isChecked();
			SearchClause clause = new SearchClause(editText.getText().toString(), currentFolder, isCaseSensitive);
			Bundle b = new Bundle();
			// The clause reaches the activity under "key.searchClause".
			b.putParcelable("key.searchClause", clause);
			activity.setControlBundle(b);
		} else {
			activity.setControlBundle(null);
		}
		// doOnPrepare is the only place that sets activity again, so it must run again before the
		// next click.
		activity = null;
		dismiss();
	}

}
