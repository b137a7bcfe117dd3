/*
 * Checks the row whose value equals the screen's filterMode when the adapter is built, and wires
 * every bound row to choose. A choice writes straight into the CameraActivity's shared fields
 * (filterGroup, filterMode, prefs, currentFilterView) before it closes the dialog passed in.
 */
package plugin.antifake.core.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckedTextView;

import com.almetix.uniplugin_antifake.R;
import com.almetix.uniplugin_antifake.activity.CameraActivity;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import plugin.antifake.core.dialog.FilterDialog;
import plugin.antifake.core.dialog.base.FilterAdapterBase;
import plugin.antifake.core.model.FilterItem;

/**
 * One row per filter, the current one checked. Choosing a row puts its lookup table into the
 * screen's filter chain, stores it as filter_mode, shows its name on the label and closes the dialog.
 */
public class FilterListAdapter extends FilterAdapterBase<FilterItem> {
	private final CameraActivity activity;
	private final FilterDialog dialog;

	public FilterListAdapter(Context context, CameraActivity activity, int layoutId, List<FilterItem> items,
							 FilterDialog dialog) {
		super(context, layoutId, items);
		this.activity = activity;
		this.dialog = dialog;
		for (FilterItem item : items) {
			// Matched by value, so two items with the same value would both start checked.
			item.setSelected(item.getValue() == activity.filterMode);
		}
	}

	@Override
	protected void bindView(View view, final FilterItem item) {
		CheckedTextView nameView = (CheckedTextView) view.findViewById(R.id.filter_name_tv);
		nameView.setText(item.getName());
		nameView.setChecked(item.isSelected());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(item);
			}
		});
	}

	private void choose(FilterItem chosen) {
		for (FilterItem item : items) {
			// Compared by identity, so exactly the tapped item ends up selected.
			item.setSelected(item == chosen);
		}
		// Each lookup filter in the group gets a freshly decoded table bitmap and is passed back
		// to addFilter; other filters are left as they are.
		for (GPUImageFilter filter : activity.filterGroup.getFilters()) {
			if (filter instanceof GPUImageLookupFilter) {
				((GPUImageLookupFilter) filter).setBitmap(
						BitmapFactory.decodeResource(context.getResources(), chosen.getImageId()));
				activity.addFilter(filter);
			}
		}
		activity.filterMode = chosen.getValue();
		// apply saves asynchronously, so the choice persists without blocking the click.
		activity.prefs.edit().putInt("filter_mode", chosen.getValue()).apply();
		activity.currentFilterView.setText(chosen.getName());
		dialog.dismiss();
	}
}
