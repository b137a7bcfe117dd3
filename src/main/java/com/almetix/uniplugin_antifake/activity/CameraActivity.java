/*
 * Shows a live camera preview through a GPUImageView with a chain of three filters: a colour
 * lookup table picked by a stored index, then contrast, then sharpening. onCreate binds the view,
 * sets up the camera and its frame callback, reads the index from preferences, and builds both the
 * chain and the list of selectable tables. Frames go from the camera listener into the view, which
 * renders continuously. onResume and onPause start and stop the camera, and in debug mode a label
 * shows the current table and opens a filter dialog.
 */
package com.almetix.uniplugin_antifake.activity;

import plugin.antifake.core.adapter.FilterListAdapter;
import plugin.antifake.core.model.FilterItem;
import plugin.antifake.core.camera.CameraController;
import plugin.antifake.core.camera.CameraSource;
import plugin.antifake.core.dialog.FilterDialog;
import plugin.antifake.core.dialog.base.FilterAdapterBase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.almetix.uniplugin_antifake.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class CameraActivity extends Activity implements View.OnClickListener {
	public static final String TAG = CameraActivity.class.getName();
	public GPUImageView gpuImageView;
	public CameraController camera;
	public SharedPreferences prefs;
	public GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
	/**
	 * Eleven lookup tables, so 0 to 10 are the indices filterMode and each FilterItem's value can
	 * take.
	 */
	public int[] lookupImageIds = {R.mipmap.lookup,R.mipmap.lookup2, R.mipmap.lookup4,  R.mipmap.lookup6,R.mipmap.lookup_t,R.mipmap.lookup_t2,R.mipmap.lookup_t3,R.mipmap.lookup_t4
			,R.mipmap.lookup_t5,R.mipmap.lookup_t6,R.mipmap.lookup_t7};
	public List<FilterItem> filterItems = new ArrayList<>();
	public TextView currentFilterView;
	public FilterAdapterBase<FilterItem> filterAdapter;
	public boolean debugMode;
	/**
	 * Index into lookupImageIds, read from the "filter_mode" preference in onCreate.
	 */
	public int filterMode;

	/**
	 * Needs gpuImageView to be set first. The camera orientation in degrees maps to a GPUImage
	 * rotation, and any value other than 90, 180 or 270 falls back to NORMAL.
	 */
	public final void setupCamera() {
		camera = new CameraSource(this);
		camera.setOnPreviewFrameListener((data, width, height) -> updatePreview(data, width, height));
		gpuImageView.setRatio(0.75f);
		Rotation rotation;
		switch (camera.getCameraOrientation()) {
			case 90:
				rotation = Rotation.ROTATION_90;
				break;
			case 270:
				rotation = Rotation.ROTATION_270;
				break;
			case 180:
				rotation = Rotation.ROTATION_180;
				break;
			default:
				rotation = Rotation.NORMAL;
				break;
		}
		boolean flipHorizontal = false;
		boolean flipVertical = false;
		// Front camera frames get one flip, and the axis depends on whether the rotation is a
		// quarter turn (90 or 270) or not.
		if (camera.isFrontCamera()) {
			if (rotation == Rotation.NORMAL || rotation == Rotation.ROTATION_180) {
				flipVertical = true;
			} else {
				flipHorizontal = true;
			}
		}
		gpuImageView.getGPUImage().setRotation(rotation, flipVertical, flipHorizontal);
		gpuImageView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_iv) {
			CameraActivity.this.finish();
		} else if (v.getId() == R.id.tv_current_filter) {
			Log.d(TAG, "choose filter");
			// Each tap builds a new dialog and adapter, both over the same filterItems list.
			FilterDialog filterDialog = new FilterDialog(this, null);
			filterAdapter = new FilterListAdapter(this, this, R.layout.filter_list__item_layout, filterItems, filterDialog);
			filterDialog.setAdapter(filterAdapter).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// Without the extra, debugMode keeps its default of false.
		if (getIntent().hasExtra("debugger")) {
			debugMode = getIntent().getBooleanExtra("debugger", false);
		}
		gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
		findViewById(R.id.close_iv).setOnClickListener(this);
		// Must come after gpuImageView is found, because setupCamera reads it.
		setupCamera();
		prefs = getSharedPreferences("AntifakeSp", Context.MODE_PRIVATE);
		// Defaults to 10, the last table. The label counts from one, so 10 reads as model 11.
		filterMode = prefs.getInt("filter_mode", 10);
		currentFilterView = (TextView) findViewById(R.id.tv_current_filter);
		if (debugMode) {
			currentFilterView.setText(getString(R.string.filter_model, String.valueOf((filterMode + 1))));
			currentFilterView.setVisibility(View.VISIBLE);
			currentFilterView.setOnClickListener(this);
		}

		// The group applies its filters in the order they are added: lookup, then contrast 1.2,
		// then sharpen.
		GPUImageLookupFilter filter = new GPUImageLookupFilter();
		filter.setBitmap(BitmapFactory.decodeResource(getResources(), lookupImageIds[filterMode]));
		addFilter(filter);
		addFilter(new GPUImageContrastFilter(1.2f));
		GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter();
		sharpenFilter.setSharpness(-1.0f);
		addFilter(sharpenFilter);
		// One item per table, named from one and valued with its zero-based index, none selected.
		for (int i = 0; i < lookupImageIds.length; i++) {
			FilterItem item = new FilterItem();
			item.setImageId(lookupImageIds[i]);
			item.setName(getString(R.string.filter_model, String.valueOf(i + 1)));
			item.setSelected(false);
			item.setValue(i);
			filterItems.add(item);
		}
	}

	private void updatePreview(byte[] data, int width, int height) {
		gpuImageView.updatePreviewFrame(data, width, height);
	}

	/**
	 * Passing the same filter object twice adds it only once. The whole group is set on the view
	 * after each call.
	 */
	public final void addFilter(GPUImageFilter filter) {
		if (filterGroup == null) {
			filterGroup = new GPUImageFilterGroup();
		}
		if (!filterGroup.getFilters().contains(filter)) {
			filterGroup.addFilter(filter);
		}
		gpuImageView.setFilter(filterGroup);
	}

	@Override
	public void onPause() {
		super.onPause();
		camera.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// camera.onResume needs the view's size, which is known only after layout.
		if (ViewCompat.isLaidOut(gpuImageView) && !gpuImageView.isLayoutRequested()) {
			camera.onResume(gpuImageView.getWidth(), gpuImageView.getHeight());
		} else {
			// Wait for the first layout so the view size is known
			gpuImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
										   int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Removed on its first call, so the camera resumes once per onResume and not
					// on every later layout change.
					gpuImageView.removeOnLayoutChangeListener(this);
					camera.onResume(gpuImageView.getWidth(), gpuImageView.getHeight());
				}
			});
		}
	}

}
