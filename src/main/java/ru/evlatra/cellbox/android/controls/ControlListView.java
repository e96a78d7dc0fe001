package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list whose subclass makes each row's view. The base keeps whether each row can be clicked
 * and, once setDefaultAdapter has run, tells its adapter when rows are added or cleared.
 */
public abstract class ControlListView extends ListView {

	private final ArrayList<Boolean> clickable = new ArrayList<Boolean>();
	private BaseAdapter adapter;

	public ControlListView(Context context) {
		super(context);
	}

	public ControlListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControlListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);

	public abstract int getSize();

	public void clear() {
		clickable.clear();
		notifyAdapter();
	}

	/**
	 * Adds a row; id is the row's position, or -1 for the "no data" placeholder.
	 */
	protected void addElement(int id, boolean enabled) {
		clickable.add(enabled);
		notifyAdapter();
	}

	private void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setDefaultAdapter() {
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return getSize();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return position < clickable.size() && clickable.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return ControlListView.this.getView(position, convertView, parent);
			}
		};
		setAdapter(adapter);
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Drops the rows' flags at exit; it may run off the main thread, so no view is touched.
	 */
	public void cleanUp() {
		clickable.clear();
	}

}
