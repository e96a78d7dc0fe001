/*
 * Asks for a new folder name and hands it back to the owning activity through setControlBundle. OK
 * stores the trimmed name under "key.folder" when FileUtils accepts it; otherwise a MessageBox is
 * shown and the dialog stays open. Cancel passes null. The activity is registered as the dismiss
 * listener, so it is told when the dialog closes after either button.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.file.FileUtils;

public class CreateFolderDialog extends ControlDialog implements View.OnClickListener
{
	private ControlActivity activity;
	
    @Override
    public void doOnPrepare(ControlActivity activity, Bundle data)
    {
        setOnDismissListener(activity);
        this.activity = activity;
    }
	
	public CreateFolderDialog(ControlActivity activity, Bundle data)
	{
		super(activity);
        // Sets the activity before any click can arrive, since onClick uses it.
        doOnPrepare(activity, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// FEATURE_LEFT_ICON is requested before setContentView, as Android requires; the icon
		// itself is set only after the content exists.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.create_folder_dialog);
        setTitle(R.string.newFolder);
        SimpleButton yesButton = (SimpleButton)findViewById(R.id.ok);
        SimpleButton noButton = (SimpleButton)findViewById(R.id.cancel);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_folder);
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
    @Override
    public void onClick(View view)
    {
    	SimpleButton button = (SimpleButton)view;
    	
    	if(button.getId() == R.id.ok)
    	{
    		Bundle data = new Bundle();
    		SimpleEditText et = (SimpleEditText)findViewById(R.id.folderName);
    		String folderName = et.getText().toString().trim();
    		if(FileUtils.isValidFileName(folderName))
    		{
    			data.putString("key.folder", et.getText().toString().trim());
    		}
    		else
    		{
    			new MessageBox(activity, activity.getString(R.string.invalidFolderName) + folderName);
    			// Returning here skips dismiss, so the user can correct the name.
    			return;
    		}
    		activity.setControlBundle(data);
    	}
    	else
    	{
            activity.setControlBundle(null);
    	}
		// The bundle is already set, so it is in place when the dismiss listener runs.
		activity = null;
    	dismiss();
    }
}
