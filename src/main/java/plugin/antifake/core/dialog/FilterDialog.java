package plugin.antifake.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ListView;

import com.almetix.uniplugin_antifake.R;

import plugin.antifake.core.dialog.base.FilterAdapterBase;

/** Dialog listing the filters; the adapter's rows handle the choice. */
public class FilterDialog extends Dialog {
	private final ListView listView;

	/** adapter may be null and set later through setAdapter. */
	public FilterDialog(Context context, FilterAdapterBase<?> adapter) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_dialog_layout);
		listView = (ListView) findViewById(R.id.filter_lv);
		listView.setAdapter(adapter);
	}

	public FilterDialog setAdapter(FilterAdapterBase<?> adapter) {
		listView.setAdapter(adapter);
		return this;
	}
}
