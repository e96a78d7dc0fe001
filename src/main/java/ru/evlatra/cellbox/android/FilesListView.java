/*
 * List view that keeps one FileListElement per row it adds to ControlListView, so a row position
 * maps straight to its element. addFileElement and clear update the local list and the superclass
 * together. getView builds each row from its element, using the MIME types held by Me.
 */
package ru.evlatra.cellbox.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlListView;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.file.MimeTypes;

public class FilesListView extends ControlListView {

    private ArrayList <FileListElement> elements = new ArrayList <FileListElement> ();

    private File file;
        
    /**
     * Every constructor turns on multiple choice and reloads the shared MIME types into Me, so
     * each new instance replaces them.
     */
    public FilesListView(Context context) {
    	super (context);
    	setChoiceMode (CHOICE_MODE_MULTIPLE);
    	Me.getMe().setMimeTypes(MimeTypes.getMimeTypes (context));
    }

    public FilesListView(Context context, AttributeSet attrs) {
    	super (context, attrs);
    	setChoiceMode(CHOICE_MODE_MULTIPLE);
    	Me.getMe().setMimeTypes(MimeTypes.getMimeTypes (context));
    }
    
    public FilesListView(Context context, AttributeSet attrs, int defStyle) {
    	super (context, attrs, defStyle);
    	setChoiceMode(CHOICE_MODE_MULTIPLE);
    	Me.getMe().setMimeTypes(MimeTypes.getMimeTypes (context));
    }
        
    /**
     * The row comes from the element's own inflateToView, given the shared MIME types.
     */
    public View getView (int location, View usableView, ViewGroup vg)
    {
        return elements.get(location).inflateToView(getContext(), Me.getMe().getMimeTypes());
    }
    
    public int getSize() {
    	return elements == null?0:elements.size();
    }

    public void clear() {
    	elements.clear();
    	super.clear();
    }
    
    /**
     * The element is appended while index goes to the superclass. Callers therefore pass indexes
     * in order from zero, as updateList does, to keep getElement(position) aligned.
     */
    public void addFileElement(FileListElement element, int index, boolean clickable) {
    	elements.add(element);
    	super.addElement (index, clickable);
    }
    
    public FileListElement getElement (int position) {
    	return elements.get(position);
    }
}
