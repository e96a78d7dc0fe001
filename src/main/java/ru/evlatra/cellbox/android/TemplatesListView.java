/*
 * List view that keeps an IndexElement list alongside the rows that ControlListView tracks.
 * addIndexElement appends the element and registers a row in one step, so row position i is drawn
 * from element i in getView, and clear empties both sides.
 */
package ru.evlatra.cellbox.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlListView;
import ru.evlatra.cellbox.android.storage.IndexElement;

/**
 * Controlled list with {@link IndexElement} children.
 * 
 */
public class TemplatesListView extends ControlListView
{
    /**
     * Kept parallel to the parent's rows; it stays in sync only if every row is added through
     * addIndexElement.
     */
    private ArrayList<IndexElement> elements = new ArrayList<IndexElement>();

    public TemplatesListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    public TemplatesListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TemplatesListView(Context context)
    {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Builds a new name view each time; convertView and parent are ignored.
        return elements.get(position).inflateNameToView(getContext());
    }

    /**
     * Return the auxiliary elements size.
     * 
     * @return int the auxiliary elements size.
     */
    @Override
    public int getSize()
    {
        return (elements == null) ? 0 : elements.size();
    }

    /**
     * clear the aux elements structure after the view clearing.
     */
    @Override
    public void clear()
    {
        elements.clear();
        super.clear();
    }

    /**
     * The element is added before the parent row is registered, so it is already in the list when
     * the row is drawn.
     */
    public void addIndexElement(IndexElement element, int type, boolean order)
    {
        elements.add(element);
        super.addElement(type, order);
    }
}
