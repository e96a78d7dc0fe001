/*
 * Collects CSV export settings in a dialog and passes them, with a target file name, to the app
 * storage's export call. The file name comes from the "key.saveTo" entry of the bundle given at
 * construction or preparation, and onStart shows it in the fileName field. onCreate fills three
 * spinners, from resources and from the platform's available charsets, and keeps a charsets array
 * whose indexes match the encoding spinner's positions. On OK, onClick maps each spinner position
 * to a delimiter, a line break and a charset and calls export; Cancel and the Back key cancel the
 * dialog.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.SortedMap;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleSpinner;

public class ExportCSVDialog extends ControlDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnKeyListener {

	private static final String TAG = ExportCSVDialog.class.getName();
		
	private static final String SEMICOLON = ";";
	
	private static final String TABULATION = "\t";
	
	private static final String COMMA = ",";
	
	private static final String CRLF = "\r\n";
	
	private static final String LF = "\n";
	
	private static final String CR = "\r";

    /**
     * Export target path: a default path when no bundle is given, otherwise the bundle's
     * key.saveTo value, which may be null.
     */
    private String fileName;
        
    private String delimiter;
    
    private String lineBreak;
    
    /**
     * Charsets in the same order as the encoding spinner's items, so a spinner position indexes
     * straight into this array.
     */
    private Charset [] charsets;
    
    private Activity activity;
    
    /**
     * Sets the file name and owning activity. The ControlActivity constructor calls it, and it is
     * also reachable through ControlDialog, as FileExportActivity.onPrepareDialog does for its
     * dialogs.
     */
    @Override
	public void doOnPrepare(ControlActivity activity, Bundle controlBundle)
	{
    	if ( controlBundle == null ) {
    		this.fileName = "/sdcard/test.txt";
    	} else {
    		this.fileName = controlBundle.getString("key.saveTo");
    	}
    	this.activity = activity;
	}

	public ExportCSVDialog(ControlActivity activity, Bundle controlBundle) {
		super (activity);
		this.activity = activity;
		doOnPrepare(activity, controlBundle);
	}
	
	/**
	 * Same setup as doOnPrepare, written inline because doOnPrepare takes a ControlActivity rather
	 * than a plain Activity.
	 */
	public ExportCSVDialog(Activity activity, Bundle extras) {
		super (activity);
        if ( extras == null ) {
    		this.fileName = "/sdcard/test.txt";
    	} else {
    		this.fileName = extras.getString("key.saveTo");
    	}
    	this.activity = activity;
	}

    @Override
	public void onCreate (final Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
		// The left-icon feature has to be requested before setContentView, and its drawable can
		// only be set afterwards.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.export_csv_dialog);
        
        setTitle(R.string.exportFile);
		SimpleButton okButton = (SimpleButton) findViewById(R.id.ok);
		SimpleButton cancelButton = (SimpleButton) findViewById(R.id.cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);        

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.sdcard);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		this.setOnKeyListener(this);
		
		SimpleSpinner	spinnerDelims = (SimpleSpinner) findViewById (R.id.delimiters);
		ArrayAdapter<CharSequence> adapterForDelims = new ArrayAdapter<CharSequence>  (activity, R.layout.simple_spinner_item);
		adapterForDelims.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		String [] delimArray = activity.getResources().getStringArray(R.array.delimiters);
		for ( String s : delimArray ) {
			adapterForDelims.add(s);
		}
		spinnerDelims.setAdapter(adapterForDelims);
		// Only the delimiter spinner gets this listener, so onItemSelected reacts to delimiter
		// changes alone.
		spinnerDelims.setOnItemSelectedListener (this);
		spinnerDelims.setSelection(0);
		adapterForDelims.notifyDataSetChanged();
		
		SimpleSpinner spinnerLineBreaks = (SimpleSpinner) findViewById (R.id.lineBreaks);
		ArrayAdapter<CharSequence> adapterForBreaks = new ArrayAdapter<CharSequence> (activity, R.layout.simple_spinner_item);
		adapterForBreaks.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		String [] breakArray = activity.getResources().getStringArray(R.array.lineBreaks);
		for ( String s : breakArray ) {
			adapterForBreaks.add(s);
		}
		spinnerLineBreaks.setAdapter(adapterForBreaks);
		spinnerLineBreaks.setSelection(0);
		
		SimpleSpinner spinnerEncodings = (SimpleSpinner) findViewById (R.id.encodings);
		ArrayAdapter<CharSequence> adapterForEncodings = new ArrayAdapter<CharSequence> (activity, R.layout.simple_spinner_item);
		adapterForEncodings.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// availableCharsets is sorted by canonical name, so encodings are listed in that order and
		// adapter position i matches charsets[i].
		SortedMap<String, Charset> set = Charset.availableCharsets();
		Collection<Charset> charsetsColl = set.values();
		charsets = new Charset [charsetsColl.size()];
		spinnerEncodings.setAdapter(adapterForEncodings);
		int i = 0;
		for ( Charset cs : charsetsColl ) {
			adapterForEncodings.add(cs.displayName());
			// Preselects UTF-8 by its position. If no display name matches, the spinner keeps its
			// initial selection.
			if ( cs.displayName().trim().equalsIgnoreCase("UTF-8") ) {
				spinnerEncodings.setSelection(i);
			}
			charsets[i] = cs;
			i ++;
		}
		adapterForEncodings.notifyDataSetChanged();
    }

    @Override
	public void onStart ()
    {
        super.onStart();
        SimpleEditText text = (SimpleEditText) findViewById(R.id.fileName);
        if ( fileName != null ) {
        	text.setText(fileName);
        } else {
        	text.setText ("");
        }
    }
    
    public void onClick(View v) {
    	int viewId = ((SimpleButton) v).getId();
    	if ( viewId == R.id.ok ) {
    		int selection;
    		SimpleSpinner	spinnerDelims = (SimpleSpinner) findViewById (R.id.delimiters);
    		// Positions 0, 1 and 2 are the fixed semicolon, tab and comma choices. Any later
    		// position takes the user-defined text, and an empty entry falls back to a single
    		// space: position 3 with the field cleared exports with " " as the delimiter.
    		selection = spinnerDelims.getSelectedItemPosition();
    		if ( selection == 0 ) {
    			delimiter = SEMICOLON;
    		} else if ( selection == 1 ) {
    			delimiter = TABULATION;
    		} else if ( selection == 2 ) {
    			delimiter = COMMA;
    		} else {
    			EditText delimUserDefined = (EditText) findViewById (R.id.delimiterUserDefined);
    			delimiter = delimUserDefined.getText().toString();
        		if ( delimiter == null || delimiter.length() == 0 ) {
        			delimiter = " ";
        		}
    		}

    		// Position 1 is LF and position 2 is CR; position 0 and every other position give
    		// CRLF.
    		selection = ((SimpleSpinner) findViewById (R.id.lineBreaks)).getSelectedItemPosition();
    		if ( selection == 1 ) {
    			lineBreak = LF;
    		} else if ( selection == 2 ) {
    			lineBreak = CR;
    		} else {
    			lineBreak = CRLF;
    		}
    		
    		selection = ((SimpleSpinner) findViewById (R.id.encodings)).getSelectedItemPosition();
    		Charset encoding = charsets[selection];

    		// charsets[selection] depends on the encoding spinner and the charsets array sharing
    		// their order from onCreate.
    		Me.getMe().getStorage().export(activity, new File(fileName), charsets[selection], delimiter, lineBreak);
    		activity = null;
    		dismiss();
    	} else {
    		cancel();
    	}
    }

	/**
	 * Enables the user-defined delimiter field only for position 3, and seeds it with a semicolon
	 * when it is blank. Any other position disables, deselects and empties the field, so choosing
	 * the custom option again shows ";" once more.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Spinner spinnerDelims = (Spinner) this.findViewById(R.id.delimiters);
		SimpleEditText delimText = (SimpleEditText) this.findViewById (R.id.delimiterUserDefined);
		if ( position == 3 ) {
			delimText.setEnabled (true);
			delimText.setSelected (true);
    		String delimStr = delimText.getText().toString().trim();
    		if ( delimStr.length() == 0 ) {
    			delimText.setText(";");
    		}
		} else {
			delimText.setEnabled (false);
			delimText.setSelected(false);
			delimText.setText ("");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Consumes Back only on key-down and cancels the dialog. The matching key-up and all other
	 * keys return false, so default handling still runs for them.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean retval = false;
		if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ) {
			cancel();
			retval = true;
		}
		return retval;
	}

}
