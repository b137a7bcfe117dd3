/*
 * Hosts a PDF or OFD page viewer in an internal RelativeLayout and layers touch overlays above it:
 * the annotation long-press menu with a draggable outline, the signature menu, form-field editors,
 * a rectangle picker for placing new digital signatures, and a pen layer for handwriting. A
 * GestureDetector receives the viewer's touches through TouchForwarder and sends taps, long
 * presses and flings to hit tests and to the caller's listener fields. Callers set the document
 * and its type first and then call showDocument, which creates pdfView; most other methods
 * dereference pdfView. transformMatrix and lastSizeScale mirror the viewer's pans, zooms and size
 * changes onto the pen layer so that saved strokes can be mapped back to page coordinates.
 * Signature and seal verification and deletion run in AsyncTasks and report numeric codes through
 * the listeners.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ebensz.cache.Transform;
import com.ebensz.eink.api.PennableLayout;
import com.ebensz.epen.Strokes;
import com.ebensz.widget.ExportData;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPFields.FieldType;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.sydanor.pdf.viewer.SPView.DocType;
import com.sydanor.pdf.viewer.SPView.ReadMode;
import com.sydanor.pdf.viewer.SignInfo;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.handwritingutil.SPHandwritingInfo;
import com.almetix.iapppdf.handwritingutil.SPHandwritingUtils;
import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.listener.OnDeleteSignatureListener;
import com.almetix.iapppdf.listener.OnFieldTouchListener;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.listener.OnLongPressDeleteListener;
import com.almetix.iapppdf.listener.OnVerifySignatureCompleteListener;
import com.almetix.iapppdf.listener.OnViewGestureListener;
import com.almetix.iapppdf.listener.OnViewTouchAddAnnotListener;
import com.almetix.iapppdf.listener.OnViewTouchShowAnnotListener;
import com.almetix.iapppdf.signature.ARCFour;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.signature.VerifySealUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * ViewGroup whose only direct child is rootLayout. The viewer and every overlay are children of
 * rootLayout, so their positions are offsets inside that layout. The gesture callbacks below only
 * fire for touches that TouchForwarder passes in from pdfView.
 */
