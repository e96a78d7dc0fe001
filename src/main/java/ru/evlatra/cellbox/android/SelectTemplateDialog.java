/*
 * Lists a folder entry followed by the available templates and starts DataActivity for the clicked
 * entry. onCreate sets up the list once, and onStart rebuilds its contents on each show, with the
 * folder at position 0 and template i at position i+1. A click sends only that position as
 * "extra.indexPosition" with ACTION_NEW_DATA, so the position identifies an entry only under this
 * same order.
 */
package ru.evlatra.cellbox.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.Template;

/**
 * This dialog is presented when user wants to add new data;
 * it lists a {@link Folder} entry and the available templates.
 */
public class SelectTemplateDialog extends ControlDialog implements AdapterView.OnItemClickListener {
	private TemplatesListView tlv;
	private ControlActivity activity;

	public SelectTemplateDialog(ControlActivity activity) {
		super(activity);
		// The activity is set here and again by doOnPrepare, so a shown dialog has it before any
		// click.
		this.activity = activity;
	}

	@Override
	public void doOnPrepare(ControlActivity activity, Bundle bundle) {
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.select_template_dialog);
		setTitle(R.string.selectTemplate);

		this.tlv = (TemplatesListView) findViewById(R.id.templatesListView);
		tlv.setDefaultAdapter();
		tlv.setOnItemClickListener(this);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing first keeps repeated shows from adding duplicate entries.
		tlv.clear();
		ArrayList<Template> templates = Me.getMe().getTemplates(activity);
		// A null template list leaves the list empty, with no folder entry either.
		if (templates != null) {
			String folderName = activity.getString(R.string.folder);
			// The folder entry uses the localized string as both of its names and 0 for both ids.
			Folder folder = new Folder(folderName, folderName, 0L, 0L);
			tlv.addIndexElement(folder, 0, true);
			for (int i = 0; i < templates.size(); i++) {
				Template template = templates.get(i);
				// The offset of 1 leaves position 0 for the folder.
				tlv.addIndexElement(template, i + 1, true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent = new Intent(activity, DataActivity.class);
		intent.putExtra("extra.indexPosition", i);
		intent.setAction(Constants.ACTION_NEW_DATA);
		activity.startActivity(intent);
		// The reference is cleared before dismissing; onItemClick needs doOnPrepare to set it
		// again.
		activity = null;
		dismiss();
	}
}
