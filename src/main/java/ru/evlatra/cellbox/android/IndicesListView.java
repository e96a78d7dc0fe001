/*
 * Shows a list of index elements and keeps them in step with the colour rows that the
 * ControlListView base class manages. Each element is stored in the local list, and the base class
 * gets a matching entry through addElement, so a list position means the same element in both.
 * Sorting is done in place by this class as its own Comparator: an UpperFolder entry goes to the
 * top, a SearchResults entry goes to the bottom, and other entries are kept in insertion order or
 * sorted by name, depending on the last sort order set.
 */
package ru.evlatra.cellbox.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.evlatra.cellbox.android.controls.ControlListView;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.SearchResults;
import ru.evlatra.cellbox.android.storage.UpperFolder;

public class IndicesListView extends ControlListView implements Comparator<IndexElement> {
    private ArrayList<IndexElement> elements = new ArrayList<>();
    private int sortOrder;

    public IndicesListView(Context context) {
        super(context);
    }

    public IndicesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    /**
     * A new view is inflated from the element at this position on every call, and the recycled
     * convertview is ignored.
     */
    public View getView(int position, View convertview, ViewGroup parent) {
        return (elements.get(position).inflateNameToView(getContext()));
    }

    /**
     * The list is created when it is declared and is only ever cleared, so in practice this
     * returns the element count.
     */
    public int getSize() {
        return (elements == null ? 0 : elements.size());
    }

    /**
     * Both the base class rows and the local elements are cleared, so positions still match after
     * a reset.
     */
    public void clear() {
        super.clear();
        elements.clear();
    }

    /**
     * The element is appended before the base class adds its colour row, so both end up at the
     * same index. The notify flag is passed on to addElement unchanged.
     */
    public void addIndexElement(IndexElement ie, int color, boolean notify) {
        elements.add(ie);
        super.addElement(color, notify);
    }

    public IndexElement getIndexElement(int pos) {
        return (elements.get(pos));
    }

    /**
     * Returns the live backing list, not a copy, so changes made by callers affect what the view
     * shows.
     */
    public ArrayList<IndexElement> getIndices() {
        return (elements);
    }

    /**
     * sortOrder must be set before sorting because compare reads it. Zero keeps insertion order,
     * since Collections.sort is stable. A positive value sorts names ascending and a negative
     * value sorts them descending.
     */
    public void sort(int order) {
        sortOrder = order;
        Collections.sort(elements, this);
    }


    @Override
    public int compare(IndexElement o1, IndexElement o2) {
        // The pinned types are checked before any name comparison. For example, if o1 is an
        // UpperFolder, the result is negative and it sorts first. With sortOrder -1, names "a" and
        // "b" give -(-1) = 1, so "b" comes before "a".
        if((o1 instanceof UpperFolder))
            return(Integer.MIN_VALUE + 1);
        else if((o2 instanceof UpperFolder))
            return(Integer.MAX_VALUE);
        else if((o1 instanceof SearchResults))
            return(Integer.MAX_VALUE);
        else if((o2 instanceof SearchResults))
            return(Integer.MIN_VALUE + 1);

        if(sortOrder == 0)
            return(0);
        else {
            if(sortOrder > 0)
                return(o1.getName().compareTo(o2.getName()));
            else
                return(-o1.getName().compareTo(o2.getName()));
        }
    }
}