public class SPReaderViews extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
	private static final String TAG = "SPReaderViews";

	/**
	 * Event time of the last single tap that was accepted. onSingleTapConfirmed ignores any tap
	 * that comes less than 500 ms after it.
	 */
	private long lastTapTime = 0;
	protected RelativeLayout rootLayout;
	private GestureDetector gestureDetector;
	/**
	 * Shared builder. The signature delete confirmation and the certificate error dialogs each
	 * call create() on it, so they start from the title and OK button set in initViews and then
	 * replace them.
	 */
	private AlertDialog.Builder dialogBuilder;

	protected SPDocument pdfDoc;
	protected KgOfdDocument ofdDoc;
	/**
	 * Null until showDocument runs. Listener setters and menus that run before then must not reach
	 * code that dereferences it.
	 */
	protected SPView pdfView;
	private SPSignDocViews signDocView;
	private ListView signMenuList;
	private View signRectView;
	private SPAnnotationsView annotationsView;
	/**
	 * Signature widget that was last tapped while a click-signature listener was set.
	 * onExecuteSignResult reads it for request code 1002, so that request needs a prior tap.
	 */
	private SPAnnotation currentAnnot;
	private ListView annotMenuList;
	private View annotRectView;
	protected Context mContext;
	/**
	 * Handwriting layer. It is not created in this class, but the viewer listeners keep its
	 * transform in step with the pages. After a save it is removed and set to null.
	 */
	protected PennableLayout mPennableLayout;

	private SPFieldFromEditView formEditView;
	private SPFieldListBoxView comboBoxView;
	private SPFieldListBoxView listBoxView;

	protected OnFieldTouchListener mOnFieldTouchListener;
	private OnViewTouchAddAnnotListener viewTouchAddAnnotListener;
	private OnViewTouchShowAnnotListener viewTouchShowAnnotListener;
	protected OnViewGestureListener mOnViewGestureListener;
	protected OnHandwritingSavedListener mOnHandwritingSavedListener;
	protected OnClickSignatureListener mOnClickSignatureListener;
	protected OnVerifySignatureCompleteListener mOnVerifySignatureCompleteListener;
	protected OnDeleteSignatureListener mOnDeleteSignatureCompleteListener;
	protected OnLongPressDeleteListener mOnLongPressDeleteListener;
	protected OnPageLoadFinishListener onPageLoadFinishListener;
	protected OnPageChangeListener onPageChangeListener;
	protected OnSingleViewSaveListener onSingleViewSaveListener;
	protected OnViewMovedListener onViewMovedListener;

	/**
	 * Static, so it is shared by every instance. Only annotations whose title equals this value
	 * can be deleted or moved from the menus, and the value is also handed to SPView.
	 */
	public static String mUserName;
	public static String mUniqueName = "";

	/**
	 * In this class the mode is only ever reset to IDLE, by onBackPressed, which consumes a back
	 * press while the mode is anything else.
	 */
	enum AcceptMode
	{
		IDLE, SIGN, TEXT, FREETEXT
	}

	protected AcceptMode acceptMode = AcceptMode.IDLE;
	private boolean formFillEnabled = false;

	/**
	 * When isAnnotation or isSound is true, a single tap skips all hit testing and only passes its
	 * view coordinates to the add-annotation listener.
	 */
	public boolean isAnnotation = false;
	public boolean isSound = false;
	public boolean isFinger = false;
	/**
	 * When true, a long press on an annotation does not open the outline and menu.
	 */
	protected boolean isHideLongPressRect = false;
	/**
	 * Controls whether the long-press outline can be dragged. When false, a touch outside the
	 * outline only dismisses it.
	 */
	protected boolean isCanMoveAnnot = true;
	/**
	 * Selects the PDF or the OFD branch in every method that handles both document kinds.
	 */
	protected DocType mDocType =  DocType.PDF;
	// 是否高亮显示签章域
	private boolean highlightField = false;
	// 单击批注时，是否隐藏批注信息提示
	protected boolean isHideAnnotToast = false;
	// 双击缩放倍数
	private float doubleClickZoomValue = 3;

	/**
	 * Together with zoomState, this gates the zoom toggle in onDoubleTap.
	 */
	private boolean doubleClickZoom = true;

	/**
	 * Written under the "customType" key of every JSON string built by annotInfo2Json.
	 */
	protected String customType = "";

	/**
	 * Passed to the viewer by applyViewListeners when it is not empty, so it must be set before
	 * showDocument.
	 */
	protected String timeLine;

	/**
	 * Size scale that was last applied to the pen layer. A save resets it to 0, and the stroke
	 * conversion treats 0 as 1.
	 */
	protected float lastSizeScale;

	/**
	 * Running copy of the pen layer's pan and zoom, built with postTranslate and postConcat. The
	 * size-change handler rescales it and pushes it to the layer.
	 */
	protected Matrix transformMatrix = new Matrix();
	/**
	 * Scratch copy of transformMatrix, taken before setScale overwrites it so that the earlier
	 * transform can be concatenated back on.
	 */
	private Matrix tempMatrix = new Matrix();
	/**
	 * The first real size change only scales the pen layer and leaves transformMatrix as it is.
	 * Later size changes adjust the matrix.
	 */
	protected boolean isFirstTime = true;
	
	/**
	 * SERIAL or SINGLE. It picks the viewer layout in showDocument, decides whether stroke export
	 * rescales page bounds, and turns off pen-layer resizing in SINGLE mode.
	 */
	protected ReadMode readMode = ReadMode.SERIAL;
	
	/**
	 * 缩放功能
	 */
	private boolean zoomState = true;
	/**
	 * 盖章笔迹叠加模式
	 */
	protected boolean isMultiplyBlendMode = true;
	
	/**
	 * 阅读模式下不允许操作
	 */
	protected boolean isReadOnly = false;

	/**
	 * Builds the layout and its overlays but no document. setDocument and setDocType must be
	 * called before showDocument.
	 */
	public SPReaderViews(Context context)
	{
		super(context);
		mContext = context;

		gestureDetector = new GestureDetector(mContext, this);

		rootLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(layoutParams);
		initViews();
	}

	public SPReaderViews(Context context, SPDocument doc)
	{
		super(context);
		mContext = context;
		pdfDoc = doc;

		gestureDetector = new GestureDetector(mContext, this);

		rootLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(layoutParams);
		initViews();
	}

	protected void setDocument(final SPDocument doc)
	{
		pdfDoc = doc;
	}

	protected void setDocument(final KgOfdDocument doc)
	{
		ofdDoc = doc;
	}

	protected void setDocType(DocType type)
	{
		mDocType = type;
	}

	/**
	 * rootLayout fills this view exactly, at offset 0,0, whatever the view's own position in its
	 * parent.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		rootLayout.layout(0, 0, r - l, b - t);
	}

	/**
	 * rootLayout is measured with AT_MOST limits equal to the given sizes. This view's own size
	 * then comes from the default View measurement in super.onMeasure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		rootLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Creates the two hidden menu lists. The signature list gets its adapter here; the annotation
	 * list gets a new adapter on each long press. pdfView is inserted at index 0 later, so both
	 * lists draw above the pages.
	 */
	private void initViews()
	{
		dialogBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		dialogBuilder.setTitle(SPStringConstant.SIGN_VERIFY_INFO);
		dialogBuilder.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		signMenuList = new ListView(mContext);
		SPSignAdapter menuAdapter = new SPSignAdapter(mContext);
		signMenuList.setAdapter(menuAdapter);
		signMenuList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		signMenuList.setVisibility(View.INVISIBLE);
		signMenuList.setOnItemClickListener(signMenuItemListener);
		signMenuList.setDivider(null);
		rootLayout.addView(signMenuList);

		annotMenuList = new ListView(mContext);
		annotMenuList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		annotMenuList.setVisibility(View.INVISIBLE);
		annotMenuList.setOnItemClickListener(annotMenuItemListener);
		annotMenuList.setDivider(null);
		rootLayout.addView(annotMenuList);

		addView(rootLayout);
	}

	/**
	 * Handles the signature menu. Position 0 verifies the signature in the background and position
	 * 1 asks before deleting it. Both read the target annotation from the list's tag.
	 */
	private final AdapterView.OnItemClickListener signMenuItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The menu is hidden before either action, so it does not stay over the progress or
			// confirmation dialog.
			parent.setVisibility(View.INVISIBLE);
			if (position == 0)
			{
				ToastUtils.showToast(mContext, SPStringConstant.SIGN_VERIFYING);
				final SPAnnotation annotation = (SPAnnotation) parent.getTag();
				final SPField field = annotation.getAssociatedField();
				final SPSignature signature = field.getSignature();
				
				verifyPkcs7SignatureAsync(signature, annotation);
				
			}
			else if (position == 1)
			{
				final SPAnnotation Annot = (SPAnnotation) parent.getTag();
				final SPField field = Annot.getAssociatedField();
				// One listener serves both dialog buttons, and only the positive button deletes
				// anything.
				DialogInterface.OnClickListener cacelListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
						
							// The page index is read before field.delete(), because the field
							// cannot be asked after it is deleted. A negative index skips all
							// redrawing.
							int pageIndex = field.getPageIndex();
							field.delete();
							Annot.delete();
							
							if (pageIndex >= 0)
							{
								// Rebuilds the document's list of unsigned-field rectangles, then
								// redraws those outlines and the page for the affected page.
								SPFields unsignEmptyRectFields = pdfDoc.getFields();
								unsignEmptyRectFields.getUnsignedFieldsRects(true);
								
								pdfView.refreshUnsignedRect(pageIndex);
								pdfDoc.refreshPage(pageIndex, false);
								pdfView.refresh(pageIndex);
							}
						}
					}
				};
				AlertDialog dialog = dialogBuilder.create();
				dialog.setTitle("iStylePDF");
				dialog.setMessage("您确定是否需要删除该数字签名？");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, SPStringConstant.OKAY, cacelListener);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, SPStringConstant.CANCEL, cacelListener);
				dialog.show();
			}
		}
	};

	/**
	 * Handles the annotation menu built by SPAnnotsAdapter in showAnnotMenu. The tapped item
	 * string selects edit, delete, border width or colour. The target annotation, or the OFD
	 * annotation, is the list's tag.
	 */
	private final AdapterView.OnItemClickListener annotMenuItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			parent.setVisibility(View.INVISIBLE);
			Adapter adapter = parent.getAdapter();
			String item = (String) adapter.getItem(position);
			if (item == SPStringConstant.EDIT || item == SPStringConstant.TIPS)
			{
				final SPAnnotation annotation = (SPAnnotation) parent.getTag();
				int pageIndex = annotation.getPageIndex();
				if (annotRectView != null)
				{
					rootLayout.removeView(annotRectView);
					annotRectView = null;
				}
				// Text, line, square and circle annotations open the editor in Text mode, and free
				// text opens it in FreeText mode. Other types leave annotationsView as it was, so
				// with no editor open the handler returns.
				long type = annotation.getType();
				if (type == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal() || type == SPAnnotSubtype.SP_ANNOT_LINE.ordinal() || 
					type == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal() || type == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal())
				{
					annotationsView = new SPAnnotationsView(parent.getContext(), pdfView, SPAnnotationsView.CommentsType.Text, pageIndex, null);
				}
				else if (type == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal())
				{
					annotationsView = new SPAnnotationsView(parent.getContext(), pdfView, SPAnnotationsView.CommentsType.FreeText, pageIndex, null);
				}
				if (annotationsView == null)
					return;
				annotationsView.setEditState(true);
				annotationsView.setEditAnnotation(annotation);
				// When the editor finishes, it removes itself and clears the field, so
				// onBackPressed no longer treats it as open.
				annotationsView.setOnFinishedListener(new SPAnnotationsView.OnFinishedListener()
				{
					@Override
					public void OnFinished(View view)
					{
						rootLayout.removeView(view);
						annotationsView = null;
					}
				});
				rootLayout.addView(annotationsView);
			}
			else if (item == SPStringConstant.DELETE)
			{
				if (mDocType == DocType.PDF)
				{
					final SPAnnotation annotation = (SPAnnotation) parent.getTag();
					Log.i(TAG, "====delete annot:"+annotation);
					// Only the author can delete. The title must equal mUserName; anyone else gets
					// a no-permission toast.
					if (annotation.getTitle().equals(mUserName))
					{
						// The annotation is converted before it is deleted, so the delete listener
						// receives a snapshot of its data.
						Annotation anno = spAnnot2Annotaion(annotation);
						int pageIndex = annotation.getPageIndex();
						annotation.delete();
						pdfDoc.refreshPage(pageIndex, false);
						pdfView.refresh(pageIndex);
						if (annotRectView != null)
						{
							rootLayout.removeView(annotRectView);
							annotRectView = null;
						}
						if (mOnLongPressDeleteListener != null)
						{
							mOnLongPressDeleteListener.onDelete(anno);
						}
					}
					else
						ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);

				} else if (mDocType == DocType.OFD){
					final KgOfdAnnotation annotation = (KgOfdAnnotation) parent.getTag();
					if(annotation.getTitle().equals(mUserName)){
						int pageIndex = annotation.getPageIndex();
						// deleteAnnot returns 0 on success, and only then is the OFD document
						// flagged as modified. The page is redrawn in either case.
						long flag = annotation.deleteAnnot();
						if(flag == 0){
							ofdDoc.setModified(true);
						}
						pdfView.refresh(pageIndex);
						if(annotRectView != null){
							rootLayout.removeView(annotRectView);
							annotRectView = null;
						}
						Log.i(TAG,"====delete annot");
					} else {
						ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);
					}
				}
			}
			else if (item == SPStringConstant.BORDER)
			{
				final SPAnnotation annotation = (SPAnnotation) parent.getTag();
				final int pageIndex = annotation.getPageIndex();
				// The border width last chosen is kept in the "SPGraphicAnnotView" preferences
				// under "Pen", with 3 as the default. It seeds a dialog whose slider is created
				// with 20 as its first argument.
				SharedPreferences sharedPref = mContext.getSharedPreferences("SPGraphicAnnotView", Context.MODE_PRIVATE);
				int defaultProgress = sharedPref.getInt("Pen", 3);
				if (annotRectView != null)
				{
					rootLayout.removeView(annotRectView);
					annotRectView = null;
				}
				SPBorderWidthDialog widthDialog = new SPBorderWidthDialog(mContext, 20, defaultProgress, SPStringConstant.SELECT_FONT + ":" + defaultProgress, SPStringConstant.SWITCH_FONT);
				AlertDialog.Builder builder = widthDialog.getDialog();
				final SeekBar seekBar = widthDialog.getSeekBar();
				final TextView textView = widthDialog.getTextView();
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
						// When a drag ends at 0, the slider is moved back to 1, so a width of zero
						// cannot be picked by dragging.
						if (bar.getProgress() == 0)
						{
							bar.setProgress(1);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (bar.getId() == seekBar.getId())
						{
							textView.setText(SPStringConstant.SELECT_FONT + ":" + String.valueOf(bar.getProgress()));
						}
					}
				});
				builder.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The new width is applied and the appearance regenerated. The native page
						// cache is refreshed before the view redraws, and the width is stored as
						// the next default.
						annotation.setBorderWidth(seekBar.getProgress());
						annotation.updateAppearance();
						pdfDoc.refreshPage(pageIndex, false);
						pdfView.refresh(pageIndex);
						SharedPreferences.Editor edit = getContext().getSharedPreferences("SPGraphicAnnotView", Context.MODE_PRIVATE).edit();
						edit.putInt("Pen", seekBar.getProgress());
						edit.commit();
					}
				});

				builder.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				builder.show();
			}
			else if (item == SPStringConstant.COLOR)
			{
				if (annotRectView != null)
				{
					rootLayout.removeView(annotRectView);
					annotRectView = null;
				}
				final SPAnnotation annotation = (SPAnnotation) parent.getTag();
				final int pageIndex = annotation.getPageIndex();
				SharedPreferences sharedPref = mContext.getSharedPreferences("SPGraphicAnnotView", Context.MODE_PRIVATE);
				int defaultColor = sharedPref.getInt("Color", Color.RED);
				SPColorPickerDialog colorPicker = new SPColorPickerDialog(mContext, defaultColor, new SPColorPickerDialog.OnColorChangedListener()
				{
					@Override
					public void colorChanged(int color)
					{
						// Colour channels run 0 to 255 and are scaled to 0..1 floats. Color.RED
						// gives {1, 0, 0}, and a channel of 128 gives about 0.502.
						float r = Color.red(color) / 255.0f, g = Color.green(color) / 255.0f, b = Color.blue(color) / 255.0f;
						annotation.setColor(new float[] { r, g, b });
						annotation.updateAppearance();
						pdfDoc.refreshPage(pageIndex, false);
						pdfView.refresh(pageIndex);
						SharedPreferences.Editor edit = getContext().getSharedPreferences("SPGraphicAnnotView", Context.MODE_PRIVATE).edit();
						edit.putInt("Color", color);
						edit.commit();
					}
				});
				colorPicker.show();
			}
		}
	};

	/**
	 * 横向快速滑动时回调：向左为1，向右为2
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Only clearly horizontal flings count: |velocityX| must be more than twice |velocityY|.
		// For example, vx = -3000 and vy = 1000 passes (3000 > 2000) and reports direction 1. vx =
		// 1500 and vy = 1000 fails and returns false.
		if (Math.abs(velocityX) > Math.abs(velocityY) * 2)
		{
			if (mOnViewGestureListener != null)
			{
				if (velocityX < 0)
				{
					return mOnViewGestureListener.onFling(e1, e2, velocityX, velocityY, 1);
				}
				else
				{
					return mOnViewGestureListener.onFling(e1, e2, velocityX, velocityY, 2);
				}
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event)
	{
		// Read-only mode ignores long presses. For PDF, the menu also needs an annotation that is
		// neither read-only nor locked; OFD annotations get no such checks.
		if(isReadOnly){
			return ;
		}
		PointF point = new PointF(event.getX(), event.getY());
		if(mDocType == DocType.PDF){
			final SPAnnotation annotation = pdfView.annotationOnTouch(point);
			if (annotation != null && !isHideLongPressRect && !annotation.isReadOnly() && !annotation.isLocked())
			{
				showAnnotMenu(new PointF(event.getX(), event.getY()), annotation);
			}
		} else if(mDocType == DocType.OFD){
			final KgOfdAnnotation ofdAnnotation = pdfView.ofdAnnotationOnTouch(point);
			if(ofdAnnotation != null && !isHideLongPressRect){
				showAnnotMenu(new PointF(event.getX(), event.getY()), ofdAnnotation);
			}
		}
	}

	/**
	 * 手指滑动事件监听
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Any scroll hides both menus. It returns false, and TouchForwarder also returns false, so
		// the viewer still scrolls.
		if (signMenuList.getVisibility() == View.VISIBLE)
		{
			signMenuList.setVisibility(View.INVISIBLE);
		}
		if (annotMenuList.getVisibility() == View.VISIBLE)
		{
			annotMenuList.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/**
	 * Copies an annotation into an Annotation object made of string fields. X and Y are the
	 * lower-left corner in page user space. Text, sound, free-text and stamp annotations get extra
	 * fields; other types carry only the common ones.
	 */
	protected Annotation spAnnot2Annotaion(SPAnnotation annot)
	{
		Annotation annotation = new Annotation();
		annotation.setAuthorName(annot.getTitle());
		annotation.setCreateTime(annot.getCreationDate());
		annotation.setCurDateTime(annot.getModifiedDate());
		annotation.setPageNo(String.valueOf(annot.getPageIndex()));
		SPRect rect = annot.getRect();
		annotation.setX(String.valueOf(rect.llx));
		annotation.setY(String.valueOf(rect.lly));
		long annotType = annot.getType();
		if (annotType == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal())
		{
			annotation.setStyleName("Text");
			annotation.setAnnoContent(annot.getContents());
			annotation.setWidth(String.valueOf(rect.width()));
			annotation.setHeight(String.valueOf(rect.height()));
		}
		else if (annotType == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal())
		{
			// The sound file name comes from the "filename" key of the annotation's JSON info. If
			// that JSON cannot be parsed, the name stays empty.
			String filename = "";
			String jsonStr = annot.getAnnotInfo();
			try
			{
				JSONObject json = new JSONObject(jsonStr);
				filename = json.optString("filename");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			annotation.setUnType(filename);
			annotation.setStyleName("Sound");
			Log.i(TAG, "====sound rect: (" + rect.llx + ", " + rect.lly + ", " + rect.urx + ", " + rect.ury + ")");
			annotation.setWidth(String.valueOf(rect.width()));
			annotation.setHeight(String.valueOf(rect.height()));
			annotation.setSoundData(annot.getAnnotSound());
			annotation.setSoundRate(annot.getAnnotSoundRate());
			annotation.setSoundChannels(annot.getAnnotSoundChannels());
			Log.i(TAG, "====sound channels: "+annot.getAnnotSoundChannels());
			annotation.setSoundBitspersample(annot.getAnnotSoundBitspersample());
		}
		else if (annotType == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal())
		{
			annotation.setStyleName("FreeText");
			annotation.setWidth(String.valueOf(rect.width()));
			annotation.setHeight(String.valueOf(rect.height()));
			annotation.setAnnoContent(annot.getContents());
			annotation.setAnnotFontColor(annot.getFontColor());
			annotation.setAnnotFontSize((int) annot.getFontSize());
		}
		else if (annotType == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())
		{
			annotation.setStyleName("Stamp");
			annotation.setWidth(String.valueOf(rect.width()));
			annotation.setHeight(String.valueOf(rect.height()));
			annotation.setUniqueName(annot.getUniqueName());
			annotation.setAnnotInfo(annot.getAnnotInfo());
			String srcStampAP = annot.getSrcStampAP();
			// When there is no source appearance, the stamp is written as a PNG into
			// tempsignatures. The file name is a 14-digit timestamp followed by three unpadded
			// random values from 0 to 99 (7, 42, 93 appends "74293"). The content is set only if
			// the save returns 0.
			if (srcStampAP == null || srcStampAP.equals("")){
                // 无原始印章外观时，把印章导出为临时图片
                String PictureName = "";
			    String FileDir = AlmetixConstant.FILEDIR_PATH + "/tempsignatures/";
			    String sDateFormat = "yyyyMMddkkmmss";
			    String date = DateFormat.format(sDateFormat, System.currentTimeMillis()).toString();
			    int random = 0;
			    Random r = new Random();
			    for (int i = 0; i < 3; i++) {
			        random = r.nextInt(100);
			        PictureName = PictureName + random;
			    }
			    PictureName = date + PictureName;
			    File dir = new File(FileDir);
			    if (!dir.exists()) dir.mkdirs();
			    String fileName = FileDir + PictureName;
			    long iret = annot.saveToPNGBySrc(fileName);
			    if (iret == 0) {
			    	annotation.setAnnoContent(fileName);
			    	annotation.setPicTag(0);
			    }
            }else {
                annotation.setAnnoContent(srcStampAP);
            }
		}
		return annotation;
	}

	/**
	 * Builds the JSON info attached to annotations. The keySN key is left out when keySN is null.
	 * A JSONException yields an empty string.
	 */
	protected String annotInfo2Json(String type, String author, String pdfFieldList, String keySN){
		JSONObject json = new JSONObject();
		String result = "";
		try
		{
			json.put("type", type);
			json.put("author", author);
			json.put("customType", customType);// 自定义签章类型
			json.put("filename", pdfFieldList);
			if (keySN != null)
				json.put("keySN", keySN);
			result = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns false without showing anything for PDF annotation types the menu does not cover.
	 * Otherwise it places the outline and menu and returns true. pageIndex is a one-element array
	 * so the anonymous view below can read it.
	 */
	private boolean showAnnotMenu(PointF ptView, Object object)
	{
		final int[] pageIndex = new int[1];
		final RectF annotRectF = new RectF();
		final float pv1[] = new float[2];
		final float pv2[] = new float[2];
		
		long annotType = 0;
		if(mDocType == DocType.PDF){
			final SPAnnotation annotation = (SPAnnotation) object;
			SPRect rect = annotation.getRect();
			annotType = annotation.getType();
			if (annotType != SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal() && annotType != SPAnnotSubtype.SP_ANNOT_TEXT.ordinal() 
					&& annotType != SPAnnotSubtype.SP_ANNOT_LINE.ordinal() && annotType != SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal() 
					&& annotType != SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal() && annotType != SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()
					&& annotType != SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())
			{
				return false;
			}
			pdfView.stopVelocity();
			
			
			// In PDF user space y grows upward, so the visual top-left corner is (llx, ury) and
			// the bottom-right is (urx, lly). Both are converted to view coordinates, then shifted
			// by the viewer's scroll.
			pv1[0] = rect.llx;
			pv1[1] = rect.ury;
			pv2[0] = rect.urx;
			pv2[1] = rect.lly;
			pageIndex[0] = annotation.getPageIndex();
			
			Log.i(TAG, "====onLongpress annot:"+annotation);
			pdfView.coordinateUserToView(pageIndex[0], pv1);
			pdfView.coordinateUserToView(pageIndex[0], pv2);
			annotRectF.set(pv1[0] - pdfView.getScrollX(), pv1[1] - pdfView.getScrollY(), pv2[0] - pdfView.getScrollX(), pv2[1] - pdfView.getScrollY());
		} else if(mDocType == DocType.OFD){
			final KgOfdAnnotation ofdAnnotation = (KgOfdAnnotation) object;
			pageIndex[0] = ofdAnnotation.getPageIndex();
			// OFD annotations always pass this fixed type value to the menu adapter.
			annotType = 12;
			float[] ofdAnnotRect = ofdAnnotation.getAnnotRect();
			Log.i(TAG,"====ofd annot rect:("+ofdAnnotRect[0]+", "+ofdAnnotRect[1]+", "+ofdAnnotRect[2]+", "+ofdAnnotRect[3]+")");
			pv1[0] = ofdAnnotRect[0];
			pv1[1] = ofdAnnotRect[1];
			pv2[0] = ofdAnnotRect[2];
			pv2[1] = ofdAnnotRect[3];
			pdfView.coordinatePageToView(pageIndex[0], pv1);
			pdfView.coordinatePageToView(pageIndex[0], pv2);
			Log.i(TAG,"====ofd annot convert rect:("+pv1[0]+", "+pv1[1]+", "+pv2[0]+", "+pv2[1]+")");
			annotRectF.set(pv1[0] - pdfView.getScrollX(), pv1[1] - pdfView.getScrollY(), pv2[0] - pdfView.getScrollX(), pv2[1] - pdfView.getScrollY());
		}

		// Page bounds in the viewer's content coordinates. Dragging subtracts the current scroll
		// from them so the moved outline stays inside the page.
		final RectF viewBounds = pdfView.getPageViewBounds(pageIndex[0]);

		// Overlay that draws the annotation outline. A touch-down outside it dismisses the
		// overlay. A drag inside it previews a moved copy, clamped to the page, and lifting the
		// finger commits the move for the author.
		annotRectView = new View(mContext)
		{
			Paint paint = createPaint();
			PointF sp = new PointF();
			boolean moving = false;
			boolean dragging = false;
			RectF mRectF = new RectF();
			private long time;

			Paint createPaint()
			{
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.0f);
				paint.setColor(Color.BLUE);
				return paint;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				super.onTouchEvent(event);
				performClick();
				float x = event.getX();
				float y = event.getY();
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
				{
					time = event.getEventTime();
					// 是否允许移动批注
					if (!isCanMoveAnnot)
					{
						break;
					}
					annotMenuList.setVisibility(View.INVISIBLE);
					Log.i(TAG, "====menu invisible.");
					if (!annotRectF.contains(x, y))
					{
						rootLayout.removeView(annotRectView);
						Log.i(TAG, "====remove view.");
						annotRectView = null;
						return true;
					}
					else
					{
						sp.set(x, y);
						moving = true;
						break;
					}
				}
				case MotionEvent.ACTION_MOVE:
				{
					// 是否允许移动批注
					if (!isCanMoveAnnot)
					{
						dragging = false;
						break;
					}
					dragging = true;

					float left, top, right, bottom;
					// The dragged rectangle is the original shifted by the finger's offset from
					// the touch-down point. When an edge crosses the page, the rectangle is pushed
					// back inside and keeps its size. For example, left 100, width 50, page edge
					// 80, and a drag of -40: left becomes 60, is clamped to 80, and right to 130.
					left = annotRectF.left + x - sp.x;
					top = annotRectF.top + y - sp.y;
					right = annotRectF.right + x - sp.x;
					bottom = annotRectF.bottom + y - sp.y;

					if (left < viewBounds.left - pdfView.getScrollX())
					{
						left = viewBounds.left - pdfView.getScrollX();
						right = left + annotRectF.width();
					}
					if (right > viewBounds.right - pdfView.getScrollX())
					{
						right = viewBounds.right - pdfView.getScrollX();
						left = right - annotRectF.width();
					}
					if (top < viewBounds.top - pdfView.getScrollY())
					{
						top = viewBounds.top - pdfView.getScrollY();
						bottom = top + annotRectF.height();
					}
					if (bottom > viewBounds.bottom - pdfView.getScrollY())
					{
						bottom = viewBounds.bottom - pdfView.getScrollY();
						top = bottom - annotRectF.height();
					}
					mRectF.set(left, top, right, bottom);
					invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					if (moving && dragging)
					{
						moving = false;
						dragging = false;
				
						if(mDocType == DocType.PDF){
							final SPAnnotation annotation = (SPAnnotation) getTag();
							if (annotation.getTitle().equals(mUserName))
							{
								// annotRectF takes the new position before conversion, because
								// coordinateViewToUser rewrites mRectF in place. The converted
								// rectangle goes to setRect in the order left, bottom, right, top.
								annotRectF.left = mRectF.left;
								annotRectF.top = mRectF.top;
								annotRectF.right = mRectF.right;
								annotRectF.bottom = mRectF.bottom;
								pdfView.coordinateViewToUser(pageIndex[0], mRectF);
								float[] newRect = new float[] { mRectF.left, mRectF.bottom, mRectF.right, mRectF.top };
								annotation.setRect(newRect);
								pdfDoc.refreshPage(pageIndex[0], false);
								pdfView.refresh(pageIndex[0]);
							}
							else
								ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);
						} else if (mDocType == DocType.OFD){
							ToastUtils.showToast(mContext, "暂不支持ofd文档移动批注功能。");
						}
						// After any completed drag the overlay removes itself, for PDF and OFD
						// alike, so the next long press creates a fresh one.
						rootLayout.removeView(annotRectView);
						annotRectView = null;
					}
					else if (!isCanMoveAnnot)
					{
						annotMenuList.setVisibility(View.INVISIBLE);
						if (!annotRectF.contains(x, y))
						{
							rootLayout.removeView(annotRectView);
							annotRectView = null;
							return true;
						}
					}
					break;
				}
				}
				return true;
			}

			public boolean performClick()
			{
				return super.performClick();
			}

			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				// The original outline and its corner dots are always drawn. The dragged copy is
				// drawn only during a drag.
				canvas.drawRect(annotRectF, paint);
				canvas.drawCircle(annotRectF.left, annotRectF.top, 3f, paint);
				canvas.drawCircle(annotRectF.left, annotRectF.bottom, 3f, paint);
				canvas.drawCircle(annotRectF.right, annotRectF.top, 3f, paint);
				canvas.drawCircle(annotRectF.right, annotRectF.bottom, 3f, paint);
				if (dragging)
				{
					canvas.drawRect(mRectF, paint);
					canvas.drawCircle(mRectF.left, mRectF.top, 3f, paint);
					canvas.drawCircle(mRectF.left, mRectF.bottom, 3f, paint);
					canvas.drawCircle(mRectF.right, mRectF.top, 3f, paint);
					canvas.drawCircle(mRectF.right, mRectF.bottom, 3f, paint);
				}
			}
		};
		annotRectView.setTag(object);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		annotRectView.setLayoutParams(lp);
		rootLayout.addView(annotRectView);
		// The menu gets a new adapter for the annotation type. measure(0, 0) gives its
		// unconstrained size, which is used to place it.
		SPAnnotsAdapter menuAdapter = new SPAnnotsAdapter(mContext, annotType);
		annotMenuList.setAdapter(menuAdapter);
		annotMenuList.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) annotMenuList.getLayoutParams();
		annotMenuList.measure(0, 0);
		int width = annotMenuList.getMeasuredWidth();
		int height = annotMenuList.getMeasuredHeight();

		// If the menu would run past the bottom of the visible area under the annotation, it goes
		// 2 px above the annotation; otherwise 2 px below. x is the annotation's centre minus 20,
		// clamped to the view width. A span of 100 to 300 with no scroll gives x = 180.
		if (pv2[1] + height >= pdfView.getScrollY() + getHeight())
		{
			int x = (int) pv1[0] + (int) (pv2[0] - pv1[0]) / 2 - 20 - pdfView.getScrollX();
			int y = (int) pv1[1] - pdfView.getScrollY() - 2 - height;
			x = Math.max(x, pdfView.getScrollX());
			x = Math.min(x, pdfView.getScrollX() + getWidth() - width);
			layoutParams.setMargins(x, y, 0, 0);
		}
		else
		{
			int x = (int) pv1[0] + (int) (pv2[0] - pv1[0]) / 2 - 20 - pdfView.getScrollX();
			int y = (int) pv2[1] - pdfView.getScrollY() + 2;
			x = Math.max(x, pdfView.getScrollX());
			x = Math.min(x, pdfView.getScrollX() + getWidth() - width);
			layoutParams.setMargins(x, y, 0, 0);
		}
		annotMenuList.setLayoutParams(layoutParams);
		annotMenuList.setTag(object);
		annotMenuList.bringToFront();

		return true;
	}

	/**
	 * Returns the screen x and y for a menu next to a rectangle. When the space below the
	 * rectangle is smaller than the menu, the menu is placed above it. The menu is centred
	 * horizontally; a negative x becomes 10. For example, left 50, width 100 and menu width 160
	 * give x = 20.
	 */
	private int[] computeMenuPosition(RectF rect, View menu)
	{
		int[] ret = new int[2];
		int objw = (int) (rect.right - rect.left);
		int objh = (int) (rect.bottom - rect.top);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		menu.measure(0, 0);
		int menuWidth = menu.getMeasuredWidth();
		int menuHeight = menu.getMeasuredHeight();
		boolean flowDown = false;
		float bottomSpace = screenHeight - rect.top - objh;
		if (bottomSpace < menuHeight)
		{
			flowDown = true;
		}
		if (flowDown)
		{
			int x, y;
			// x
			if (menuWidth > objw)
			{
				x = (menuWidth - objw) / 2;
				x = (int) rect.left - x;
				if (x < 0)
				{
					x = 10;
				}
				ret[0] = x;
			}
			else
			{
				x = (objw - menuWidth) / 2;
				x = (int) rect.left + x;
				if (x < 0)
				{
					x = 10;
				}
				ret[0] = x;
			}
			// y
			y = (int) rect.top - menuHeight;
			ret[1] = y;
		}
		else
		{
			int x, y;
			// x
			if (menuWidth > objw)
			{
				x = (menuWidth - objw) / 2;
				x = (int) rect.left - x;
				if (x < 0)
				{
					x = 10;
				}
				ret[0] = x;
			}
			else
			{
				x = (objw - menuWidth) / 2;
				x = (int) rect.left + x;
				if (x < 0)
				{
					x = 10;
				}
				ret[0] = x;
			}
			// y
			y = (int) rect.top + objh;
			ret[1] = y;
		}
		return ret;
	}

	/**
	 * 表单域填写 onSingleTapUp event
	 */
	private boolean handleFormFieldClick(float pageX, float pageY, final SPField field)
	{
		Log.d(TAG, "invokeFormFieldCheck(): called");
		
		if (field == null || field.isReadOnly() || !formFillEnabled) {
			return false;
		}
		
		if (field != null) {
			if (field.getType() == FieldType.TEXT.ordinal()) {
				Log.d(TAG, "invokeFormFieldCheck: click FieldType of TEXT!");
				formEditView = new SPFieldFromEditView(mContext, pdfView, pdfDoc, field);
				rootLayout.addView(formEditView);
				return true;
			} else if (field.getType() == FieldType.COMBOX.ordinal()) {
				Log.d(TAG, "invokeFormFieldCheck: click ComboBox!");
				comboBoxView = new SPFieldListBoxView(mContext, pdfView, pdfDoc, field);
				// Closing the list removes the overlay and clears the field, which keeps
				// onBackPressed from closing it a second time.
				comboBoxView.setCloseListBoxListener(new SPFieldListBoxView.ListBoxCloseListener()
				{
					@Override
					public void closeListBox() {
						rootLayout.removeView(comboBoxView);
						comboBoxView = null;
					}
				});
				rootLayout.addView(comboBoxView);
				return true;
			} else if (field.getType() == FieldType.LISTBOX.ordinal()) {
				Log.d(TAG, "invokeFormFieldCheck: click ListBox!");
				listBoxView = new SPFieldListBoxView(mContext, pdfView, pdfDoc, field);
				listBoxView.setCloseListBoxListener(new SPFieldListBoxView.ListBoxCloseListener()
				{
					@Override
					public void closeListBox() {
						rootLayout.removeView(listBoxView);
						listBoxView = null;
					}
				});
				rootLayout.addView(listBoxView);
				return true;
			} else if (field.getType() == FieldType.RADIO_BTN.ordinal()) {
				Log.d(TAG, "invokeFormFieldCheck: click RADIO_BTN");
				field.checkButtonState();
				pdfDoc.refreshPage(field.getPageIndex(), false);
				pdfView.refresh(field.getPageIndex());
				return true;
			} else if (field.getType() == FieldType.CHECK_BTN.ordinal()) {
				Log.d(TAG, "invokeFormFieldCheck: click CHECK_BTN");
				field.checkButtonState();
				pdfDoc.refreshPage(field.getPageIndex(), false);
				pdfView.refresh(field.getPageIndex());
				return true;
			}
		}
		return false;
	}

	/**
	 * 线程方式验证国密签章
	 * 
	 * @param signature
	 * @param annotation
	 */
	private void verifyGMSignatureAsync(final SPSignature signature, final SPAnnotation annotation)
	{
		(new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDialog;
			long verifyResult = -1;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在验证...");
			}

			@Override
			protected String doInBackground(Void... params) {
				String resultInfo = null;
				long ret = signature.signVerifyNew();
				if (ret == 0) {
					verifyResult = 0;
					// On success the message is built from certificate fields 0 to 3: issuer,
					// start of validity, end of validity, and subject.
					String[] certInfos = SignatureUtil.getInstance().getCertInfos(signature.getCert());
					resultInfo = "颁发者：" + certInfos[0] + "\n有效期从" + certInfos[1] + "到" + certInfos[2] + "\n使用者：" + certInfos[3];
				} else {
					resultInfo = SPStringConstant.SIGN_VERIFY_5;
				}
				// A failed check marks the signature invalid. onPostExecute then refreshes the
				// page so that the mark is drawn.
				if (verifyResult != 0) {
					signature.setSignatureInvalid(true);
				}
				return resultInfo;
			}

			@Override
			protected void onPostExecute(String resultInfo) {
				progressDialog.dismiss();
				Log.i(TAG, "====onVerifyGMSignature resultInfo: "+resultInfo);
				boolean verifyState = false;
				if(verifyResult == 0){
					verifyState = true;
				} else {
					
					pdfDoc.refreshPage(annotation.getPageIndex(), false);
					pdfView.refresh(annotation.getPageIndex());
				}
				
				if (mOnVerifySignatureCompleteListener != null) {
					mOnVerifySignatureCompleteListener.onVerifySignature(verifyState, resultInfo, (int) verifyResult);
				}
				
			}

		}).execute();
	}

	/**
	 * 同步方式验证国密签章
	 * 
	 * @param signature
	 * @param annotation
	 * @return
	 */
	public boolean verifyGMSignature(SPSignature signature, SPAnnotation annotation)
	{
		boolean digitalVerify = false;
		long ret = signature.signVerifyNew();
		if (ret == 0)
		{
			digitalVerify = true;
		}
		SignInfo signInfo = new SignInfo();
		String[] certInfos = SignatureUtil.getInstance().getCertInfos(signature.getCert());
		signInfo.setSignUser(certInfos[3]);
		signInfo.setSignDate(annotation.getModifiedDate());
		signInfo.setValid(digitalVerify);
		annotation.setSignatureInfo(signInfo);

		if (digitalVerify == false)
		{
			Log.i(TAG, "====setSignatureInvalid");
			signature.setSignatureInvalid(true);
		}
		return digitalVerify;
	}


	/**
	 * 线程方法验证 pkcs7 签章
	 * 
	 * @param signature
	 */
	private void verifyPkcs7SignatureAsync(final SPSignature signature, final SPAnnotation annotation)
	{
		(new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDialog;
			long verifyResult = -1;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在验证...");
			}

			@Override
			protected String doInBackground(Void... params) {
				String resultInfo = "";
				String subFilter = signature.getSubFilter();
				if (!subFilter.equalsIgnoreCase("adbe.pkcs7.detached"))
				{
					return SPStringConstant.SIGN_VERIFY_1 + subFilter + SPStringConstant.SIGN_VERIFY_2;
				}
				long ret = signature.signVerifyNew();
				Log.i(TAG, "====onVerifySignature ret:"+ret);
				if (ret == 0) {
					verifyResult = 0;
					String[] certInfos = SignatureUtil.getInstance().getCertInfos(signature.getCert());
					resultInfo = "颁发者：" + certInfos[0] + "\n有效期从" + certInfos[1] + "到" + certInfos[2] + "\n使用者：" + certInfos[3];
				} else {
					resultInfo = SPStringConstant.SIGN_VERIFY_5;
				}
				if (verifyResult != 0) {
					signature.setSignatureInvalid(true);
				}
				return resultInfo;
			}

			@Override
			protected void onPostExecute(String resultInfo) {
				progressDialog.dismiss();
				Log.i(TAG, "====verify result: "+resultInfo);
				boolean verifyState = false;
				if (verifyResult == 0) {
					verifyState = true;
				} else {
				
					pdfDoc.refreshPage(annotation.getPageIndex(), false);
					pdfView.refresh(annotation.getPageIndex());
				}
				if (mOnVerifySignatureCompleteListener != null) {
					mOnVerifySignatureCompleteListener.onVerifySignature(verifyState, resultInfo , (int) verifyResult);
				}
				
			}

		}).execute();
	}

	/**
	 * 同步方式验证 RSA 签名
	 * 
	 * @param signature
	 * @param annotation
	 * @return
	 */
	public boolean verifyRSASignature(SPSignature signature, SPAnnotation annotation)
	{
		boolean digitalVerify = false;
		long ret = signature.signVerifyNew();
		if (ret == 0)
		{
			digitalVerify = true;
		}

		SignInfo signInfo = new SignInfo();
		String[] certInfos = SignatureUtil.getInstance().getCertInfos(signature.getCert());
		signInfo.setSignUser(certInfos[3]);
		signInfo.setSignDate(annotation.getModifiedDate());
		signInfo.setValid(digitalVerify);
		annotation.setSignatureInfo(signInfo);

		if (!digitalVerify)
		{
			Log.i(TAG, "====setSignatureInvalid");
			signature.setSignatureInvalid(true);
		}
		return digitalVerify;
	}

	/**
	 * Creates the rectangle-picking overlay only when none is showing. Lifting the finger tries to
	 * create a signature; the overlay stays for another try when createSignatureFromRect returns
	 * false.
	 */
	private void showSignRectSelector(View parentView)
	{
		if (signRectView == null)
		{
			ToastUtils.showToast(mContext, SPStringConstant.SIGN_RECT_SEL);
			signRectView = new View(mContext)
			{
				PointF sp = new PointF(), ep = new PointF();
				boolean dragging = false;
				Paint paint = createPaint();

				@Override
				public boolean onTouchEvent(MotionEvent event)
				{
					super.onTouchEvent(event);
					performClick();
					float x = event.getX();
					float y = event.getY();
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_DOWN:
						sp.set(x, y);
						ep.set(x, y);
						dragging = true;
						break;
					case MotionEvent.ACTION_MOVE:
						ep.set(x, y);
						invalidate();
						break;
					case MotionEvent.ACTION_UP:
						ep.set(x, y);
						dragging = false;
						if (createSignatureFromRect(sp, ep))
						{
							rootLayout.removeView(signRectView);
							signRectView = null;
						}
						break;
					}
					return true;
				}

				@Override
				public boolean performClick()
				{
					return super.performClick();
				}

				@Override
				protected void onDraw(Canvas canvas)
				{
					super.onDraw(canvas);
					if (dragging)
					{
						float left, right, top, bottom;
						// Start and end points are sorted so the preview draws correctly whichever
						// way the finger dragged.
						if (sp.x > ep.x)
						{
							left = ep.x;
							right = sp.x;
						}
						else
						{
							left = sp.x;
							right = ep.x;
						}
						if (sp.y > ep.y)
						{
							top = ep.y;
							bottom = sp.y;
						}
						else
						{
							top = sp.y;
							bottom = ep.y;
						}
						canvas.drawRect(left, top, right, bottom, paint);
					}
				}

				private Paint createPaint()
				{
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1.0f);
					paint.setColor(Color.BLUE);
					return paint;
				}
			};
			rootLayout.addView(signRectView);
		}
	}

	/**
	 * Reads a whole asset into a buffer sized by available() with one read call. An IOException
	 * gives null.
	 */
	byte[] readAssetBytes(String srcPath)
	{
		try
		{
			InputStream is = mContext.getAssets().open(srcPath);
			if (is != null)
			{
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				return buffer;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 监听绘制矩形 绘制完成会启动数字证书验证启动签章
	 * 
	 * @param sp
	 * @param ep
	 */
	private boolean createSignatureFromRect(PointF sp, PointF ep)
	{
		// The page is taken from the start point only, and a start outside every page aborts. Both
		// corners are converted to page user space and then sorted.
		int pageIndex = pdfView.pageIndexFromPoint(sp);
		if (pageIndex < 0)
			return false;
		pdfView.coordinateViewToUser(pageIndex, sp);
		pdfView.coordinateViewToUser(pageIndex, ep);

		if (sp.x > ep.x)
		{
			float tmp = sp.x;
			sp.x = ep.x;
			ep.x = tmp;
		}
		if (sp.y > ep.y)
		{
			float tmp = sp.y;
			sp.y = ep.y;
			ep.y = tmp;
		}

		// Each side must be at least 10 user units. A 5-unit-wide selection shows a too-small
		// toast and keeps the picker open.
		if (ep.x - sp.x < 10 || ep.y - sp.y < 10)
		{
			ToastUtils.showToast(mContext, SPStringConstant.SIGN_RECT_SMALL);
			return false;
		}

		String SignName = "";
		String keyFile = "pdfsign.pfx";
		String keyPwd = "123456";
		byte[] bytes = readAssetBytes(keyFile);
		if (bytes == null)
		{
			return false;
		}
		// Checks the bundled certificate and password through the document. A result of 1 means no
		// certificate was found; any other non-zero value is shown as a wrong password.
		SignName = pdfDoc.verifyCertByePassword(bytes, keyPwd);
		long cahError = pdfDoc.getVerifyResult();
		if (cahError != 0)
		{
			AlertDialog dialog = dialogBuilder.create();
			dialog.setTitle("安全性验证");
			if (cahError == 1)
			{
				dialog.setMessage("未找到数字证书，请您检查是否安装数字证书");
			}
			else
			{
				dialog.setMessage("证书口令错误，请您重新操作");
			}
			dialog.show();
			return false;
		}
		// The certificate, rectangle, page, signer name and request code 1001 are packed into an
		// Intent for the SPSignDocViews overlay, which receives this view as well.
		Intent intent = new Intent(); // 用于存储第一步签章用户定制界面的参数
		intent.putExtra("KeyFile", keyFile); // 证书文件
		intent.putExtra("KeyPwd", keyPwd); // 证书口令
		intent.putExtra("SignRect", new float[] { sp.x, sp.y, ep.x, ep.y });
		intent.putExtra("SignPage", pageIndex);
		intent.putExtra("SignName", SignName);
		intent.putExtra("arg0", 1001);
		signDocView = new SPSignDocViews(mContext, pdfView, this, intent);
		rootLayout.addView(signDocView);

		return true;
	}

	/**
	 * Creates a new signature field named from the current signature count (two existing gives
	 * "Signature3"). It places the field on the page with a multiply-blended appearance built from
	 * signResult, then signs it with the asset certificate.
	 */
	void addSignatureToPage(int pageIndex, float[] rect, String keyFile, String keyPwd, String signResult, String SignName, float FormWidth, float FormHeight)
	{
		SPFields fields = pdfDoc.getFields();
		// 创建签名域
		SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
		field.setName("Signature" + (fields.getSignatureCount() + 1));
		// 添加到文档
		SPAnnotation annotation = pdfDoc.getPages().getPage(pageIndex).addField(field);
		annotation.setRect(rect);
		// 叠加模式
		annotation.setBlendMode("Multiply");
		// 更新外观
		annotation.setFormAppearance(SPAnnotation.Appearance_Type.SIG, FormWidth, FormHeight, signResult.getBytes());

		SPSignature signature = field.createSignature();
		if (signature != null)
		{
			signature.setName(SignName);

			byte[] sigBytes = readAssetBytes(keyFile); 
			// The signature object is freed right after signSave, and it is not used again.
			signature.signSave("", sigBytes, keyPwd);
			signature.free();
		}
		// 刷新(显示)签名
		pdfDoc.refreshPage(pageIndex, false);
		pdfView.refresh(pageIndex);
	}

	/**
	 * Finishes a signing flow. Request 1001 creates a new field at the chosen rectangle; 1002
	 * signs the field behind currentAnnot. Only result code 0 signs. The signing overlay is
	 * removed whatever the request or result.
	 */
	public void onExecuteSignResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001)
		{
			if (resultCode == 0)
			{
				ToastUtils.showToast(mContext, SPStringConstant.SIGN_SAVING);

				String keyFile = "";
				String keyPwd = "";
				String signResult = "";
				String SignName = "";
				keyFile = data.getExtras().getString("KeyFile");
				keyPwd = data.getExtras().getString("KeyPwd");
				signResult = data.getExtras().getString("SignResult");
				SignName = data.getExtras().getString("SignName");

				int pageIndex = data.getExtras().getInt("SignPage");
				float sign_rect[] = data.getExtras().getFloatArray("SignRect");
				float Width = data.getExtras().getFloat("FormWidth");
				float Height = data.getExtras().getFloat("FormHeight");

				addSignatureToPage(pageIndex, sign_rect, keyFile, keyPwd, signResult, SignName, Width, Height);
			}
		}
		else if (requestCode == 1002)
		{
			if (resultCode == 0)
			{
				ToastUtils.showToast(mContext, SPStringConstant.SIGN_SAVING);

				String keyFile = "";
				String keyPwd = "";
				String signResult = "";
				String SignName = "";
				keyFile = data.getExtras().getString("KeyFile");
				keyPwd = data.getExtras().getString("KeyPwd");
				signResult = data.getExtras().getString("SignResult");
				SignName = data.getExtras().getString("SignName");

				int pageIndex = data.getExtras().getInt("SignPage");
				float Width = data.getExtras().getFloat("FormWidth");
				float Height = data.getExtras().getFloat("FormHeight");
				SPField field = currentAnnot.getAssociatedField();

				currentAnnot.setBlendMode("Multiply");
				currentAnnot.setFormAppearance(SPAnnotation.Appearance_Type.SIG, Width, Height, signResult.getBytes());

				SPSignature signature = field.createSignature();
				if (signature != null)
				{
					signature.setName(SignName);
					byte[] bytes = readAssetBytes(keyFile);
				
					signature.signSave("", bytes, keyPwd);
					signature.free();
				}
				// Signing an empty field changes which rectangles are unsigned, so the list is
				// rebuilt and the outlines redrawn.
				SPFields unsignEmptyRectFields = pdfDoc.getFields();
				unsignEmptyRectFields.getUnsignedFieldsRects(true);
				pdfDoc.refreshPage(pageIndex, false);
				pdfView.refresh(pageIndex);
				pdfView.refreshUnsignedRect(pageIndex);
			}
		}
		if (signDocView != null)
		{
			rootLayout.removeView(signDocView);
			signDocView = null;
		}
	}

	/**
	 * 显示pdf文档
	 */
	public SPView showDocument()
	{
		// The viewer is inserted at index 0 so the menus and overlays draw above it. Field
		// highlighting applies only to PDF. A document type other than PDF or OFD returns null and
		// creates no viewer.
		if(mDocType == DocType.PDF){
			Log.i(TAG, "====pdf showDocument");
			pdfView = new SPView(mContext, pdfDoc, mUserName);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.addView(pdfView, 0, lp);
			pdfView.setHighlightField(highlightField);
			pdfView.showDocument(readMode, DocType.PDF);
		} else if(mDocType == DocType.OFD){
			Log.i(TAG, "====ofd showDocument");
			pdfView = new SPView(mContext, ofdDoc, mUserName);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.addView(pdfView, 0, lp);
			pdfView.showDocument(readMode, DocType.OFD);
		} else {
			return null;
		}
		// Listeners that were set before the viewer existed are handed over now. The forwarder
		// then feeds the viewer's touches into this class's gesture detector.
		applyViewListeners();
		pdfView.setOnTouchListener(new TouchForwarder());
		
		pdfView.setSPViewMovedListener(new SPView.OnSPViewMovedListener() {
			
			/**
			 * 画布平移时同步平移笔迹图层
			 */
			@Override
			public void onSPViewMoved(int dx, int dy) {
				if(mPennableLayout != null){
					// The pen layer moves opposite to the reported delta. dx = 30 moves it by -30,
					// and transformMatrix records the same translation.
					int moveX = -dx;
					int moveY = -dy;
					Log.i(TAG, "====mPennableLayout moved:("+moveX+", "+moveY+")");
					Transform transform = mPennableLayout.getTransform();
					transform.move(moveX, moveY);
					
					transformMatrix.postTranslate(moveX, moveY);
					/**
					 * 查看矩阵
					 */
					float[] val = new float[9];
					transformMatrix.getValues(val);
					Log.i(TAG, "====transformMatrix move:["+val[0]+","+val[1]+","+val[2]+"] ["+val[3]+","+val[4]+","+val[5]+"] ["+val[6]+","+val[7]+","+val[8]+"]");
				}
			}
			
			/**
			 * 画布缩放时调整笔迹图层尺寸
			 */
			@Override
			public void onSPViewZoomChanged(float zoomX, float zoomY) {
				if(mPennableLayout != null){
					// The new scale is applied before the stored transform: setScale replaces the
					// matrix and postConcat puts the old one after it. With an old shift of -30 in
					// x and a zoom of 2, x maps to 2x - 30.
					tempMatrix.set(transformMatrix);
					Log.i(TAG, "====mPennableLayout zoom:("+zoomX+", "+zoomY+")");
					Transform transform = mPennableLayout.getTransform();
					transform.scale(zoomX, zoomY);
					transformMatrix.setScale(zoomX, zoomY);
					if(!tempMatrix.isIdentity()){
						transformMatrix.postConcat(tempMatrix);
					}
					/**
					 * 查看矩阵
					 */
					float[] val = new float[9];
					transformMatrix.getValues(val);
					Log.i(TAG, "====transformMatrix zoom:["+val[0]+","+val[1]+","+val[2]+"] ["+val[3]+","+val[4]+","+val[5]+"] ["+val[6]+","+val[7]+","+val[8]+"]");
				}
			}
			
			/**
			 * 画布尺寸改变时调整笔迹图层尺寸
			 */
			@Override
			public void onSPViewSizeChanged(float sizeScale) {
				
				Log.i(TAG, "====onSPViewSizeChanged sizeScale:"+sizeScale);
				// A repeated scale is ignored. In SINGLE read mode the layer is not resized and
				// lastSizeScale is not updated.
				if(sizeScale == lastSizeScale){
					Log.i(TAG, "====lastSizeScale & sizeScale is the same, return;");
					return;
				}
				
				if(mPennableLayout != null){
					if(readMode == ReadMode.SINGLE){
						return;
					}
					Log.i(TAG, "====mPennableLayout sizeScale:"+sizeScale);
					Transform transform = mPennableLayout.getTransform();
					transform.scale(sizeScale, sizeScale);
					
					if(isFirstTime){
						Log.i(TAG, "====isFirstTime true");
						isFirstTime = false;
					} else {
						float[] val = new float[9];
						transformMatrix.getValues(val);
						Log.i(TAG, "====transformMatrix size before:["+val[0]+","+val[1]+","+val[2]+"] ["+val[3]+","+val[4]+","+val[5]+"] ["+val[6]+","+val[7]+","+val[8]+"]");
						// Returning to scale 1 divides the current scale entry by the last size
						// scale (3 divided by 1.5 gives 2), unless the matrix is unscaled. Any
						// other scale is put in front of the stored transform, as in the zoom
						// handler.
						if(sizeScale == 1){
							Log.i(TAG, "====calculate matrix portrait");
							Log.i(TAG, "====lastSizeScale: " + lastSizeScale);
							if (val[0] == 1)
							{
								// 未缩放时不调整矩阵
							} else {
								float actScale = val[0] / lastSizeScale;
								Log.i(TAG, "====actScale:" + actScale);
								val[0] = actScale;
								val[4] = actScale;
								transformMatrix.setValues(val);
							}
						} else {
							Log.i(TAG, "====calculate matrix landspace");
							tempMatrix.set(transformMatrix);
							mPennableLayout.getTransform().scale(sizeScale, sizeScale);
							transformMatrix.setScale(sizeScale, sizeScale);
							if(!tempMatrix.isIdentity()){
								transformMatrix.postConcat(tempMatrix);
							}
						}
						transformMatrix.getValues(val);
						Log.i(TAG, "====transformMatrix size after:["+val[0]+","+val[1]+","+val[2]+"] ["+val[3]+","+val[4]+","+val[5]+"] ["+val[6]+","+val[7]+","+val[8]+"]");
						// The layer's transform is replaced by transformMatrix, so the matrix and
						// the layer agree after each later size change.
						mPennableLayout.setTransform(transformMatrix);
					}
					lastSizeScale = sizeScale;
				}
			}
		});
		
		return pdfView;
	}
	
	/**
	 * Listener fields only reach the viewer here or in their own setters. Apart from the
	 * page-change listener, they must be set before showDocument.
	 */
	private void applyViewListeners()
	{
		if (onPageLoadFinishListener != null) {
			pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
		}
		if (onPageChangeListener != null) {
			pdfView.setOnPageChangeListener(onPageChangeListener);
		}
		if (onViewMovedListener != null) {
			pdfView.setOnViewMovedListener(onViewMovedListener);
		}
		if(onSingleViewSaveListener != null ){
			pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
		}
		if (!TextUtils.isEmpty(timeLine)) {
			pdfView.setTimeLine(timeLine);
		}
	}

	private class TouchForwarder implements OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returns false, so the viewer still handles every touch after the gesture detector
			// has seen it.
			v.performClick();
			gestureDetector.onTouchEvent(event);
			return false;
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		Log.i(TAG, "====onDoubleTap");
		// Stylus double taps are ignored so that pen input does not zoom.
		if (e.getToolType(e.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			return false;
		}
		// Zoom 1 switches to doubleClickZoomValue, and any other zoom (1.5, for example) goes back
		// to 1. It returns true even when zooming is disabled.
		if(doubleClickZoom && zoomState){
			if (pdfView.getZoom() == 1)
			{
				pdfView.setZoom(doubleClickZoomValue);
			}
			else
			{
				pdfView.setZoom(1);
			}
			pdfView.commitZoom();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		Log.i(TAG, "====onSingleTapUp");
		// Taps less than 500 ms after the last accepted tap are swallowed. lastTapTime is updated
		// only after this check passes.
		long tapTime = e.getEventTime() - lastTapTime;
		if (tapTime < 500)
		{
			return true;
		}
		if (signMenuList.getVisibility() == View.VISIBLE)
		{
			signMenuList.setVisibility(View.INVISIBLE);
		}
		if (annotMenuList.getVisibility() == View.VISIBLE)
		{
			annotMenuList.setVisibility(View.INVISIBLE);
		}
		lastTapTime = e.getEventTime();
		PointF ptTap = new PointF(e.getX(), e.getY());

		 // In normal mode the tap is hit-tested. Otherwise it goes straight to the add-annotation
		 // listener and returns true.
		 if(!isAnnotation && !isSound){
			 boolean revResult = false;
			 if(mDocType == DocType.PDF){
				 final SPAnnotation annotation = pdfView.annotationOnTouch(ptTap);
				 if(annotation != null){
					 int annotType = (int) annotation.getType();
					 String creatorType = annotation.getSubtype();
					 // The author and creation-time toast is shown for annotations that have a
					 // subtype, are not seals and are not widgets, unless toasts are turned off.
					 if (!TextUtils.isEmpty(creatorType) && !creatorType.equals("GoldGrid:AddSeal") && annotType != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal())
					 {
						 if (!isHideAnnotToast){
							 ToastUtils.showToast(mContext, "用户名：" + annotation.getTitle() + "\n创建时间：" + annotation.getCreationDate());
						 }
					 }
					 if (annotType == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal())
					 {
						 annotType = (int) annotation.getType();
						 final SPField field = annotation.getAssociatedField();
						 // Signature widgets go to the click listener and are remembered in
						 // currentAnnot for a later request 1002. The result is false when no
						 // listener is set.
						 if (field.getType() == FieldType.SIGNATURE.ordinal()){
							 if(mOnClickSignatureListener == null){
								 revResult = false;
							 } else {
								 revResult = true;
								 currentAnnot = annotation;
								 mOnClickSignatureListener.onClickSignature(annotation);
							 }
						 }
					 } 
					 else if (annotType == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal())
					 {
						 if(viewTouchShowAnnotListener == null){
							 revResult = false;
						 } else {
							 Annotation anno = spAnnot2Annotaion(annotation);
							 viewTouchShowAnnotListener.onTouchTextAnnot(anno);
							 revResult = true;
						 }
					 } 
					 else if (annotType == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal())
					 {
						 if(viewTouchShowAnnotListener == null){
							 revResult = false;
						 } else {
							 Annotation anno = spAnnot2Annotaion(annotation);
							 viewTouchShowAnnotListener.onTouchSoundAnnot(anno);
							 revResult = true;
						 }
					 } 
					 else if (annotType == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal())
					 {
						 if(viewTouchShowAnnotListener != null){
							 Annotation anno = spAnnot2Annotaion(annotation);
							 viewTouchShowAnnotListener.onTouchFreeTextAnnot(anno);
							 revResult = true;
						 }
					 } 
					 else if(!TextUtils.isEmpty(creatorType) && creatorType.equals("GoldGrid:AddSeal")){
						 if(mOnClickSignatureListener != null){
							 mOnClickSignatureListener.onClickSignature(annotation);
							 revResult = true;
						 }
					 }
				 }
				 
				 // A field hit overwrites revResult with the form handler's result, even when an
				 // annotation branch set it to true.
				 SPField field = pdfView.fieldOnTouch(new PointF(e.getX(), e.getY()));

				 if (field != null){
					 if (mOnFieldTouchListener != null)
					 {
						 Field fd = new Field();
						 fd.setFieldName(field.getName());
						 fd.setFieldType(String.valueOf(field.getType()));
						 fd.setFieldValue(field.getValue());
						 fd.setPageNo(String.valueOf(field.getPageIndex()));
						 SPRect rect = field.getRect();
						 fd.setX(String.valueOf(rect.llx));
						 fd.setY(String.valueOf(rect.lly));
						 fd.setWidth(String.valueOf(rect.width()));
						 fd.setHeight(String.valueOf(rect.height()));
						 mOnFieldTouchListener.onFieldTouch(fd, new PointF(e.getX(), e.getY()));
					 }
					 revResult = handleFormFieldClick(e.getX(), e.getY(), field);
				 }
				 
				 // The gesture listener gets the last word. Its return value replaces revResult,
				 // so a false answer makes the method return false even after an annotation was
				 // handled.
				 if(annotation == null){
					 if(mOnViewGestureListener != null){
						 revResult = mOnViewGestureListener.onSingleTapUp(e, -1, null);
						 if(revResult)
						 return true;
					 }
				 } else {
					 if(mOnViewGestureListener != null){
						 Annotation anno = spAnnot2Annotaion(annotation);
						 revResult = mOnViewGestureListener.onSingleTapUp(e, (int) annotation.getType(), anno);
						 if(revResult)
						 return true;
					 }
				 }
			 } else if(mDocType == DocType.OFD){
				 /**
				  * 获取点击位置所在页
				  */
				 int index = pdfView.pageIndexFromPoint(ptTap);
				 
				 final KgOfdAnnotation ofdAnnotation = pdfView.ofdAnnotationOnTouch(ptTap);
				 if(ofdAnnotation != null){
					 ToastUtils.showToast(mContext, "用户名：" + ofdAnnotation.getTitle() + "\n创建时间：" + ofdAnnotation.getCreationDate());
					 revResult = true;
				 }
				 
				 // The OFD signature lookup gets the page under the tap and the tap's view
				 // coordinates cut to ints.
				 KgOfdSignature ofdSignature = ofdDoc.signatureFromPoint(index, (int)ptTap.x, (int)ptTap.y);
				 if(ofdSignature != null){
					 if(mOnClickSignatureListener != null){
						 mOnClickSignatureListener.onClickOFDSignature(ofdSignature);
					 }
					 revResult = true;
				 }
				 
				 if(mOnViewGestureListener != null){
					 revResult = mOnViewGestureListener.onSingleTapUp(e, -1, null);
					 if(revResult)
					 return true;
				 }
			 }
			 
			 if(revResult){
				 return true;
			 }
			 return false;
		 } else {
			 if(viewTouchAddAnnotListener != null){
				 viewTouchAddAnnotListener.onTouch(ptTap.x, ptTap.y);
			 }
		 }
		
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	/**
	 * Each back press closes one layer, checked in this order: accept mode, annotation editor,
	 * rectangle picker, signing overlay, text editor, combo box, list box. Closing the annotation
	 * menu or outline still returns false, so the caller handles that press as well.
	 */
	public boolean onBackPressed()
	{
		if (acceptMode != AcceptMode.IDLE)
		{
			acceptMode = AcceptMode.IDLE;
			return true;
		}
		if (annotationsView != null)
		{
			acceptMode = AcceptMode.IDLE;
			rootLayout.removeView(annotationsView);
			annotationsView = null;
			return true;
		}
		if (signRectView != null)
		{
			acceptMode = AcceptMode.IDLE;
			rootLayout.removeView(signRectView);
			signRectView = null;
			return true;
		}

		if(signDocView != null){
			rootLayout.removeView(signDocView);
			signDocView = null;
			return true;
		}
		
		if(formEditView != null){
			rootLayout.removeView(formEditView);
			formEditView = null;
			return true;
		}
		
		if(comboBoxView != null){
			rootLayout.removeView(comboBoxView);
			comboBoxView = null;
			return true;
		}
		if(listBoxView !=  null){
			rootLayout.removeView(listBoxView);
			listBoxView = null;
			return true;
		} else {
			if (annotMenuList.getVisibility() == View.VISIBLE || annotRectView != null)
			{
				annotMenuList.setVisibility(View.INVISIBLE);
				if (annotRectView != null)
				{
					rootLayout.removeView(annotRectView);
					annotRectView = null;
				}
			}
		}
		return false;
	}

	/**
	 * 获取表单初始化状态
	 * 
	 * @return true:表单填写开启 false:表单填写关闭
	 */
	public boolean isFormFillEnabled()
	{
		return formFillEnabled;
	}

	/**
	 * 开启关闭表单填写 由于阅读模式下不允许填写表单,所以阅读模式下开启表单不生效
	 * 
	 * @param formFillEnabled
	 */
	public void setFormFillEnabled(boolean formFillEnabled)
	{
		if(isReadOnly){
			return;
		}
		this.formFillEnabled = formFillEnabled;
	}

	/**
	 * 设置PDF文档是否高亮显示签章域，未调用时默认不高亮。
	 * @param highlightField
	 */
	public void setHighlightField(boolean highlightField){
		this.highlightField = highlightField;
	}
	
	/**
	 * 启用缩放
	 * @param enabled
	 */
	public void setZoomState(boolean enabled){
		zoomState = enabled;
		if(pdfView != null){
			pdfView.setZoomState(enabled);
		}
	}
	
	/**
	 * 设置双击缩放倍数
	 * @param value 缩放倍数
	 */
	public void setDoubleClickZoomValue(float value){
		this.doubleClickZoomValue = value;
	}
	
	/**
	 * 启用双击缩放功能
	 * @param enabled
	 */
	public void isDoubleClickZoom(boolean enabled){
		this.doubleClickZoom  = enabled;
	}
	
	/**
	 * 设置笔迹是否叠加
	 * @param enabled
	 */
	public void isBlendMode(boolean enabled){
		isMultiplyBlendMode  = enabled;
	}
	
	/**
	 * 异步保存盖章笔迹（矢量笔迹）
	 * @param refresh 保存后是否刷新笔迹所在页面
	 * @return 含有笔迹的页数
	 */
	protected int doSaveVectorEBHandwriteInfoTask(final boolean refresh, final boolean usePressure){
		if(isReadOnly){
			return 0;
		}
		int retData = 0;
		final SparseArray<ExportData[]> datas = getPennableLayoutData();
		if(datas != null){
			retData = datas.size();
		}
		AsyncTask<SparseArray<ExportData[]>, Integer, LinkedList<SPHandwritingInfo>> task = new AsyncTask<SparseArray<ExportData[]>, Integer, LinkedList<SPHandwritingInfo>>(){
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
				super.onPreExecute();
			}

			@Override
			protected LinkedList<SPHandwritingInfo> doInBackground(
					SparseArray<ExportData[]>... params) {
				// Converting and saving the strokes runs in the background, and lastSizeScale is
				// reset to 0 there.
				LinkedList<SPHandwritingInfo> sphdwtInfos = buildHandwritingInfos(params[0], usePressure);
				lastSizeScale = 0;
				return sphdwtInfos;

			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(LinkedList<SPHandwritingInfo> result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// Once saved, the pen layer is removed and dropped, and only the pages that got
				// strokes are redrawn. The listener is called with null.
				if(mPennableLayout != null){
					rootLayout.removeView(mPennableLayout);
					mPennableLayout = null;
				}
				if(result.size() != 0){
					if(refresh){
						for (int i = 0; i < result.size(); i++) {
							SPHandwritingInfo sphandwritingInfo = result.get(i);
							pdfView.refresh(sphandwritingInfo.getPageIndex());
						}
					}
				}
				
				if(mOnHandwritingSavedListener != null){
					mOnHandwritingSavedListener.onHandwritingSaved(null);
				}
			}
			
			
		};
		
		if(retData != 0){
			task.execute(datas);
		}
		return retData;
	}
	
	/**
	 * 同步保存盖章笔迹（矢量笔迹）
	 * @param refresh 保存后是否刷新笔迹所在页面
	 */
	protected void doSaveVectorEB(final boolean refresh, final boolean usePressure){
		if(isReadOnly){
			return;
		}
		final SparseArray<ExportData[]> datas = getPennableLayoutData();
		if(datas != null && datas.size() != 0){
			/**
			 * 填装数据到SPHandwritingInfo并保存
			 */
			LinkedList<SPHandwritingInfo> sphdwtInfos = buildHandwritingInfos(datas, usePressure);
			
			/**
			 * 移除笔迹图层
			 */
			if(mPennableLayout != null){
				rootLayout.removeView(mPennableLayout);
				mPennableLayout = null;
			}
			if(sphdwtInfos.size() != 0){
				if(refresh){
					for (int i = 0; i < sphdwtInfos.size(); i++) {
						SPHandwritingInfo sphandwritingInfo = sphdwtInfos.get(i);
						pdfView.refresh(sphandwritingInfo.getPageIndex());
					}
				}
			}
			lastSizeScale = 0;
		}
	}

	/**
	 * 获取所有笔迹图层数据
	 * @return
	 */
	private SparseArray<ExportData[]> getPennableLayoutData(){
		// Runs only when the pen layer holds changes. The view transform is saved and the layer is
		// set to identity, so the exported points are in the layer's unscaled space. The original
		// transform is restored at the end.
		if(mPennableLayout != null && mPennableLayout.isDataModified()){
			Matrix oldMatrix = new Matrix();
			mPennableLayout.getTransform().getViewTransform(oldMatrix);
			/**
			 * 重置笔迹图层变换矩阵[important]
			 */
			mPennableLayout.setTransform(new Matrix());
			mPennableLayout.getTransform().setExportTransform(new Matrix());

			/**
			 * 设置笔迹图层转换矩阵为单位矩阵(这样exportData获取到的笔迹点和pdf页中的点是一致的)
			 */
			Matrix matrix = new Matrix();
			float[] values = new float[]{1,0,0,0,1,0,0,0,1};
			matrix.setValues(values);
			mPennableLayout.setTransform(matrix);
			
			
			/**
			 * 获取页数
			 */
			int pageNums = (int) pdfDoc.getPages().getCount();
			SparseArray<ExportData[]> array = new SparseArray<ExportData[]>();
			int startPageNum = 0;
			int endPageNum = pageNums - 1;
			int mgap = pdfView.getGap();
			/**
			 * 获取笔迹数据
			 */
			float sizeScale = Math.max(lastSizeScale, 0);
			if(sizeScale == 0){
				sizeScale = 1f;
			}
			Log.i(TAG, "====getPennableLayoutData first scale: "+sizeScale);
			for (int i = startPageNum; i <= endPageNum; i++) {
				RectF rect = pdfView.getPageView1fBounds(i);
				RectF rectF = new RectF(rect);
				Log.i(TAG, "====getPennableLayoutData page: " + i + "orig rectF:"+ rectF);

				// In SERIAL mode page bounds are scaled back by sizeScale while the fixed gaps
				// between pages are kept. Page 2 with gap 10, top 2100 and scale 2 gives top =
				// (2100 - 20) / 2 + 20 = 1060. Left is not changed.
				if (readMode == ReadMode.SERIAL) {
					rectF.left = rectF.left;
					rectF.top = (rectF.top - i * mgap) / sizeScale + i * mgap;
					rectF.right = rectF.right / sizeScale;
					rectF.bottom = (rectF.bottom - i * mgap) / sizeScale + i * mgap;
				} else if (readMode == ReadMode.SINGLE) {
					// 单页模式下不变换坐标
					
				}

				Log.i(TAG, "====getPennableLayoutData page: " + i + " rectF:"+ rectF);
				// Only pages whose rectangle intersects at least one stroke are exported, keyed by
				// page index.
				if (mPennableLayout.select(rectF, PennableLayout.SelectMode.INTERSECT).length != 0) {
					Log.i(TAG, "====getPennableLayoutData page: " + i + " getDatas.");
					array.put(i, mPennableLayout.exportData(rectF));
				}
			}
			
			/**
			 * 最后需要清除笔迹
			 */
			mPennableLayout.clear();
			/**
			 * 恢复笔迹图层变换矩阵[important]
			 */
			mPennableLayout.setTransform(oldMatrix);
			return array;
		}
		return null;
	}
	
	/**
	 * Turns exported strokes into one SPHandwritingInfo per page and saves them all through
	 * SPHandwritingUtils with the blend setting. Returns null for null or empty input.
	 */
	private LinkedList<SPHandwritingInfo> buildHandwritingInfos(SparseArray<ExportData[]> datas, boolean usePressure){
		if(datas == null || datas.size() == 0){
			return null;
		}
		float sizeScale = Math.max(lastSizeScale, 0);
		if(sizeScale == 0){
			sizeScale = 1f;
		}
		Log.i(TAG, "====getPennableLayoutData scale:" + sizeScale);
		/**
		 * 填装数据
		 */
		LinkedList<SPHandwritingInfo> sphandwritingInfos = new LinkedList<SPHandwritingInfo>();
		for (int i = 0; i < datas.size(); i++) {
			String annotInfo = annotInfo2Json("Stamp", mUserName, "", null);
			SPHandwritingInfo sphandwritingInfo = new SPHandwritingInfo(pdfView, datas.keyAt(i), false, mUserName, mUniqueName, annotInfo, usePressure);
			RectF rect = pdfView.getPageView1fBounds(datas.keyAt(i));
			ExportData[] pageData = datas.valueAt(i);
			/**
			 * 填装每页的数据
			 */
			for (int j = 0; j < pageData.length; j++) {
				ExportData data = pageData[j];
				int color = data.getColor();
				float width = data.getWidth();
				sphandwritingInfo.setPenWidth(width);
				sphandwritingInfo.setPenColor(color);
				sphandwritingInfo.setSizeScale(sizeScale);
				/**
				 * 笔迹点
				 */
				Strokes strokes = ((Strokes)data.getData());
				/**
				 * 保存笔迹点到SPHandwritingInfo
				 */
				for (int k = 0; k < strokes.getPoints().length - 1;k+=2) {
					Log.i(TAG, "====getPennableLayoutData page "+i+" orig X&Y:("
												+strokes.getPoints()[k]+", "+strokes.getPoints()[k+1]+")");
					Log.i(TAG, "====getPennableLayoutData page "+i+" rect.left:"+rect.left);
					// Points are scaled by sizeScale and made relative to the page's view bounds.
					// x = 300, scale 2 and page left 40 give 560.
					float x = strokes.getPoints()[k] *  sizeScale - rect.left;
					float y = strokes.getPoints()[k + 1] * sizeScale - rect.top;
					Log.i(TAG, "====getPennableLayoutData X&Y:("+x+", "+y+")");
					// 笔画阶段：首点为0，中间点为2，末点为1
					int phase;
					// The first point is phase 0, the middle points 2 and the last point 1. A
					// one-point stroke has k = 0 as its last index, so it ends as phase 1.
					if(k == 0){
						phase = 0;
					} else {
						phase = 2;
					}
					if(k == strokes.getPoints().length - 2){
						phase = 1;
					}
					// Pressures hold one value per x,y pair, so point k/2 goes with coordinate
					// index k.
					float force = strokes.getPressures()[k / 2];
					SPTimedPoint point = new SPTimedPoint(x, y, force, phase, MotionEvent.TOOL_TYPE_STYLUS);
					sphandwritingInfo.addPoint(point, phase);
					
				}
						
			}
			
			sphandwritingInfos.add(sphandwritingInfo);
		}
		
		if(sphandwritingInfos.size() != 0){
			SPHandwritingUtils handwritingUtils = new SPHandwritingUtils(pdfView, sphandwritingInfos,isMultiplyBlendMode);
			handwritingUtils.saveHandwriting();
		}
		return sphandwritingInfos;
	}
	

	/**
	 * Routes verification by annotation kind. Null reports 3005. Seal-subtype annotations go to
	 * the seal check. Non-widgets and non-signature fields report 3006. The sub-filter then picks
	 * PKCS#7 or GM verification.
	 */
	public void doVerifySignature(final SPAnnotation annotation)
	{
		if (annotation == null)
		{
			if (mOnVerifySignatureCompleteListener != null)
			{
				mOnVerifySignatureCompleteListener.onVerifySignature(false, null,3005);
			}
			return;
		}
		
		if(annotation.getSubtype().equals("GoldGrid:AddSeal")){
			verifyKGSealAsync(annotation);
		} else {
			if (annotation.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal())
			{
				if (mOnVerifySignatureCompleteListener != null)
				{
					mOnVerifySignatureCompleteListener.onVerifySignature(false, null,3006);
				}
				return;
			}
			final SPField field = annotation.getAssociatedField();
			if (field.getType() != SPFields.FieldType.SIGNATURE.ordinal())
			{
				if (mOnVerifySignatureCompleteListener != null)
				{
					mOnVerifySignatureCompleteListener.onVerifySignature(false, null,3006);
				}
				return;
			}
			final SPSignature signature = field.getSignature();
			String subFilter = signature.getSubFilter();
			Log.i(TAG, "====doVerifySignature subFilter:"+subFilter);
			if (subFilter.equals("adbe.pkcs7.detached"))
			{
				verifyPkcs7SignatureAsync(signature, annotation);
			}
			else if (subFilter.equalsIgnoreCase("GM.sm2seal") || subFilter.equalsIgnoreCase("GM.eSealGM.PKILite"))
			{
				verifyGMSignatureAsync(signature, annotation);
			}
			else
			{
				// Unknown sub-filters also go to the PKCS#7 path, which reports them as
				// unsupported without verifying.
				verifyPkcs7SignatureAsync(signature, annotation);
			}
		}
		
	}
	
	
	/**
	 * 异步验证印章批注
	 * @param annotation
	 */
	private void verifyKGSealAsync(final SPAnnotation annotation)
	{
		(new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;
			String baseInfo = null;
			ArrayList<Integer> pageNums = new ArrayList<Integer>();
			boolean checkResult = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在验证签章...");
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					Map<String, String> map = verifyKGSeal(annotation, pageNums);
					if(map != null){
						checkResult = Boolean.parseBoolean(map.get("verifyResult"));
						baseInfo = map.get("baseInfo");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return 3004;
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				if(pageNums.size() != 0){
					for (int i = 0; i < pageNums.size(); i++) {
						pdfDoc.refreshPage(pageNums.get(i), false);
						pdfView.refresh(pageNums.get(i));
					}
				}
				
				if(!checkResult){
					baseInfo = "";
				}
				
				if (mOnVerifySignatureCompleteListener != null)
				{
					mOnVerifySignatureCompleteListener.onVerifySignature(checkResult, baseInfo, result);
				}
			}
		}).execute();
	}

	/**
	 * 验证印章批注
	 * @param annotation
	 * @param pageNums
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public Map<String, String> verifyKGSeal(SPAnnotation annotation, ArrayList<Integer> pageNums) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		int subVersion = annotation.getKGSubVersion();
		int kgFlags = annotation.getKGFlags();
		Log.i(TAG, "====subversion:"+subVersion);
		Log.i(TAG, "====kgflags:"+kgFlags);
		String oldHash = SignatureUtil.getInstance().getKGHash(pdfDoc);
		Log.i(TAG, "====old hash:"+oldHash);
		// 后续签名验证所用的摘要
		String newhash = null;
		boolean verifyHash = false;
		KGBase64 jBase64 = new KGBase64();
		jBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		int index = annotation.getPageIndex();
		String baseInfo = null;
		String certSubjectDN = null;
		byte[] annotBaseInfo = annotation.getAnnotBaseInfo();
		if(annotBaseInfo != null){
			/**
			 * base64解码
			 */
			byte[] annotBaseInfoByte = jBase64.decode(annotBaseInfo);
			String sealInfo = new String(annotBaseInfoByte, "UTF-16LE");
			baseInfo = sealInfo;
			Log.i(TAG, "====baseinfo = "+sealInfo);
			String[] keyValues = sealInfo.split("\r?\n");
			for (int i = 0; i < keyValues.length; i++) {
				String keyValue = keyValues[i];
				if(keyValue.contains("UserName=")){
					certSubjectDN = keyValue.substring(keyValue.indexOf("=") + 1);
				}
			}
			Log.d(TAG, "====certSubjectDN:" + certSubjectDN);
		}
		
		
		// For sub-version -1 the hash check only requires the base info to contain the document
		// hash. With flag 1, the saved new hash must also match a recomputed one, which becomes
		// the signed value. Any other case leaves the hash check false and newhash null.
		if (subVersion == -1) {
			if (baseInfo != null && baseInfo.contains(oldHash)){
				verifyHash = true;
			}
			newhash = oldHash;
		} else if (kgFlags == 1) {
			String savedHash = annotation.getKGNewHash();
			Log.i(TAG, "====newhash get:"+savedHash);
			String myNewHash = SignatureUtil.getInstance().getKGNewHash(oldHash, pdfDoc, annotation, annotBaseInfo);
			Log.i(TAG, "====newhash new:"+myNewHash);
			if (baseInfo != null && baseInfo.contains(oldHash) && savedHash.equals(myNewHash))
				verifyHash = true;
			newhash = myNewHash;
		} else {
			newhash = null;
		}
		
		boolean digitalVerify = false;
		byte[] certContext = annotation.getCertContext();
		byte[] certSignMsg = annotation.getCertSignMsg();
		if (certContext != null && certSignMsg != null){
			try {
				// The certificate is UTF-16LE text. Line breaks are removed, and a PEM-style
				// header and footer are cut off before base64 decoding.
				String certbase64 = new String(certContext, "UTF-16LE");
				certbase64 = certbase64.replaceAll("\r\n", "");
				certbase64 = certbase64.replaceAll("\n", "");
				String out_cert = certbase64;
				if (certbase64.indexOf("----BEGIN CERTIFICATE-----") != -1){
					out_cert = certbase64.substring(27,certbase64.indexOf("-----END CERTIFICATE-----"));
				}
				
				KGBase64 stdBase64 = new KGBase64();
				byte[] certByte = stdBase64.decode(out_cert);
				byte[] signMAsByte;
				
				String signMsgNew = new String(certSignMsg, "UTF-16LE");

				signMAsByte = stdBase64.decode(signMsgNew);
				String esType = annotation.getESType();
				
				// RSA certificates with no ES type use rsaVerify over the hash bytes. ES types GB
				// and GMV4 hash them with SM3 and then call verifySM2, where getting through
				// without an exception counts as success. Everything else takes the SM2 path
				// below.
				if (SignatureUtil.getInstance().getCertAlgorithm(certByte).equals("RSA") && TextUtils.isEmpty(esType)) {
					long rsaLong = annotation.rsaVerify(newhash.getBytes(), signMAsByte);
					digitalVerify = (rsaLong == 0 ? true : false);
				} else if (!TextUtils.isEmpty(esType) && (esType.equals("GB") || esType.equals("GMV4"))) {//国密
					try {
						SM3Digest sm3Digest = new SM3Digest();
						byte[] b = newhash.getBytes();
						sm3Digest.update(b, 0, b.length);
						byte[] sm3DigestBytes = new byte[sm3Digest.getDigestSize()];
						sm3Digest.doFinal(sm3DigestBytes, 0);
						
						SignatureUtil.getInstance().verifySM2(signMAsByte ,sm3DigestBytes);
						digitalVerify =  true;
					} catch (IOException e) {
						e.printStackTrace();
						digitalVerify =  false;
					} catch (ParseException e) {
						e.printStackTrace();
						digitalVerify =  false;
					} catch (RuntimeException e) {
						e.printStackTrace();
						digitalVerify =  false;
					}
				}else{
					// 签名值不是64字节时转换为64字节格式
					if (signMAsByte.length != 64) {
						try {
							byte[] signMsgByteTemp = jBase64.decode(signMsgNew);
							if (signMsgByteTemp[0] == 0x30) {
								signMAsByte = SignatureUtil.getInstance().sigDataAns1To64bit(signMAsByte);
							} else {
								signMAsByte = SignatureUtil.getInstance().dismantleSigndata(signMsgNew.getBytes());
								if (signMAsByte.length != 64) {
									signMAsByte = SignatureUtil.getInstance().sigDataAns1To64bit(signMAsByte);
								}
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					VerifySealUtil vd = new VerifySealUtil();
					try {
						digitalVerify = vd.sm2Verify(newhash.getBytes(), certByte, signMAsByte);
					} catch (IOException e) {
						e.printStackTrace();
						digitalVerify = false;
					}
				}
				Log.i(TAG, "====digitalVerify: "+digitalVerify);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		annotation.setKGSealState((verifyHash && digitalVerify));
		String batchId = annotation.getAnnotBatchID();
		pageNums.add(index);
		// Propagation is attempted when there is a batch ID or base info, but the matching
		// compares base info bytes only.
		if((!TextUtils.isEmpty(batchId) || annotBaseInfo != null)){
			ArrayList<SPAnnotation> allAnnotation = getAllAnnotation();
			for (int i = 0; i < allAnnotation.size(); i++) {
				final SPAnnotation sealAnnot = allAnnotation.get(i);
				if(sealAnnot.getSubtype().equals("GoldGrid:AddSeal") && Arrays.equals(sealAnnot.getAnnotBaseInfo(),annotBaseInfo)){
					Log.i(TAG, "nativeAnnotSetKGSealState 18 rect page num: "+sealAnnot.getPageIndex());
					sealAnnot.setKGSealState((verifyHash && digitalVerify)); 
					Log.i(TAG, "native fun end");
					pageNums.add(sealAnnot.getPageIndex());
				}
			}
		}
		map.put("verifyResult", String.valueOf(verifyHash && digitalVerify));
		map.put("baseInfo", baseInfo);
		
		// SignInfo records the hash check as its validity and the digital check separately, unlike
		// the combined value in the map.
		SignInfo signInfo = new SignInfo();
		signInfo.setSignUser(certSubjectDN);
		signInfo.setSignDate(annotation.getModifiedDate());
		signInfo.setValid(verifyHash);
		signInfo.setKGDigitalValid(digitalVerify);
		annotation.setSignatureInfo(signInfo);
		return map;
	}
	
	/**
	 * Creates the file if needed and overwrites its contents. Any exception is only printed.
	 */
	public void byteToFile(byte[] filecontext, String filename) {
		try {
			File myFilePath = new File(filename);
			if (!myFilePath.exists()) {
				myFilePath.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(myFilePath);
			out.write(filecontext);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除数字签名或印章
	 * @param annotation
	 */
	public void doDeleteSignature(String sn,String baskey, String drkey, final SPAnnotation annotation){
		if(isReadOnly){
			return ;
		}
		if(annotation == null ){
			if(mOnDeleteSignatureCompleteListener != null){
				mOnDeleteSignatureCompleteListener.onDeleteSignature(3005);
			}
			return;
		}
		
		if(annotation.getSubtype().equals("GoldGrid:AddSeal")){
			deleteSealSignatureAsync(annotation, sn, baskey, drkey);
		} else {
			if (annotation.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal())
			{
				if (mOnDeleteSignatureCompleteListener != null)
				{
					mOnDeleteSignatureCompleteListener.onDeleteSignature(3006);
				}
				return;
			}
			
			final SPField field = annotation.getAssociatedField();
			if (field.getType() != SPFields.FieldType.SIGNATURE.ordinal())
			{
				if (mOnDeleteSignatureCompleteListener != null)
				{
					mOnDeleteSignatureCompleteListener.onDeleteSignature(3006);
				}
				return;
			}
			deleteSignatureAsync(field, annotation, sn, baskey ,drkey);
		}
	}
	
	private void deleteSignatureAsync(final SPField field, final SPAnnotation annotation, final String sn, final String baskey, final String drkey){
		(new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;
			int pageNum = 0;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在删除签章...");
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// The signing key serial number comes from the ISP property if there is one:
				// base64, then GBK text split on ';', taking the value after ':' of the
				// SignatureKeySN entry. Otherwise it comes from the KG property: decoded with a
				// custom table, decrypted with ARCFour and read between SignatureKeySN tags.
				byte[] IISPbyte = field.getISP();
				byte[] KGPrpoertybyte = field.getKGProperty();
				String decodeKeysn = null; 
				if(IISPbyte != null){
					KGBase64 jBase64 = new KGBase64();
					byte[] ISPBaseby = jBase64.decode(IISPbyte);
					try {
						String strISP = new String(ISPBaseby,"GBK");
						Log.i(TAG, "====get isp str:"+strISP);
						String[] KeySNkeyValues = strISP.split(";");
						for (int i = 0; i < KeySNkeyValues.length; i++) {
							String KeySNkeyValue = KeySNkeyValues[i];
							if(KeySNkeyValue.contains("SignatureKeySN")){
								decodeKeysn = KeySNkeyValue.split(":")[1];
								break;
							}
						}
						Log.i(TAG, "====get isp decodeKeysn:"+decodeKeysn);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if(KGPrpoertybyte != null){
					KGBase64 jBase64 = new KGBase64();
					jBase64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
					try {
						byte[] out = jBase64.decode(KGPrpoertybyte);
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						ARCFour arCFour = new ARCFour();
						arCFour.setKey("ARCFOUR_KEY_PLACEHOLDER".getBytes());
						arCFour.write(out, outStream);
						String KGPropertyStr = new String(outStream.toByteArray(),"UTF-8");
						String sP = "<SignatureKeySN>";
						String eP = "</SignatureKeySN>";

						decodeKeysn = KGPropertyStr.substring(KGPropertyStr.indexOf(sP) + sP.length(),KGPropertyStr.indexOf(eP));
						Log.i(TAG,"====get KGProperty str:" + KGPropertyStr);
						Log.i(TAG,"====get KGProperty substr:" + decodeKeysn);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				boolean deleted = false;
				// A fixed marker serial number allows deletion without a server check. Otherwise
				// the serial must match sn (3011 if not), the network must be up (3012 if not) and
				// the server must accept the password (3013 if not).
				if("iAppPDF_V4.1".equals(decodeKeysn)){
					deleted = true;
				} else {
					if(sn.equals(decodeKeysn)){
						if(SignatureServer.checkNetConnected(mContext)){
							boolean verifiedUserPwd = SignatureServer.verifyPassword(sn, baskey, drkey);
							if(verifiedUserPwd)
								deleted = true;
							else {
								return 3013;
							}
						} else {
							return 3012;
						}
					} else {
						return 3011;
					}
				}
				
				if(deleted){
					// Deletion happens on the background thread. pageNum keeps its initial 0
					// unless a deletion happened, and onPostExecute redraws that page.
					pageNum = field.getPageIndex();
					field.delete();
					annotation.delete();
					if (pageNum >= 0)
					{
						SPFields unsignEmptyRectFields = pdfDoc.getFields();
						unsignEmptyRectFields.getUnsignedFieldsRects(true);
						pdfDoc.refreshPage(pageNum, false);
					}
					return 0;
				} else {
					return 3013;
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				pdfView.refreshUnsignedRect(pageNum);
				pdfView.refresh(pageNum);
				
				if (mOnDeleteSignatureCompleteListener != null)
				{
					mOnDeleteSignatureCompleteListener.onDeleteSignature(result);
				}
			}
		}).execute();
	}
	
	private void deleteSealSignatureAsync(final SPAnnotation annotation,final String sn, final String baskey, final String drkey){
		(new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog progressDialog;
			ArrayList<Integer> pageNums = new ArrayList<Integer>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在删除签章...");
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				KGBase64 jBase64 = new KGBase64();
				jBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
				// The seal's base info is decoded the same way as in verifyKGSeal. Deletion is
				// allowed when it contains the fixed marker, or when it contains sn and the server
				// accepts the password while online.
				byte[] annotBaseInfo = annotation.getAnnotBaseInfo();
				String strISP = "";
				if(annotBaseInfo != null){
					byte[] ISPBaseby = jBase64.decode(annotBaseInfo);
					try {
						strISP = new String(ISPBaseby,"UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				boolean deleted = false;
				if(strISP.contains("iAppPDF_V4.1")){
					deleted = true;
				} else {
					if(strISP.contains(sn)){
						if(SignatureServer.checkNetConnected(mContext)){
							 deleted = SignatureServer.verifyPassword(sn, baskey, drkey);
						} 
					}
				}
				
				if(deleted){
					String batchId = annotation.getAnnotBatchID();
					Log.d(TAG,"batchId = " + batchId);
					// A seal with a batch ID deletes every seal on every page that has the same
					// batch ID. deleted ends true only if at least one was found. The loop
					// variable shadows the captured annotation.
					if(!TextUtils.isEmpty(batchId)){
						ArrayList<SPAnnotation> sameBatchData = new ArrayList<SPAnnotation>();
						deleted = false;
						for(int i = 0;i < pdfDoc.getPages().getCount();i++){
							SPAnnotation annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
							while (annotation != null)
							{
								if(annotation.getSubtype().equals("GoldGrid:AddSeal")){
									String id = annotation.getAnnotBatchID();
									Log.d(TAG,"verifyKGSignature id = " + id);
									if(!TextUtils.isEmpty(id)){
										if(id.equals(batchId))
											sameBatchData.add(annotation);
									}
								}
								annotation = annotation.getNext();
							}
							if(sameBatchData.size() != 0){
								for (int j = 0; j < sameBatchData.size(); j++) {
									int pageNum = sameBatchData.get(j).getPageIndex();
									pageNums.add(pageNum);
									sameBatchData.get(j).delete();
								}
								sameBatchData.clear();
								deleted = true;
							}
						}
					} else { // 没有batchId时只删除当前印章
						 int pageNum = annotation.getPageIndex();
						 pageNums.add(pageNum);
						 annotation.delete();
						 deleted = true;
					}
				}
				return deleted;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				if(pageNums.size() != 0){
					for (int i = 0; i < pageNums.size(); i++) {
						int pageNum = pageNums.get(i);
						pdfDoc.refreshPage(pageNum, false);
						pdfView.refresh(pageNum);
					}
				}
				
				if (mOnDeleteSignatureCompleteListener != null)
				{
					// The listener gets 0 on success and 3004 for any refusal or failure.
					if(result){
						mOnDeleteSignatureCompleteListener.onDeleteSignature(0);
					} else {
						mOnDeleteSignatureCompleteListener.onDeleteSignature(3004);
					}
				}
			}
			
		}).execute();
	}

	/**
	 * 将按行分隔的"key=value"字符串解析为Map
	 * @param text
	 * @return
	 */
	protected Map<String, String> string2Map(String text){
		// Splits on CRLF only, and each line is split at its first '='. "a=b=c" gives key "a" and
		// value "b=c". Lines without '=' are skipped, and empty text returns null.
		if(TextUtils.isEmpty(text))
			return null;
		
		Map<String, String> map = new HashMap<String, String>();
		String[] BaseInfos = text.split("\r\n");
		for (int i = 0; i < BaseInfos.length; i++) {
			String keyValue = BaseInfos[i];
			int indexOfEq = keyValue.indexOf("=");
			if(indexOfEq != -1){
				String key = keyValue.substring(0,indexOfEq );
				String value = keyValue.substring(indexOfEq + 1);
				map.put(key, value);
			}
		}
		return map;
	}
	
	/**
	 * Walks each page's annotation chain from loadAnnotation through getNext and returns the
	 * annotations in page order.
	 */
	protected ArrayList<SPAnnotation> getAllAnnotation(){
		ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
		int pageNums = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageNums; i++) {
			SPAnnotation annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
			while (annotation != null)
			{
				annots.add(annotation);
				annotation = annotation.getNext();
			}									
		}
		return annots;
	}

	public void setOnViewTouchAddAnnotListener(OnViewTouchAddAnnotListener listener)
	{
		this.viewTouchAddAnnotListener = listener;
	}

	public void setOnViewTouchShowAnnotListener(OnViewTouchShowAnnotListener listener)
	{
		this.viewTouchShowAnnotListener = listener;
	}

	public void setOnFieldTouchListener(OnFieldTouchListener onFieldTouchListener)
	{
		this.mOnFieldTouchListener = onFieldTouchListener;
	}

	public void setOnViewGestureListener(OnViewGestureListener onViewGestureListener)
	{
		this.mOnViewGestureListener = onViewGestureListener;
	}

	/**
	 * Unlike most setters here, this one also updates a viewer that already exists.
	 */
	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener)
	{
		this.onPageChangeListener = onPageChangeListener;
		if (pdfView != null)
		{
			pdfView.setOnPageChangeListener(onPageChangeListener);
		}
	}

	/**
	 * 设置笔迹保存监听器
	 * 
	 * @param onHandwritingSavedListener
	 */
	public void setOnHandwritingSavedListener(OnHandwritingSavedListener onHandwritingSavedListener)
	{
		this.mOnHandwritingSavedListener = onHandwritingSavedListener;
	}

	/**
	 * 设置数字签名监听器
	 * 
	 * @param onClickSignatureListener
	 */
	public void setOnClickSignatureListener(OnClickSignatureListener onClickSignatureListener)
	{
		this.mOnClickSignatureListener = onClickSignatureListener;
	}

	/**
	 * 设置验证签名监听器
	 * 
	 * @param onVerifySignatureCompleteListener
	 */
	public void setOnVerifySignatureCompleteListener(OnVerifySignatureCompleteListener onVerifySignatureCompleteListener)
	{
		this.mOnVerifySignatureCompleteListener = onVerifySignatureCompleteListener;
	}

	/**
	 * 设置删除签名监听器
	 * 
	 * @param onDeleteSignatureCompleteListener
	 */
	public void setOnDeleteSignatureCompleteListener(OnDeleteSignatureListener onDeleteSignatureCompleteListener)
	{
		this.mOnDeleteSignatureCompleteListener = onDeleteSignatureCompleteListener;
	}

	/**
	 * 删除annot监听器
	 * @param onLongPressDeleteListener
	 */
	public void setOnLongPressDeleteListener(OnLongPressDeleteListener onLongPressDeleteListener)
	{
		this.mOnLongPressDeleteListener = onLongPressDeleteListener;
	}
	
	/**
	 * 将Map拼成按行分隔的"key=value"字符串并Base64编码
	 * @return
	 */
	protected String map2String(Map<String, String> map){
		// Joins the entries as key=value lines ending in CRLF, in the map's iteration order. The
		// text is encoded as UTF-16LE and then base64 with the KGBase64 table set here. An
		// IOException returns null.
		KGBase64 jBase64 = new KGBase64();
		jBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		try {
			StringBuilder builder = new StringBuilder();
			
			for(String key : map.keySet()){
				builder.append(key+"="+map.get(key));
				builder.append("\r\n");
			}
			
			String base64StrTmp = jBase64.encode(builder.toString().getBytes("UTF-16LE"));
			Log.d(TAG,"baseInfo1: " + base64StrTmp);
			return base64StrTmp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
