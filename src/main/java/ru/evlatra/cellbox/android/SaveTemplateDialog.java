/*
 * Shows a dialog that asks for a template name and an icon, then saves a Template built from the
 * index element passed in the bundle. The constructor runs doOnPrepare, which stores the activity
 * and reads "key.indexElement". onCreate wires the OK and Cancel buttons and fills an icon gallery
 * through IconsAdapter. Gallery clicks record the chosen position in index. onClick turns that
 * position back into an IndexIcon using the same "icons" asset listing as the adapter, so both
 * depend on that listing's order.
 */
package ru.evlatra.cellbox.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.Bulk;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.IndexIcon;
import ru.evlatra.cellbox.android.storage.Template;

/**
 * This dialog is presented when user wants to save current
 * data set template to the storage
 */
public class SaveTemplateDialog extends ControlDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private SimpleEditText templateName;
	private ControlActivity activity;
	private IndexElement indexElement;
	/**
	 * Gallery position of the chosen icon. 0 means the built-in drawable, and n means entry n-1 of
	 * the "icons" asset listing; onCreate resets it to 0.
	 */
	private int index;

	/**
	 * Supplies the gallery's drawables, all decoded once in the constructor rather than per view.
	 */
	class IconsAdapter extends BaseAdapter {
		private Context context;
		private Drawable icons[];
		int galleryItemBackground;

		public IconsAdapter(Context context) {
			this.context = context;

			// The first attribute of the IconsGallery styleable gives the item background
			// resource, or 0 if it is unset; the TypedArray is recycled right after reading.
			TypedArray typedArray = context.obtainStyledAttributes(R.styleable.IconsGallery);
			galleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();

			try {
				String iconNames[] = context.getAssets().list("icons");
				// One slot more than the asset count, so slot 0 can hold the app icon. For
				// example, three asset files give four items, and positions 1-3 map to files 0-2.
				icons = new Drawable[iconNames.length + 1];
				icons[0] = context.getResources().getDrawable(R.drawable.icon);
				for (int i = 1; i < icons.length; i++) {
					InputStream inputStream = context.getAssets().open("icons/" + iconNames[i - 1]);
					Drawable drawable = Drawable.createFromStream(inputStream, null);
					inputStream.close();
					icons[i] = drawable;
				}
			} catch (Exception ex) {
				Log.v(TAG, "Can't open icons", ex);
			}
		}

		public int getCount() {
			return icons.length;
		}

		public Object getItem(int position) {
			return icons[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Builds a fresh ImageView on every call and ignores the recycled view argument.
			ImageView imageView = new ImageView(context);

			imageView.setImageDrawable(icons[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(galleryItemBackground);

			return imageView;
		}

	}

	/**
	 * Performs all needed operations before the dialog is prepared.
	 * 
	 * @param activity parent activity
	 * @param bundle bundle that is set as parameter
	 */
	@Override
	public void doOnPrepare(ControlActivity activity, Bundle bundle) {
		this.activity = activity;
		// indexElement stays null if the bundle has no "key.indexElement"; in that case OK cannot
		// save anything.
		indexElement = bundle.getParcelable("key.indexElement");
		setOnDismissListener(activity);
	}

	public SaveTemplateDialog(ControlActivity activity, Bundle bundle) {
		super(activity);
		// Preparing in the constructor sets the fields before onCreate and any click can use them.
		doOnPrepare(activity, bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.save_template_dialog);

		templateName = (SimpleEditText) findViewById(R.id.templateName);
		templateName.setText(R.string.template);

		setTitle(R.string.saveTemplate);
		SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// Starts each creation on the built-in icon, which matches the icon shown in the title.
		index = 0;
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_template);
		Gallery iconsGallery = (Gallery) findViewById(R.id.iconsGallery);
		iconsGallery.setAdapter(new IconsAdapter(activity));
		iconsGallery.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok:
			// A blank or whitespace-only name selects all of the text and keeps the dialog open.
			if (templateName.getText().toString().trim().length() == 0) {
				templateName.setSelection(0, templateName.getText().toString().length());
				templateName.setSelected(true);
				return;
			}
			if (indexElement != null) {
				IndexIcon indexIcon;
				try {
					// The assets are listed again so that index maps to the same file as the
					// adapter slot; for example, index 2 maps to iconNames[1].
					String iconNames[] = activity.getAssets().list("icons");
					indexIcon = index == 0 ? new IndexIcon(R.drawable.icon) : new IndexIcon("icons/"
							+ iconNames[index - 1]);

					String templName = templateName.getText().toString().trim();
					// The id is the trimmed name plus the current millis. For "Cars" at 1000 ms
					// the id is "Cars1000", while the display name stays "Cars".
					Template template = new Template(templName + System.currentTimeMillis(), templName);
					template.setIndexIcon(indexIcon);

					// Only a Bulk contributes fields; any other element yields a template with no
					// fields set.
					if (indexElement instanceof Bulk) {
						template.setFields(((Bulk) indexElement).getValidFields());
					}
					// The template is saved only when the storage is writable. Otherwise a toast
					// is shown and the return keeps the dialog open.
					if (Me.getMe().getStorage().isWritableDatabase()) {
						template.save(Me.getMe().getStorage(), 0L);
					} else {
						// Something goes wrong: we are unable to write to the storage
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
							Toast.makeText(activity, activity.getString(R.string.cantWriteDatabaseKitKat),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity, activity.getString(R.string.cantWriteDatabase), Toast.LENGTH_LONG)
									.show();
						}
						return;
					}
				} catch (Exception ex) {
					Log.v(TAG, "Error inflating structure", ex);
				}
				// After an exception is logged, the break still reaches dismiss.
				break;
			}
			// Without an index element, OK does nothing and the dialog stays open.
			return;
		case R.id.cancel:
			break;
		}
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int index, long id) {
		// The position is stored for onClick even when the slot is null; the title icon changes
		// only when the item is a Drawable.
		this.index = index;
		Object object = parent.getItemAtPosition(index);
		if (object instanceof Drawable) {
			setFeatureDrawable(Window.FEATURE_LEFT_ICON, (Drawable) object);
		}
	}
}
