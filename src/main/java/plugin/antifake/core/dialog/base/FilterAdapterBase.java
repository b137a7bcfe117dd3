/*
 * Serves a caller-supplied list as is, reading its size and items on each call, and leaves row
 * content to the subclass through bindView.
 */
package plugin.antifake.core.dialog.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** List adapter that inflates one row layout per item and lets the subclass fill it. */
public abstract class FilterAdapterBase<T> extends BaseAdapter {
	protected final Context context;
	protected final List<T> items;
	private final int layoutId;

	public FilterAdapterBase(Context context, int layoutId, List<T> items) {
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		// Runs for recycled rows too, so bindView must set every part of the row it uses.
		bindView(convertView, getItem(position));
		return convertView;
	}

	/** Fills a row with the item. */
	protected abstract void bindView(View view, T item);
}
