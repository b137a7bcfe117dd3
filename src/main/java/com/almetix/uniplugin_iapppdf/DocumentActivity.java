/*
 * Shows a PDF or OFD file, named by the intent's data URI, in an embedded viewer and builds a
 * reader around it: read-mode toggle, text search, outline and custom-tag browsing, handwriting
 * and free-text notes, seal and signature checks, save, save-as and share, and cloud upload,
 * replace and conversion through Retrofit. onCreate copies a font asset, may ask for permissions,
 * reads intent extras into fields and shared preferences, then wires the views. The viewer is
 * built either right away or, after the permission prompt, from onRequestPermissionsResult.
 * Verification runs on a worker thread and hands its result back through DocumentHandler messages,
 * and each cloud call reads the token and cloudDocId that initExtraData stored.
 */
package com.almetix.uniplugin_iapppdf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPSignature;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.listener.OnViewGestureListener;
import com.almetix.iapppdf.listener.OnViewTouchAddAnnotListener;
import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.uniplugin_iapppdf.entity.BaseEntity;
import com.almetix.uniplugin_iapppdf.entity.UploadEntity;
import com.almetix.uniplugin_iapppdf.net.ApiService;
import com.almetix.uniplugin_iapppdf.net.FileRequestBody;
import com.almetix.uniplugin_iapppdf.net.NetworkUtil;
import com.almetix.uniplugin_iapppdf.net.RetrofitCallback;
import com.almetix.uniplugin_iapppdf.net.RetrofitManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the toolbar and search buttons itself, so those clicks meet in
 * one onClick that branches on view id; the handwriting, popup and dialog controls get their own
 * listener fields further down.
 */
public class DocumentActivity extends Activity implements Constants, View.OnClickListener {
    private static final String TAG = "DocumentActivity";

    private RelativeLayout topBar;
    private LinearLayout bottomBar;
    private LinearLayout searchLayout;
    private LinearLayout handwriteLayout;
    private FrameLayout bookFrame;

    private TextView tvReadMode;
    private TextView tabOutline;
    private TextView tabCustomtag;
    private ListView customtagListView;
    private ProgressBar customtagProgress;
    private TextView noCustomtagTips;

    private CustomViewPager viewPager;
    private LinearLayout outlineLayout;
    private LinearLayout customtagLayout;

    private ImageView searchPrev;
    private ImageView searchNext;
    private EditText searchEditText;

    private TextView tvHandwriteSave;
    private TextView tvHandwriteUndo;
    private TextView tvHandwriteRedo;
    private TextView tvHandwriteSetting;
    private TextView tvHandwriteClear;

    private PDFHandWriteView full_handWriteView;
    private PenSettingPop penSettingPop;

    //查询的坐标集合
    private ArrayList<RectF> mRectFs = new ArrayList<>();
    //查询到的文本索引
    private int searchTextIndex;

    /**
     * Created in initDocumentView, so it stays null until storage and phone-state permissions
     * allow the document to open. It is set back to null when the damaged-file dialog is confirmed
     * and in onDestroy, which is why several handlers test it before use.
     */
    private IAppPDFView mPdfView;
    private Context context;

    /**
     * Set in onCreate when a permission is missing; while it is true initView skips building the
     * document view, and onRequestPermissionsResult clears it once no permission comes back
     * denied.
     */
    private boolean needRequestPermission;
    private String copyRight = "SxD/phFsuhBWZSmMVtSjKZmm/c/3zSMrkV2Bbj5tznSkEVZmTwJv0wwMmH/+p6wLiUHbjadYueX9v51H9GgnjUhmNW1xPkB++KQqSv/VKLDsR8V6RvNmv0xyTLOrQoGzAT81iKFYb1SZ/Zera1cjGwQSq79AcI/N/6DgBIfpnlwiEiP2am/4w4+38lfUELaNFry8HbpbpTqV4sqXN1WpeJ7CHHwcDBnMVj8djMthFaapMFm/i6swvGEQ2JoygFU3WwjiesetLVfeKeSCGUtNeADmZtCX5uh1jzRYD+dvwPaNw549HDps/RdBnkfoJUAvMkQQKOo26Lpj2DplW1jBSctVFd1auzF3hfElMKqI/DhfjgZng3BAkQ0sSjCWwWV9bDIDLUf2vvnC377PeqDDLwv1mPzxUjcyRpTWkY7Mmhs84fjtwr06VNFhBqLk77POtJ20EyzpOkRZSzoCjsc5dqJOTmkX3msA8SfUbRMS7hcv6eijHd0D//Nhb4MJcqgXn/DrPSXl6oyixge1FXOtVJKAI1E/gWliOXyEb8hWthcjITgIGGXqELEzRnkJR+9zXuIBqY3XNN9b9R4rLq8fQiWMfYFhsLkHbtcmiTLaJRlvV5gpsJWZcSp5AIKdY4G2";
    /**
     * Author name given to the viewer and written into every free-text note built in
     * freetextDialogClick; a "userName" extra overrides the default.
     */
    private String userName = "admin";

    /**
     * Local path worked out from the intent URI. The title, the properties dialog, the save-as
     * default name, sharing and every upload body are built from it; when it stays empty the
     * damaged-file dialog is shown instead of a document.
     */
    private String filePath;
    /**
     * Screen metrics filled in onCreate. Popup and dialog sizes are fractions of them, worked with
     * integer division first: on a 1080 px wide screen, widthPixels / 11 * 9 gives 98 * 9 = 882
     * px.
     */
    private DisplayMetrics DM = new DisplayMetrics();

    /**
     * Progress dialog for seal checks. initView creates it so that isShowing can be asked before
     * the first check; each check then replaces it with ProgressDialog.show and the handler
     * dismisses it. The upload methods use their own local dialogs instead.
     */
    ProgressDialog progressDialog;
    /**
     * Built during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity, the main thread; the verification threads post their results here
     * to reach the UI.
     */
    private DocumentHandler documentHandler = new DocumentHandler(this);

    /**
     * Results of the latest PDF scan: kgSeals holds annotations whose subtype matches the seal
     * marker, signatures holds widget annotations with a signature field, and allPDFSignatures
     * merges both after duplicates are removed, for the result dialog.
     */
    ArrayList<SPAnnotation> kgSeals = new ArrayList<>();
    ArrayList<SPAnnotation> signatures = new ArrayList<>();
    ArrayList<GMSignSealInfo> adobeSignatures = new ArrayList<>();
    ArrayList<SPAnnotation> allPDFSignatures = new ArrayList<>();
    HashMap<String, Object> pdfSignatureMap = new HashMap<>();
    /**
     * Replaced by the viewer's list on each OFD check; it is cleared first so the previous run's
     * entries are gone even if the viewer returns the same list object.
     */
    List<KgOfdSignature> ofdSignatures = new ArrayList<>();


    /**
     * Pages of the bookmark popup's pager in tab order: index 0 is the outline page and index 1
     * the custom-tag page, matching the setCurrentItem calls in bookmarkPopClickListener.
     */
    private List<View> viewPagerLists = new ArrayList<>();

    /**
     * Fetched in initCustomtagListView and read back when message 1 is handled, so it must be
     * assigned before that message is sent.
     */
    private List<OutlineLink> customtagList;

    /**
     * Static with only a weak reference to the activity, so queued messages do not keep a closed
     * activity in memory; once the activity is collected, incoming messages are dropped. what 1
     * shows the custom-tag list, 2 carries the PDF check result and 3 the OFD check result.
     */
    public static class DocumentHandler extends Handler {

        private final WeakReference<DocumentActivity> documentActivityReference;

        public DocumentHandler(DocumentActivity documentActivity) {
            documentActivityReference = new WeakReference<>(documentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocumentActivity documentActivity = documentActivityReference.get();
            if (documentActivity != null) {
                switch (msg.what) {
                    // Sent by initCustomtagListView, so the list is shown on a later turn of the
                    // main loop, after the progress bar has been made visible.
                    case 1:
                        documentActivity.showCustomtagListView();
                        break;
                    // For PDF checks msg.obj is always a Boolean; it is only unboxed when at least
                    // one seal or signature was found, and otherwise a "no seals" toast is shown.
                    case 2:
                        documentActivity.progressDialog.dismiss();
                        if (!documentActivity.kgSeals.isEmpty() || !documentActivity.signatures.isEmpty()) {
                            boolean signatureVerifyResult = (boolean) msg.obj;
                            // Page indexes are collected before removeSerialSeals prunes
                            // duplicates, so a page that held only a removed duplicate is still
                            // refreshed.
                            ArrayList<Integer> pageIndexList = new ArrayList<>();
                            if (!documentActivity.kgSeals.isEmpty()) {
                                for (SPAnnotation kgSeal : documentActivity.kgSeals) {
                                    pageIndexList.add(kgSeal.getPageIndex());

                                }
                            }
                            if (!documentActivity.signatures.isEmpty()) {
                                for (SPAnnotation signature : documentActivity.signatures) {
                                    pageIndexList.add(signature.getPageIndex());

                                }
                            }
                            // Duplicates are dropped first, then both kinds are merged.
                            // getPDFSignatures cleared allPDFSignatures at the start of the scan,
                            // so the merged list holds only this run's items.
                            documentActivity.removeSerialSeals();
                            if (!documentActivity.kgSeals.isEmpty()) {
                                documentActivity.allPDFSignatures.addAll(documentActivity.kgSeals);
                            }
                            if (!documentActivity.signatures.isEmpty()) {
                                documentActivity.allPDFSignatures.addAll(documentActivity.signatures);
                            }

                            //去除重复页码元素
                            LinkedHashSet<Integer> pageSet = new LinkedHashSet<>(pageIndexList);
                            // The LinkedHashSet keeps first-seen order while dropping repeats, so
                            // each page is refreshed once: pages [3, 1, 3, 0] become [3, 1, 0].
                            ArrayList<Integer> pageListWithoutDuplicates = new ArrayList<>(pageSet);
                            for (int i = 0; i < pageListWithoutDuplicates.size(); i++) {
                                int pageIndex = pageListWithoutDuplicates.get(i);
                                // Each page is refreshed twice, once in the document model and
                                // once in the view, so seal appearance changes made during
                                // verification are drawn.
                                documentActivity.mPdfView.getDocument().refreshPage(pageIndex, false);
                                documentActivity.mPdfView.refreshPage(pageIndex);
                            }
                            // The PDF path passes its merged list and null for the OFD and second
                            // signature lists; the adapter gets the document type separately from
                            // the viewer.
                            documentActivity.showSignatureVerifyDialog(signatureVerifyResult, null, documentActivity.allPDFSignatures, null);
                            documentActivity.mPdfView.refreshDocument();
                        } else {
                            ToastUtils.showToast(documentActivity.context, "文档中没有印章。");
                        }

                        break;
                    // For OFD checks, the "none found" message is sent without obj, so obj is only
                    // unboxed when the list is non-empty; only the branch that found signatures
                    // sets it.
                    case 3:
                        documentActivity.progressDialog.dismiss();
                        if (documentActivity.ofdSignatures != null && !documentActivity.ofdSignatures.isEmpty()) {
                            Log.i(TAG, "====ofdSignatures size:" + documentActivity.ofdSignatures.size());
                            documentActivity.showSignatureVerifyDialog((boolean) msg.obj, documentActivity.ofdSignatures, null, null);
                            documentActivity.mPdfView.refreshDocument();
                        } else {
                            Log.i(TAG, "====ofdSignatures empty");
                            ToastUtils.showToast(documentActivity.context, "文档中没有印章。");
                        }
                        break;

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.document_activity);
        try {
            // Copies the bundled font into the OFD font directory before any document opens,
            // because the log text says OFD files may crash without it. On a first launch without
            // storage permission the copy can throw; it is tried again after the permission is
            // granted.
            copyAssetsFileToSDCard("simsun.ttc", AlmetixConstant.OFD_FONT_PATH + "/simsun.ttc");
        } catch (IOException e) {
            Log.e(TAG, "====ofd字体文件复制失败，可能引起ofd文档打开崩溃！");
            e.printStackTrace();
        }
        // The filter must exist before the save-as folder browser is first built, since the
        // browser's adapter receives it there.
        mFilter = createFileFilter();
        getWindowManager().getDefaultDisplay().getMetrics(DM);

        // Runtime permission checks only apply from Android 6.0; on older versions permissions are
        // granted at install, so needRequestPermission stays false and the document opens straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0运行时权限处理
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat
                    .checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission = true;
                // 请求程序必须权限
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        initExtraData(getIntent());
        initView();
    }

    /**
     * Finds and wires all toolbar, search and handwriting controls, then sets the title and opens
     * the document. When filePath is empty it returns after the wiring, leaving the title blank;
     * the damaged-file dialog that initExtraData queued then closes the activity.
     */
    private void initView() {
        progressDialog = new ProgressDialog(this);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        handwriteLayout = (LinearLayout) findViewById(R.id.handwrite_layout);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_close);
        btnBack.setOnClickListener(this);
        ImageButton btnMore = (ImageButton) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);
        ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        tvReadMode = (TextView) findViewById(R.id.tv_read_mode);
        tvReadMode.setOnClickListener(this);

        TextView tvBookMark = (TextView) findViewById(R.id.tv_bookmark);
        tvBookMark.setOnClickListener(this);
        TextView tvHandwrite = (TextView) findViewById(R.id.tv_handwrite);
        tvHandwrite.setOnClickListener(this);
        TextView tvAnnotation = (TextView) findViewById(R.id.tv_annotation);
        tvAnnotation.setOnClickListener(this);
        TextView tvSignature = (TextView) findViewById(R.id.tv_signature);
        tvSignature.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        ImageView searchCancel = (ImageView) findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this);
        searchPrev = (ImageView) findViewById(R.id.search_prev);
        searchPrev.setOnClickListener(this);
        searchNext = (ImageView) findViewById(R.id.search_next);
        searchNext.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.search_text);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the EditText handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The soft keyboard is hidden before searching so that it does not cover the
                    // highlighted results.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchText();
                }
                return false;
            }
        });

        //手写view
        tvHandwriteSave = (TextView) findViewById(R.id.save);
        // One listener serves all five handwriting buttons and branches on their ids; it uses
        // full_handWriteView, which exists only after the handwriting bar has been opened.
        tvHandwriteSave.setOnClickListener(handwriteClickedListener);
        tvHandwriteUndo = (TextView) findViewById(R.id.undo);
        tvHandwriteUndo.setOnClickListener(handwriteClickedListener);
        tvHandwriteRedo = (TextView) findViewById(R.id.redo);
        tvHandwriteRedo.setOnClickListener(handwriteClickedListener);
        tvHandwriteSetting = (TextView) findViewById(R.id.setting);
        tvHandwriteSetting.setOnClickListener(handwriteClickedListener);
        tvHandwriteClear = (TextView) findViewById(R.id.clear);
        tvHandwriteClear.setOnClickListener(handwriteClickedListener);

        if (TextUtils.isEmpty(filePath)) return;
        tvTitle.setText(new File(filePath).getName());


        // The document is opened here only if no permission request is pending and the activity is
        // not closing; otherwise onRequestPermissionsResult opens it once the user has answered.
        if (!needRequestPermission && !isFinishing()) {
            initDocumentView();
        }

    }

    /**
     * A content URI is turned into a path through FileProviderUtils and a file URI through
     * getPath; any other scheme leaves filePath empty. The token, refresh token and cloudDocId are
     * always written, with an empty string when the extra is absent, so values from an earlier
     * launch never carry over into shared preferences.
     */
    private void initExtraData(Intent intent) {
        Uri uri = intent.getData();
        Log.i(TAG, "====initExtraData uri: " + uri);
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("content")) {
            filePath = FileProviderUtils.getFileFromContentUri(uri, context);
            Log.i(TAG, "====uri get filePath:" + filePath);
        } else if (scheme.equalsIgnoreCase("file")) {
            filePath = uri.getPath();
        }
        Log.i(TAG, "====uri get filePath22:" + filePath);
        if (intent.hasExtra("copyRight")) {
            copyRight = intent.getStringExtra("copyRight");
        }
        if (intent.hasExtra("userName")) {
            userName = intent.getStringExtra("userName");
        }
        //存储传入的用户token
        if (intent.hasExtra("token")) {
            String token = intent.getStringExtra("token");
            SharedPreferenceUtils.putValue(context, "token", token);
        } else {
            SharedPreferenceUtils.putValue(context, "token", "");
        }

        //存储传入的刷新token
        if (intent.hasExtra("refleshtoken")) {
            String refreshtoken = intent.getStringExtra("refleshtoken");
            SharedPreferenceUtils.putValue(context, "refleshtoken", refreshtoken);
        } else {
            SharedPreferenceUtils.putValue(context, "refleshtoken", "");
        }

        //存储该文件的云文档id
        if (intent.hasExtra("cloudDocId")) {
            String cloudDocId = intent.getStringExtra("cloudDocId");
            SharedPreferenceUtils.putValue(context, "cloudDocId", cloudDocId);
        } else {
            SharedPreferenceUtils.putValue(context, "cloudDocId", "");
        }

        // The dialog opens while onCreate carries on; initView then sees the empty path and does
        // not try to open a document.
        if (TextUtils.isEmpty(filePath))
            showDocumentDamaged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Becomes true as soon as any entry comes back denied. Only request code 1 is checked, and
        // an empty result array leaves it false, so both cases go down the granted path.
        boolean requestResult = false;
        switch (requestCode) {
            case 1:
                for (int i = 0, len = grantResults.length; i < len; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        requestResult = true;
                    }
                }
                break;
            default:
                break;
        }
        if (!requestResult) {
            needRequestPermission = false;
            try {
                // The copy in onCreate fails while storage is not yet granted.
                copyAssetsFileToSDCard("simsun.ttc", AlmetixConstant.OFD_FONT_PATH + "/simsun.ttc");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The activity may already be closing, for example after the damaged-file dialog, so
            // the viewer is only built while it is still alive.
            if (!isFinishing()) {
                initDocumentView();
            }
        } else {
            Toast.makeText(context, R.string.hasPermissionDismiss,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds and configures the viewer before openDocument, since licence and user must be set
     * first. A return code of 0 adds the view and sets up its listeners; any other code shows the
     * damaged-file dialog.
     */
    private void initDocumentView() {
        bookFrame = (FrameLayout) findViewById(R.id.container);
        mPdfView = new IAppPDFView(this);
        mPdfView.setCopyRight(copyRight);
        mPdfView.setUserName(userName);
        mPdfView.setSupportEbenT7Mode(true);
        mPdfView.setVectorSign(true);

        documentResult = mPdfView.openDocument(filePath);
        if (documentResult == 0) {
            bookFrame.addView(mPdfView);
            // Mode 0 is labelled single page and mode 1 continuous. onClick later reads this label
            // to decide which way to switch, so label and mode must stay in step.
            int readMode = mPdfView.getReadMode();
            if (readMode == 0) {
                tvReadMode.setText("单页");
                tvReadMode.setCompoundDrawablesWithIntrinsicBounds(
                        null, context.getResources().getDrawable(R.drawable.ic_tv_single), null, null);

            } else if (readMode == 1) {
                tvReadMode.setText("连续");
                tvReadMode.setCompoundDrawablesWithIntrinsicBounds(
                        null, context.getResources().getDrawable(R.drawable.ic_tv_series), null, null);
            }
            // Type 1 is OFD; both signing options are turned back off after opening, while type 0
            // (PDF) keeps them.
            if (mPdfView.getDocType() == 1) {//ofd文档时无需电子签章功能
                mPdfView.setSupportEbenT7Mode(false);
                mPdfView.setVectorSign(false);
            }

            // After handwriting is stored, the pen bar is hidden, the toolbars come back, the file
            // is saved and its cloud copy is replaced. replaceCloudDoc2 returns quietly when the
            // file has no token or cloud id.
            mPdfView.setOnHandwritingSavedListener(new OnHandwritingSavedListener() {
                @Override
                public void onHandwritingSaved(JSONArray handwritingInfoArray) {
                    handwriteLayout.setVisibility(View.GONE);
                    hideOrShowToolBar(topBar);
                    hideOrShowToolBar(bottomBar);
                    mPdfView.saveDocument();
                    replaceCloudDoc2(false);
                }
            });

            // A single tap toggles both bars, so when they are hidden, a tap on the page brings
            // them back.
            mPdfView.setOnViewGestureListener(new OnViewGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e, int pageIndex, Annotation annotation) {
                    hideOrShowToolBar(topBar);
                    hideOrShowToolBar(bottomBar);
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pageIndex) {
                    return false;
                }
            });
            mPdfView.setOnViewTouchAddAnnotListener(new OnViewTouchAddAnnotListener() {
                @Override
                public void onTouch(float pointX, float pointY) {
                    // Acts only while the viewer's isAnnotation flag is set, and clears it, so one
                    // touch places at most one note; the touch point is kept for the popup's OK
                    // handler.
                    if (mPdfView.isAnnotation) {
                        mPdfView.isAnnotation = false;
                        freetextX = pointX;
                        freetextY = pointY;
                        showFreeTextPop();
                    }
                }
            });
        } else {
            showDocumentDamaged();
        }
    }

    /**
     * The popup is built once and reused, so the text typed earlier is still there next time. It
     * is 9/11 of the screen width, and focusable with a background set so that the EditText gets
     * input and taps outside close it. While it shows, the window behind is dimmed to alpha 0.5,
     * and its dismiss listener restores 1.0.
     */
    private void showFreeTextPop() {
        if (freeTextDialog == null) {
            View freetextView = View.inflate(this, R.layout.free_text_dialog, null);
            freetextContent = (EditText) freetextView.findViewById(R.id.free_text_content);
            TextView freetextOk = (TextView) freetextView.findViewById(R.id.ok);
            freetextOk.setOnClickListener(freetextDialogClick);
            TextView freetextCancel = (TextView) freetextView.findViewById(R.id.cancel);
            freetextCancel.setOnClickListener(freetextDialogClick);
            ImageView freetextConfig = (ImageView) freetextView.findViewById(R.id.free_text_config);
            freetextConfig.setOnClickListener(freetextDialogClick);


            freeTextDialog = new PopupWindow(freetextView, DM.widthPixels / 11 * 9, ViewGroup.LayoutParams.WRAP_CONTENT,
                    false);
            freeTextDialog.setFocusable(true);
            freeTextDialog.setBackgroundDrawable(new BitmapDrawable());
        }

        freeTextDialog.showAtLocation(topBar, Gravity.CENTER, 0, 0);
        freeTextDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }


    /**
     * Toggles a bar and picks the slide direction from its id: the top bar moves by its own height
     * from above, the bottom bar from below, and other views are ignored. Because it toggles,
     * callers pair calls, hiding the bars when search or handwriting opens and calling again when
     * these close.
     */
    private void hideOrShowToolBar(View v) {
        int id = v.getId();
        if (id == R.id.top_bar) {
            if (v.getVisibility() == View.GONE) {
                v.startAnimation(getAnimation(-1.0F, 0.0F));
                v.setVisibility(View.VISIBLE);
            } else {
                v.startAnimation(getAnimation(0.0F, -1.0F));
                v.setVisibility(View.GONE);
            }

        } else if (id == R.id.bottom_bar) {
            if (v.getVisibility() == View.GONE) {
                v.startAnimation(getAnimation(1.0F, 0.0F));
                v.setVisibility(View.VISIBLE);
            } else {
                v.startAnimation(getAnimation(0.0F, 1.0F));
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * RELATIVE_TO_SELF values are fractions of the view's own size, so a y of -1.0 puts the view
     * one full height above its place; x stays at 0 and the slide takes 400 ms.
     */
    private Animation getAnimation(float fromYValue, float toYValue) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                0.0F, Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue);
        animation.setDuration(400);
        return animation;
    }


    /**
     * Built on a plain TextView with a fixed 100 px height. Confirming drops the viewer reference
     * and closes the activity, so nothing works on a document that failed to open.
     */
    public void showDocumentDamaged() {

        TextView dialogMessageTv = new TextView(context);
        dialogMessageTv.setText(getString(R.string.error_file));
        dialogMessageTv.setTextColor(Color.BLACK);
        dialogMessageTv.setHeight(100);
        dialogMessageTv.setGravity(Gravity.CENTER);

        new AlertDialog.Builder(context)
                .setView(dialogMessageTv)
                .setTitle("错误")
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPdfView = null;
                        finish();
                    }
                }).show();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log.i(TAG, "====onClick id:" + id);
        if (id == R.id.btn_close) {
            Log.i(TAG, "====onClick btn_back");
            finish();

        } else if (id == R.id.btn_more) {
            showMorePopWindow();
        } else if (id == R.id.btn_search) {
            hideOrShowToolBar(topBar);
            hideOrShowToolBar(bottomBar);
            searchLayout.setVisibility(View.VISIBLE);

        } else if (id == R.id.tv_read_mode) {
            // The current label decides the switch: "单页" becomes continuous (mode 1) and "连续"
            // becomes single (mode 0). reloadView then redraws the pages in the new layout.
            String tvString = tvReadMode.getText().toString();
            if (tvString.equals("单页")) {
                tvReadMode.setText("连续");
                tvReadMode.setCompoundDrawablesWithIntrinsicBounds(
                        null, context.getResources().getDrawable(R.drawable.ic_tv_series), null, null);
                mPdfView.setReadMode(1);
                mPdfView.reloadView();
            } else if (tvString.equals("连续")) {
                tvReadMode.setText("单页");
                tvReadMode.setCompoundDrawablesWithIntrinsicBounds(
                        null, context.getResources().getDrawable(R.drawable.ic_tv_single), null, null);
                mPdfView.setReadMode(0);
                mPdfView.reloadView();
            }

        } else if (id == R.id.tv_bookmark) {
            showBookmarkPopWindow();
        } else if (id == R.id.tv_handwrite) {
            hideOrShowToolBar(topBar);
            hideOrShowToolBar(bottomBar);
            handwriteLayout.setVisibility(View.VISIBLE);
            // A new handwriting view is made on each opening; the pen colour, size and type saved
            // by the settings popup are read back, defaulting to black, size 4 and type 0.
            full_handWriteView = new PDFHandWriteView(context);
            mPdfView.openHandWriteAnnotation(full_handWriteView, full_handWriteView);

            int color = SharedPreferenceUtils.getValue(context, "penColor", Color.BLACK);
            int size = SharedPreferenceUtils.getValue(context, "penSize", 4);
            int type = SharedPreferenceUtils.getValue(context, "penType", 0);
            Log.i(TAG, "====get full_handWriteView color:" + color + ", size:" + size + ", type:" + type);
            full_handWriteView.setPenSize(size);
            full_handWriteView.setPenColor(color);
            full_handWriteView.setPenType(type);
        } else if (id == R.id.tv_annotation) {
            mPdfView.openTextAnnotation();
        } else if (id == R.id.tv_signature) {
            verifySignatures();

        } else if (id == R.id.search_cancel) {
            searchCancel();

        } else if (id == R.id.search_prev) {
            serachPrev();

        } else if (id == R.id.search_next) {
            searchNext();
        }
    }

    /**
     * Clears all three PDF lists so repeated checks do not pile up, then walks each page's
     * annotations as a linked list through getNext. Annotations with the seal subtype go to
     * kgSeals; widget annotations whose field is a signature go to signatures; all others are
     * skipped. It runs on the verification thread.
     */
    private void getPDFSignatures() {
        kgSeals.clear();
        signatures.clear();
        allPDFSignatures.clear();

        SPDocument doc = mPdfView.getDocument();
        int tempPageCount = (int) doc.getPages().getCount();
        for (int i = 0; i < tempPageCount; i++) {
            SPAnnotation SPtempAnnot = doc.getPages().getPage(i).loadAnnotation();

            while (SPtempAnnot != null) {
                long annotType = SPtempAnnot.getType();
                // The subtype is tested first, so an annotation with the seal subtype is counted
                // as a seal even when it is also a widget.
                if (!TextUtils.isEmpty(SPtempAnnot.getSubtype()) && SPtempAnnot.getSubtype().equals("GoldGrid:AddSeal")) {
                    //解析签章添加到集合
                    kgSeals.add(SPtempAnnot);
                } else if (annotType == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal()) {
                    Log.i(TAG, "====get annot title:" + SPtempAnnot.getTitle());
                    SPField associatedField = SPtempAnnot.getAssociatedField();
                    // 查询是pdf签名的时候
                    long fieldType = associatedField.getType();
                    if (fieldType == SPFields.FieldType.SIGNATURE.ordinal()) {
                        //解析签名添加到集合
                        signatures.add(SPtempAnnot);
                    }
                }
                SPtempAnnot = SPtempAnnot.getNext();
            }
        }
    }

    /**
     * For each index i, walks j from the end down to i + 1 and removes later entries whose key
     * bytes equal entry i's. Going downward keeps the lower indexes valid after a removal. Seals
     * compare their base info; signatures compare getISP bytes, or getKGProperty when getISP is
     * null. Example: [A, B, A2] with A2 matching A: i = 0 removes A2 at j = 2 and keeps B, leaving
     * [A, B].
     */
    private void removeSerialSeals() {
        //消除重复签名
        if (!kgSeals.isEmpty()) {
            for (int i = 0; i < kgSeals.size() - 1; i++) {
                for (int j = kgSeals.size() - 1; j > i; j--) {
                    if (Arrays.equals(kgSeals.get(i).getAnnotBaseInfo(), kgSeals.get(j).getAnnotBaseInfo())) {
                        kgSeals.remove(kgSeals.get(j));
                    }
                }
            }
        }

        if (!signatures.isEmpty()) {
            for (int i = 0; i < signatures.size() - 1; i++) {
                for (int j = signatures.size() - 1; j > i; j--) {
                    SPField field1 = signatures.get(i).getAssociatedField();
                    SPField field2 = signatures.get(j).getAssociatedField();

                    byte[] field1CertData = field1.getISP();

                    if (null == field1CertData) {
                        field1CertData = field1.getKGProperty();
                    }

                    byte[] field2CertData = field2.getISP();

                    if (null == field2CertData) {
                        field2CertData = field2.getKGProperty();
                    }

                    if (Arrays.equals(field1CertData, field2CertData)) {
                        signatures.remove(signatures.get(j));
                    }
                }
            }
        }
    }

    /**
     * 印章验证
     */
    private void verifySignatures() {
        // Document type 0 takes the PDF path and 1 the OFD path. Each path returns early while a
        // check dialog is showing, so repeated taps do not start a second thread.
        if (mPdfView == null) return;
        if (mPdfView.getDocType() == 0) {
            if (progressDialog.isShowing()) return;

            progressDialog = ProgressDialog.show(context, "", "正在验章...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPDFSignatures();

                    // The result starts true and any failing signature or seal sets it false, so
                    // one bad item marks the whole document as failed.
                    if (!kgSeals.isEmpty() || !signatures.isEmpty()) {
                        boolean verifyResult = true;

                        for (int i = 0; i < signatures.size(); i++) {
                            SPAnnotation annot = signatures.get(i);
                            Log.i(TAG, "====annot title:" + annot.getTitle());
                            SPSignature spSignature = annot.getAssociatedField().getSignature();
                            String subFilter = spSignature.getSubFilter();
                            Log.i(TAG, "====verifySignatures subFilter:" + subFilter);

                            // The PKCS#7 name is matched exactly, while the two GM names ignore
                            // case; any other subFilter counts as a failure.
                            if (subFilter.equals("adbe.pkcs7.detached")) {

                                boolean rsaResult = mPdfView.verifyRSASignature(spSignature, annot);
                                if (!rsaResult) {
                                    verifyResult = false;
                                }

                                Log.i(TAG, "====surread rsa verifyResult:" + rsaResult);

                            } else if (subFilter.equalsIgnoreCase("GM.sm2seal") || subFilter.equalsIgnoreCase("GM.eSealGM.PKILite")) {
                                //验章
                                if (!mPdfView.verifyGMSignature(spSignature, annot)) {
                                    verifyResult = false;
                                }
                            } else {
                                verifyResult = false;
                            }
                        }

                        for (SPAnnotation kgSeal : kgSeals) {
                            try {
                                // The seal check returns a map whose "verifyResult" string goes
                                // through Boolean.parseBoolean. Anything but "true" in any case,
                                // including a missing key, counts as a failure; an encoding error
                                // fails the seal as well.
                                String verifyResultStr = mPdfView.verifyKGSeal(kgSeal, new ArrayList<>()).get("verifyResult");
                                if (!Boolean.parseBoolean(verifyResultStr)) {
                                    verifyResult = false;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                verifyResult = false;
                            }
                        }
                        // The worker never touches views; it sends the outcome as message 2 and
                        // the handler does the UI work on the main thread.
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = verifyResult;
                        documentHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        // With nothing found, false is sent; the handler sees both lists empty and
                        // shows the "no seals" toast instead of the dialog.
                        msg.obj = false;
                        documentHandler.sendMessage(msg);
                    }
                }
            }).start();

        } else if (mPdfView.getDocType() == 1) {
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.i(TAG, "====progressdialog showing");
                return;
            }

            progressDialog = ProgressDialog.show(context, "", "正在验章...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ofdSignatures != null) ofdSignatures.clear();
                    ofdSignatures = mPdfView.getOfdSignatureList();

                    if (ofdSignatures == null || ofdSignatures.size() == 0) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        documentHandler.sendMessage(msg);
                        return;
                    }
                    boolean verify = true;
                    for (KgOfdSignature signature : ofdSignatures) {
                        // sigVerify(0) returning 0 counts as a pass; any other value marks the
                        // whole check as failed.
                        if (signature.sigVerify(0) != 0L) {
                            verify = false;
                        }
                    }
                    Log.i(TAG, "====verify：" + verify);

                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.obj = verify;
                    documentHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * The result dialog and its adapter are cached between checks; signatureVerifyResult records
     * which result the cached dialog was built for.
     */
    private SignatureResultAdapter signatureResultAdapter;
    private Dialog signatureVerifyDialog;
    private boolean signatureVerifyResult;

    /**
     * Rebuilds the dialog when the result differs from the cached one; otherwise it reuses the
     * dialog and swaps the adapter's data. The invalid-mark image is hidden in both cases, and the
     * width is set to 9/11 of the screen after show so that it applies.
     */
    private void showSignatureVerifyDialog(boolean verifyResult, List<KgOfdSignature> ofdSignatures, List<SPAnnotation> allPDFSignatures, List<GMSignSealInfo> adobeSignatures) {
        if (signatureVerifyResult != verifyResult) {
            signatureVerifyDialog = null;
        }

        if (signatureVerifyDialog == null) {
            signatureVerifyResult = verifyResult;
            View signatureDialogView = View.inflate(this, R.layout.signature_dialog, null);
            ListView signatureListView = (ListView) signatureDialogView.findViewById(R.id.lv_signature);
            ImageView ivSignatureInalid = (ImageView) signatureDialogView.findViewById(R.id.iv_signature_invalid);
            ivSignatureInalid.setVisibility(View.GONE);

            int docType = 0;
            if (mPdfView != null) {
                docType = mPdfView.getDocType();
            }
            signatureResultAdapter = new SignatureResultAdapter(context, docType, ofdSignatures, allPDFSignatures, adobeSignatures);
            signatureListView.setAdapter(signatureResultAdapter);
            signatureVerifyDialog = new Dialog(this, R.style.MyDialog);
            signatureVerifyDialog.setCancelable(true);
            signatureVerifyDialog.setCanceledOnTouchOutside(true);
            signatureVerifyDialog.setContentView(signatureDialogView);
        } else {
            signatureResultAdapter.setDatas(ofdSignatures, allPDFSignatures, adobeSignatures);
            signatureResultAdapter.notifyDataSetChanged();
        }

        signatureVerifyDialog.show();
        WindowManager.LayoutParams p = signatureVerifyDialog.getWindow().getAttributes(); // 获取dialog的参数值
        p.width = DM.widthPixels / 11 * 9;
        signatureVerifyDialog.getWindow().setAttributes(p); //设置生效

    }

    /**
     * A new popup is made on each tap and tied to the current handwriting view, so pen changes
     * apply to the notes being drawn.
     */
    private void showPenSettingPop() {
        penSettingPop = new PenSettingPop(context, full_handWriteView, tvHandwriteSetting);
        penSettingPop.showPopwindow();
    }

    /**
     * Replaces mRectFs with the viewer's hits, highlighted in the theme colour, and resets the
     * index to 0. A null result means no match. An empty key skips the search, but the keyboard is
     * still hidden.
     */
    private void searchText() {
        String key = searchEditText.getText().toString();
        if (!TextUtils.isEmpty(key)) {
            int color = ContextCompat.getColor(this, R.color.highlight_text);
            mRectFs = mPdfView.searchText(key, color);
            searchTextIndex = 0;
            if (mRectFs == null) {
                ToastUtils.showToast(this, "未搜索到结果。");
            } else {
                ToastUtils.showToast(this, "搜索到" + mRectFs.size() + "个结果。");
            }
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Ends highlighting only when there were hits, then resets the index, hides the search bar and
     * toggles the toolbars back on.
     */
    private void searchCancel() {
        if (mRectFs != null && mRectFs.size() > 0) {
            mRectFs.clear();
            mPdfView.stopSearchText();
        }
        searchTextIndex = 0;

        searchLayout.setVisibility(View.GONE);
        hideOrShowToolBar(topBar);
        hideOrShowToolBar(bottomBar);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * At index 0 a toast says the search wraps to the last hit; then the viewer steps back and its
     * returned index becomes searchTextIndex, so the wrap test depends on the viewer's numbering
     * matching mRectFs.
     */
    private void serachPrev() {
        if (mRectFs != null && mRectFs.size() != 0) {
            if (searchTextIndex - 1 < 0) {
                Log.i(TAG, "====已是第一项搜索结果，去往最后一项");
                ToastUtils.showToast(this, "已是第一项搜索结果，去往最后一项");
            }
            searchTextIndex = mPdfView.searchTextPrevious(true);
        }
    }

    private void searchNext() {
        if (mRectFs != null && mRectFs.size() != 0) {
            // With 5 hits and index 4, 4 + 1 >= 5, so the toast says the search wraps to the first
            // hit before the viewer steps forward.
            if (searchTextIndex + 1 >= mRectFs.size()) {
                Log.i(TAG, "====查找完毕，返回第一项搜索结果");
                ToastUtils.showToast(this, "查找完毕，返回第一项搜索结果");
            }
            searchTextIndex = mPdfView.searchTextNext(true);
        }
    }

    /**
     * Built once: the adapter is set on an empty page list, the outline and custom-tag pages are
     * added, and notifyDataSetChanged shows them. The popup takes half the screen height (960 px
     * on a 1920 px screen) and dims the window like the free-text popup.
     */
    private void showBookmarkPopWindow() {
        if (bookmarkPopWindow == null) {
            View bookMarkPopView = LayoutInflater.from(context).inflate(R.layout.pop_bookmark_new, null);
            tabOutline = (TextView) bookMarkPopView.findViewById(R.id.tv_outline);
            tabOutline.setOnClickListener(bookmarkPopClickListener);
            tabCustomtag = (TextView) bookMarkPopView.findViewById(R.id.tv_customtag);
            tabCustomtag.setOnClickListener(bookmarkPopClickListener);
            viewPager = (CustomViewPager) bookMarkPopView.findViewById(R.id.viewpager);
            myPagerAdapter = new MyPagerAdapter(viewPagerLists);
            viewPager.setAdapter(myPagerAdapter);
            viewPager.setCurrentItem(0);//设置当前页面为第一页
            viewPager.setOffscreenPageLimit(2);//缓存2个页面
            //构造待显示的页面对象，存放到adapter里面
            initOutlineListView();
            initCustomtagListView();
            //按照标签从左向右的顺序添加到页面对象中
            viewPagerLists.add(outlineLayout);
            viewPagerLists.add(customtagLayout);

            myPagerAdapter.notifyDataSetChanged();
            //bookmarkPopWindow实例化
            bookmarkPopWindow = new PopupWindow(bookMarkPopView, ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (DM.heightPixels * (0.5)), false);
            bookmarkPopWindow.setFocusable(true);
            bookmarkPopWindow.setBackgroundDrawable(new BitmapDrawable());

        }
        bookmarkPopWindow.showAtLocation(topBar, Gravity.BOTTOM, 0, 0);
        bookmarkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * 大纲--书签跳转
     */
    private void initOutlineListView() {
        // A null or empty outline shows the tip instead of the list. A tapped OFD outline item
        // jumps to its own page index; any other item is a PDF bookmark and jumps to its
        // destination page.
        outlineLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.outline_pager, null);
        ListView outlineListView = (ListView) outlineLayout.findViewById(R.id
                .outline_listview);
        TextView noOutlineTips = (TextView) outlineLayout.findViewById(R.id.no_outline_tip);
        List<OutlineLink> outlines = mPdfView.getOutlineList();
        if (outlines != null && outlines.size() > 0) {
            outlineListView.setVisibility(View.VISIBLE);
            noOutlineTips.setVisibility(View.GONE);
            outlineAdapter = new OutlineAdapter(context, mPdfView, outlines);
            outlineListView.setAdapter(outlineAdapter);
            outlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OutlineLink link = (OutlineLink) parent.getAdapter().getItem(position);
                    if (link.getObjectType() == OutlineLink.ObjectType.OFDOUTLINE) {
                        int pageIndex = link.getOutline().getPageIndex();
                        mPdfView.jumpToPage(pageIndex);
                    } else {
                        int pageIndex = link.getBookmark().getDest().getGotoPageIndex();
                        mPdfView.jumpToPage(pageIndex);
                    }
                }
            });
        } else {
            outlineListView.setVisibility(View.GONE);
            noOutlineTips.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 初始化自定义标签列表
     */
    private void initCustomtagListView() {
        // Shows the loading bar, hides list and tip, and fetches the tags on the main thread; the
        // list appears when the handler handles message 1. Taps only act on items of the
        // custom-tag type.
        customtagLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.customtag_pager, null);
        customtagListView = (ListView) customtagLayout.findViewById(R.id.customtag_listview);
        customtagProgress = (ProgressBar) customtagLayout.findViewById(R.id.pb_loading_contract);
        noCustomtagTips = (TextView) customtagLayout.findViewById(R.id.no_customtag_tip);

        customtagProgress.setVisibility(View.VISIBLE);
        customtagListView.setVisibility(View.GONE);
        noCustomtagTips.setVisibility(View.GONE);

        customtagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OutlineLink outlineLink = (OutlineLink) parent.getAdapter().getItem(position);
                if (outlineLink.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG) {
                    mPdfView.gotoCustomtagItem(outlineLink);
                }
            }
        });


        customtagList = mPdfView.getCustomtagList();

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = "AA";
        documentHandler.sendMessage(msg);
    }

    /**
     * Hides the loading bar in both cases; a null or empty list shows the "no tags" tip, otherwise
     * a new adapter fills the list.
     */
    private void showCustomtagListView() {
        if (customtagList == null || customtagList.size() <= 0) {
            customtagProgress.setVisibility(View.GONE);
            customtagListView.setVisibility(View.GONE);
            noCustomtagTips.setVisibility(View.VISIBLE);
        } else {
            customtagProgress.setVisibility(View.GONE);
            noCustomtagTips.setVisibility(View.GONE);
            customtagListView.setVisibility(View.VISIBLE);
            custometagAdapter = new OutlineAdapter(context, mPdfView, customtagList);
            customtagListView.setAdapter(custometagAdapter);
        }
    }

    /**
     * Built once as a full-screen popup. The upload item is hidden when the file already has a
     * cloud id; after a successful upload, uploadFileToCloud2 drops this popup so the next opening
     * rebuilds it without that item.
     */
    private void showMorePopWindow() {
        if (morePopupWindow == null) {
            View morePopView = LayoutInflater.from(context).inflate(R.layout.pop_more, null);
            docPropertyLayout = (LinearLayout) morePopView.findViewById(R.id.doc_property_layout);
            docPropertyLayout.setOnClickListener(popwindowClickedListener);
            docSaveLayout = (LinearLayout) morePopView.findViewById(R.id.doc_save_layout);
            docSaveLayout.setOnClickListener(popwindowClickedListener);
            docSaveAsLayout = (LinearLayout) morePopView.findViewById(R.id.doc_save_as_layout);
            docSaveAsLayout.setOnClickListener(popwindowClickedListener);
            docShareLayout = (LinearLayout) morePopView.findViewById(R.id.doc_share_layout);
            docShareLayout.setOnClickListener(popwindowClickedListener);
            docUploadLayout = (LinearLayout) morePopView.findViewById(R.id.doc_upload_layout);
            docUploadLayout.setOnClickListener(popwindowClickedListener);
            docConvertLayout = (LinearLayout) morePopView.findViewById(R.id.doc_convert_layout);
            docConvertLayout.setOnClickListener(popwindowClickedListener);

            popBackBtn = (ImageButton) morePopView.findViewById(R.id.btn_more_back);
            popBackBtn.setOnClickListener(popwindowClickedListener);

            String cloudDocId = SharedPreferenceUtils.getValue(context, "cloudDocId", "");
            if (!TextUtils.isEmpty(cloudDocId)) {
                docUploadLayout.setVisibility(View.GONE);
            }

            //morePopupWindow实例化
            morePopupWindow = new PopupWindow(morePopView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            morePopupWindow.setFocusable(true);
            morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        morePopupWindow.showAtLocation(topBar, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Uploads the current file with the stored token and a direction picked from the document
     * type: PDF sends "Pdf2Ofd", anything else "Ofd2Pdf". Retrofit runs the callback on the main
     * thread; only HTTP 200 counts as success and the response body is not read. The progress
     * dialog is a local that the callback closes in both outcomes.
     */
    private void convertDoc() {

        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在转换...");
        File file = new File(filePath);
        //创建RequestBody,参数1：表单类型  参数2：文件
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建请求参数,参数1：参数名称 (需要和服务器保持一致的参数名)  参数2：文件对象，参数3：文件名称
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        //获取 ApiService
        ApiService apiService = RetrofitManager.getRetrofit(context).create(ApiService.class);
        //请求参数
        String token = SharedPreferenceUtils.getValue(context, "token", "");
        Map<String, RequestBody> params = new HashMap<>();
        params.put("token", RequestBody.create(MediaType.parse("text/plain"), token));
        String convertType;
        if (mPdfView.getDocType() == 0) {
            convertType = "Pdf2Ofd";
        } else {
            convertType = "Ofd2Pdf";
        }
        params.put("convertType", RequestBody.create(MediaType.parse("text/plain"), convertType));
        apiService.uploadAndConvertDoc(body, params).enqueue(new Callback<BaseEntity>() {
            @Override
            public void onResponse(Call<BaseEntity> call, Response<BaseEntity> response) {
                Log.i(TAG, "====uploadFile code：" + response.code());
                progressDialog.dismiss();
                if (response.code() == 200) {
                    ToastUtils.showToast(context, "转换成功！");
                } else {
                    ToastUtils.showToast(context, "服务器响应失败");
                }
            }

            @Override
            public void onFailure(Call<BaseEntity> call, Throwable t) {
                ToastUtils.showToast(context, "服务器响应失败");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same upload pattern without progress; it returns with no message when the stored token is
     * empty.
     */
    private void uploadFileToCloud() {
        Log.i(TAG, "====uploadFileToCloud fun called()");

        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        String token = SharedPreferenceUtils.getValue(context, "token", "");
        Log.i(TAG, "====token:" + token);
        if (TextUtils.isEmpty(token)) return;
        ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在上传...");
        File file = new File(filePath);
        //创建RequestBody,参数1：表单类型  参数2：文件
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建请求参数,参数1：参数名称 (需要和服务器保持一致的参数名)  参数2：文件对象，参数3：文件名称
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        //获取 ApiService
        ApiService apiService = RetrofitManager.getRetrofit(context).create(ApiService.class);
        Map<String, RequestBody> params = new HashMap<>();
        params.put("token", RequestBody.create(MediaType.parse("text/plain"), token));

        apiService.uploadFile3(body, params).enqueue(new Callback<UploadEntity>() {
            @Override
            public void onResponse(Call<UploadEntity> call, Response<UploadEntity> response) {
                Log.i(TAG, "====uploadFile code：" + response.code());
                progressDialog.dismiss();
                if (response.code() == 200) {
                    ToastUtils.showToast(context, "上传成功！");
                } else {
                    ToastUtils.showToast(context, "服务器响应失败");
                }
            }

            @Override
            public void onFailure(Call<UploadEntity> call, Throwable t) {
                ToastUtils.showToast(context, "服务器响应失败");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Upload with a horizontal progress bar: FileRequestBody wraps the file body and reports bytes
     * to onLoading. An empty token shows the same no-network toast. On success the returned id is
     * stored as cloudDocId, linking later saves to that cloud copy.
     */
    private void uploadFileToCloud2() {
        Log.i(TAG, "====uploadFileToCloud fun called()");
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        File file = new File(filePath);

        String token = SharedPreferenceUtils.getValue(context, "token", "");
        if (TextUtils.isEmpty(token)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在上传");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        RetrofitCallback<UploadEntity> callback = new RetrofitCallback<UploadEntity>() {
            @Override
            public void onFailure(Call<UploadEntity> call, Throwable t) {
                ToastUtils.showToast(context, "服务器响应失败");
                progressDialog.dismiss();

            }

            @Override
            public void onSuccess(Call<UploadEntity> call, Response<UploadEntity> response) {
                Log.i(TAG, "====uploadToCloud2 onSuccess");
                ToastUtils.showToast(context, "上传成功！");
                progressDialog.dismiss();
                UploadEntity uploadEntity = response.body();
                if (uploadEntity != null) {
                    String cloudDocId = uploadEntity.getData().getId();
                    Log.i(TAG, "====uploadToCloud2 onSuccess id:" + cloudDocId);
                    if (!TextUtils.isEmpty(cloudDocId)) {
                        SharedPreferenceUtils.putValue(context, "cloudDocId", cloudDocId);
                        // Dropping the cached more-menu makes the next opening rebuild it and hide
                        // the upload item, since the cloud id is now set.
                        morePopupWindow = null;
                    }
                }
            }

            @Override
            public void onLoading(long total, long progress) {
                // Percent is worked out in long before the cast, so large files do not overflow:
                // total 2,000,000 and progress 500,000 give 50,000,000 / 2,000,000 = 25.
                int currentProgress = (int) (progress * 100 / total);
                progressDialog.setProgress(currentProgress);
            }
        };

        //创建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        FileRequestBody<UploadEntity> fileRequestBody = new FileRequestBody<>(body, callback);

        //创建请求参数,参数1：参数名称 (需要和服务器保持一致的参数名)  参数2：文件对象，参数3：文件名称
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);

        Map<String, RequestBody> params = new HashMap<>();
        params.put("token", RequestBody.create(MediaType.parse("text/plain"), token));

        //获取 ApiService
        ApiService apiService = RetrofitManager.getRetrofit(context).create(ApiService.class);
        progressDialog.show();
        apiService.uploadFile4(part, params).enqueue(callback);
    }

    /**
     * Replaces the cloud copy named by cloudDocId; both the token and the id must be stored or it
     * returns with no message.
     */
    private void replaceCloudDoc() {
        Log.i(TAG, "====replaceCloudDoc fun called()");
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        String token = SharedPreferenceUtils.getValue(context, "token", "");
        String cloudDocId = SharedPreferenceUtils.getValue(context, "cloudDocId", "");
        Log.i(TAG, "====replaceCloudDoc cloudDocId:" + cloudDocId);
        Log.i(TAG, "====replaceCloudDoc token:" + token);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(cloudDocId)) return;

        ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在更新云文档...");
        File file = new File(filePath);
        //创建RequestBody,参数1：表单类型  参数2：文件
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建请求参数,参数1：参数名称 (需要和服务器保持一致的参数名)  参数2：文件对象，参数3：文件名称
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        //获取 ApiService
        ApiService apiService = RetrofitManager.getRetrofit(context).create(ApiService.class);
        Map<String, RequestBody> params = new HashMap<>();
        RequestBody tokenBody = RequestBody.create(MediaType.parse("text/plain"), token);
        RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), cloudDocId);
        params.put("token", tokenBody);
        params.put("id", idBody);

        apiService.replaceFile(body, params).enqueue(new Callback<BaseEntity>() {
            @Override
            public void onResponse(Call<BaseEntity> call, Response<BaseEntity> response) {
                Log.i(TAG, "====replaceCloudDoc code：" + response.code());
                progressDialog.dismiss();
                if (response.code() == 200) {
                    ToastUtils.showToast(context, "云文档已更新");
                } else {
                    ToastUtils.showToast(context, "服务器响应失败！");
                }
            }

            @Override
            public void onFailure(Call<BaseEntity> call, Throwable t) {
                ToastUtils.showToast(context, "服务器响应失败！");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Progress version of the replace. With isCloseActivity true the activity closes after the
     * upload ends, success or failure. The early returns for no network or no token or id do not
     * close it, so the save prompt's OK then leaves the reader open.
     */
    private void replaceCloudDoc2(final boolean isCloseActivity) {
        Log.i(TAG, "====replaceCloudDoc fun called()");
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.no_network));
            return;
        }
        String token = SharedPreferenceUtils.getValue(context, "token", "");
        String cloudDocId = SharedPreferenceUtils.getValue(context, "cloudDocId", "");
        Log.i(TAG, "====replaceCloudDoc cloudDocId:" + cloudDocId);
        Log.i(TAG, "====replaceCloudDoc token:" + token);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(cloudDocId)) return;

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在更新云文档");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);

        File file = new File(filePath);

        RetrofitCallback<BaseEntity> callback = new RetrofitCallback<BaseEntity>() {
            @Override
            public void onFailure(Call<BaseEntity> call, Throwable t) {
                ToastUtils.showToast(context, "服务器响应失败");
                progressDialog.dismiss();
                if (isCloseActivity) finish();
            }

            @Override
            public void onSuccess(Call<BaseEntity> call, Response<BaseEntity> response) {
                Log.i(TAG, "====uploadToCloud2 onSuccess");
                ToastUtils.showToast(context, "云文档已更新");
                progressDialog.dismiss();
                if (isCloseActivity) finish();
            }

            @Override
            public void onLoading(long total, long progress) {
                int currentProgress = (int) (progress * 100 / total);
                progressDialog.setProgress(currentProgress);
            }
        };

        //创建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        FileRequestBody<BaseEntity> fileRequestBody = new FileRequestBody<>(body, callback);
        //创建请求参数,参数1：参数名称 (需要和服务器保持一致的参数名)  参数2：文件对象，参数3：文件名称
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);

        //获取 ApiService
        ApiService apiService = RetrofitManager.getRetrofit(context).create(ApiService.class);
        //请求参数
        Map<String, RequestBody> params = new HashMap<>();
        RequestBody tokenBody = RequestBody.create(MediaType.parse("text/plain"), token);
        RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), cloudDocId);
        params.put("token", tokenBody);
        params.put("id", idBody);

        progressDialog.show();
        apiService.replaceFile(part, params).enqueue(callback);
    }

    /**
     * Builds a new dialog on each call. Author and dates come from the PDF document for type 0 and
     * from the OFD document otherwise; name, path and formatted size come from the file on disk.
     */
    private void showDocPropertyDialog() {
        final Dialog docPropertyDialog = new Dialog(this, R.style.MyDialog);
        final View docPropertyDialogView = View.inflate(this, R.layout.doc_property_dialog, null);

        File file = new File(filePath);

        ImageView docIcon = (ImageView) docPropertyDialogView.findViewById(R.id.doc_icon);
        String author;
        String createTime;
        String lastModifyTime;
        if (mPdfView.getDocType() == 0) {
            SPDocument spDocument = mPdfView.getDocument();
            author = spDocument.getAuthor();
            createTime = spDocument.getCreationDate();
            lastModifyTime = spDocument.getModificationDate();
            docIcon.setImageResource(R.drawable.ic_pdf);
        } else {
            KgOfdDocument ofdDocument = mPdfView.getOfdDocument();
            author = ofdDocument.getDocAuthor();
            createTime = ofdDocument.getDocCreationDate();
            lastModifyTime = ofdDocument.getDocModifyDate();
            docIcon.setImageResource(R.drawable.ic_ofd);
        }


        MarqueeTextView docName = (MarqueeTextView) docPropertyDialogView.findViewById(R.id.doc_name);
        docName.setText(file.getName());

        MarqueeTextView docPath = (MarqueeTextView) docPropertyDialogView.findViewById(R.id.doc_path);
        docPath.setText(file.getAbsolutePath());
        TextView docSize = (TextView) docPropertyDialogView.findViewById(R.id.doc_size);
        docSize.setText(FileSizeUtil.byteFormat(file.length(), true));

        TextView docAuthor = (TextView) docPropertyDialogView.findViewById(R.id.doc_author);
        docAuthor.setText(author);
        TextView docCreateDate = (TextView) docPropertyDialogView.findViewById(R.id.doc_create_date);
        docCreateDate.setText(createTime);
        TextView docLastModify = (TextView) docPropertyDialogView.findViewById(R.id.doc_last_modify);
        docLastModify.setText(lastModifyTime);

        docPropertyDialog.setCancelable(true);
        docPropertyDialog.setCanceledOnTouchOutside(true);
        docPropertyDialog.setContentView(docPropertyDialogView);
        docPropertyDialog.show();

        WindowManager.LayoutParams p = docPropertyDialog.getWindow().getAttributes(); // 获取dialog的参数值
        p.width = DM.widthPixels / 11 * 9;
        docPropertyDialog.getWindow().setAttributes(p); //设置生效

    }

    /**
     * Built once, so the default name is worked out only on the first opening and later openings
     * show the last text typed. The extension is split off and kept in saveAsSuffix: "report.pdf"
     * gives ".pdf" and the field "report-2". A name without a dot, or ending in one, keeps its
     * whole text: "notes." becomes "notes.-2" with no suffix.
     */
    private void showSaveAsFileNameDialog() {
        if (saveAsFileNameDialog == null) {
            final View saveAsFileNameDialogView = View.inflate(this, R.layout.doc_save_as_name_dialog, null);
            final EditText inputFileName = (EditText) saveAsFileNameDialogView.findViewById(R.id.file_name_edit_text);
            final TextView inputEmptyTips = (TextView) saveAsFileNameDialogView.findViewById(R.id.empty_name_tips);

            inputEmptyTips.setVisibility(View.GONE);
            saveAsFileName = (new File(filePath)).getName();

            int lastDotIndex = saveAsFileName.lastIndexOf('.');
            if (lastDotIndex > -1 && lastDotIndex < saveAsFileName.length() - 1) {
                saveAsSuffix = saveAsFileName.substring(lastDotIndex);
                Log.i(TAG, "====suffix:" + saveAsSuffix);
                saveAsFileName = saveAsFileName.substring(0, lastDotIndex);
                Log.i(TAG, "====no suffix:" + saveAsFileName);
            }
            saveAsFileName += "-2";
            Log.i(TAG, "====complete name:" + saveAsFileName);
            inputFileName.setText(saveAsFileName);
            inputFileName.setSelection(saveAsFileName.length());

            TextView saveAsOk = (TextView) saveAsFileNameDialogView.findViewById(R.id.ok);
            saveAsOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the base name is edited; the suffix is added in the save-as OK handler,
                    // so the extension cannot change. An empty name shows the tip and keeps the
                    // dialog open.
                    saveAsFileName = inputFileName.getText().toString();
                    if (TextUtils.isEmpty(saveAsFileName)) {
                        inputEmptyTips.setVisibility(View.VISIBLE);
                        return;
                    }
                    saveAsFileNameDialog.dismiss();
                    showSaveAsDialog();
                }
            });
            TextView saveAsCancel = (TextView) saveAsFileNameDialogView.findViewById(R.id.cancel);
            saveAsCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAsFileNameDialog.dismiss();
                }
            });

            saveAsFileNameDialog = new Dialog(this, R.style.MyDialog);
            saveAsFileNameDialog.setCancelable(true);
            saveAsFileNameDialog.setCanceledOnTouchOutside(true);
            saveAsFileNameDialog.setContentView(saveAsFileNameDialogView);
        }

        saveAsFileNameDialog.show();
        WindowManager.LayoutParams p = saveAsFileNameDialog.getWindow().getAttributes(); // 获取dialog的参数值
        p.width = DM.widthPixels / 11 * 9;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        saveAsFileNameDialog.getWindow().setAttributes(p); //设置生效
    }

    /**
     * Folder browser for save-as, built once. It starts at the external storage root, and the
     * adapter keeps the last directory between openings and re-reads it each time.
     */
    private void showSaveAsDialog() {
        if (saveAsDialog == null) {
            final View saveAsDialogView = View.inflate(this, R.layout.doc_save_as_dialog, null);
            ListView floderListView = (ListView) saveAsDialogView.findViewById(R.id.floder_list_view);

            floderAdapter = new FloderAdapter(context, mFilter);
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (root.exists()) {
                floderAdapter.setCurrentDirectory(root);
            }
            floderListView.setAdapter(floderAdapter);
            floderListView.setOnItemClickListener(floderItemClicked);

            TextView lastLevel = (TextView) saveAsDialogView.findViewById(R.id.last_level);
            lastLevel.setOnClickListener(saveAsDialogClickListener);
            TextView saveAsOk = (TextView) saveAsDialogView.findViewById(R.id.ok);
            saveAsOk.setOnClickListener(saveAsDialogClickListener);
            TextView saveAsCancel = (TextView) saveAsDialogView.findViewById(R.id.cancel);
            saveAsCancel.setOnClickListener(saveAsDialogClickListener);

            saveAsDialog = new Dialog(this, R.style.MyDialog);
            saveAsDialog.setCancelable(true);
            saveAsDialog.setCanceledOnTouchOutside(true);
            saveAsDialog.setContentView(saveAsDialogView);
        } else if (floderAdapter.getCurrentDirectory() != null) {
            floderAdapter.setCurrentDirectory(floderAdapter.getCurrentDirectory());
        }

        saveAsDialog.show();
        WindowManager.LayoutParams p = saveAsDialog.getWindow().getAttributes(); // 获取dialog的参数值
        // Four fifths of the width and three fifths of the height, set after show: a 1080 × 1920
        // screen gives 864 × 1152.
        p.width = DM.widthPixels / 5 * 4;
        p.height = DM.heightPixels / 5 * 3;
        saveAsDialog.getWindow().setAttributes(p); //设置生效
    }

    /**
     * Filter made in onCreate and passed to the folder adapter; saveAsSuffix defaults to empty, so
     * a name without an extension is saved without one.
     */
    private FileFilter mFilter;
    private FloderAdapter floderAdapter;
    private String saveAsFileName;
    private String saveAsSuffix = "";

    /**
     * Accepts names ending in .pdf or .ofd in all-lower or all-upper case, so "a.Pdf" is rejected,
     * plus directories that are not hidden; all other files are left out of the browser.
     */
    private FileFilter createFileFilter() {
        return new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF") || file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
                    return true;
                } else if (file.isDirectory())
                    return !file.isHidden();
                return false;
            }
        };
    }

    private OnItemClickListener floderItemClicked = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only directories are entered; taps on document files do nothing.
            File file = ((FloderAdapter) parent.getAdapter()).getItem(position);
            if (file.isDirectory()) {
                floderAdapter.setCurrentDirectory(file);
            }
        }
    };

    private View.OnClickListener saveAsDialogClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Closes the browser, then builds the target as directory + separator + name + suffix.
            // An existing file is refused; otherwise saveAsDocument is called and a return of 0
            // counts as success, while any other value is shown as an error code.
            if (id == R.id.ok) {
                if (saveAsDialog != null && saveAsDialog.isShowing()) {
                    saveAsDialog.dismiss();
                }
                String parentPath = floderAdapter.getCurrentDirectory().getAbsolutePath();
                Log.i(TAG, "====parentPath:" + parentPath);

                String completePath = parentPath + File.separator + saveAsFileName + saveAsSuffix;
                Log.i(TAG, "====completePath:" + completePath);
                File file = new File(completePath);
                if (!file.exists()) {
                    if (mPdfView != null) {
                        int result = mPdfView.saveAsDocument(completePath);
                        if (result == 0) {
                            ToastUtils.showToast(context, "文件已另存至" + parentPath);
                        } else {
                            ToastUtils.showToast(context, "文件另存失败！错误码：" + result);
                        }
                    }
                } else {
                    ToastUtils.showToast(context, "文件已存在！");
                }

            } else if (id == R.id.cancel) {
                if (saveAsDialog != null && saveAsDialog.isShowing()) {
                    saveAsDialog.dismiss();
                }
            } else if (id == R.id.last_level) {
                // Moves to the parent folder unless the current folder is the external storage
                // root, compared without case, so the browser cannot go above it.
                if (floderAdapter != null) {
                    String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = floderAdapter.getCurrentDirectory();
                    Log.i(TAG, "====lastLevel file path:" + file.getAbsolutePath());
                    File parentFile = file.getParentFile();
                    Log.i(TAG, "====lastLevel parentFile path:" + parentFile.getAbsolutePath());

                    if (file != null && !file.getAbsolutePath().equalsIgnoreCase(sdcardPath)) {
                        floderAdapter.setCurrentDirectory(parentFile);
                    }
                }
            }
        }
    };

    /**
     * Built once with the mode current at creation; a list position is used directly as the mode
     * value, so the adapter's rows must be in mode order.
     */
    private void showReadModeDialog() {
        if (readModeDialog == null) {
            View readModeDialogView = View.inflate(this, R.layout.doc_read_mode_dialog, null);
            ListView readModeListView = (ListView) readModeDialogView.findViewById(R.id.read_mode_list_view);

            int readMode = 0;
            if (mPdfView != null) {
                readMode = mPdfView.getReadMode();
            }

            readModeAdapter = new ReadModeAdapter(context, readMode);
            readModeListView.setAdapter(readModeAdapter);
            readModeListView.setOnItemClickListener(readModeItemClicked);

            readModeDialog = new Dialog(this, R.style.MyDialog);
            readModeDialog.setCancelable(true);
            readModeDialog.setCanceledOnTouchOutside(true);
            readModeDialog.setContentView(readModeDialogView);
        }

        readModeDialog.show();
        WindowManager.LayoutParams p = readModeDialog.getWindow().getAttributes(); // 获取dialog的参数值
        p.width = DM.widthPixels / 11 * 8;
        readModeDialog.getWindow().setAttributes(p); //设置生效
    }

    private PopupWindow readModePopwindow;

    /**
     * measure(0, 0) uses unspecified sizes, so the popup's height is the layout's natural height;
     * it is full width, shown at the bottom, and dims the window while open.
     */
    private void showReadModePopwindow() {
        if (readModePopwindow == null) {
            View readModePopView = LayoutInflater.from(context).inflate(R.layout.doc_read_mode_pop, null);

            ImageView clodeIv = (ImageView) readModePopView.findViewById(R.id.iv_close);
            TextView singleTv = (TextView) readModePopView.findViewById(R.id.tv_single);
            TextView seriesTv = (TextView) readModePopView.findViewById(R.id.tv_series);

            clodeIv.setOnClickListener(readModeClicked);
            singleTv.setOnClickListener(readModeClicked);
            seriesTv.setOnClickListener(readModeClicked);

            readModePopView.measure(0, 0);
            int height = readModePopView.getMeasuredHeight();

            readModePopwindow = new PopupWindow(readModePopView, ViewGroup.LayoutParams.MATCH_PARENT,
                    height, false);

            readModePopwindow.setFocusable(true);
            readModePopwindow.setBackgroundDrawable(new BitmapDrawable());
        }

        readModePopwindow.showAtLocation(topBar, Gravity.BOTTOM, 0, 0);
        readModePopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    private AdapterView.OnItemClickListener readModeItemClicked = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            readModeAdapter.setCurReadMode(position);
            if (readModeDialog != null && readModeDialog.isShowing()) {
                readModeDialog.dismiss();
            }
            if (mPdfView != null) {
                mPdfView.setReadMode(position);
                mPdfView.reloadView();
            }
        }
    };


    /**
     * Each choice closes the popup first, then sets the mode and reloads the view; the close icon
     * only closes it.
     */
    private View.OnClickListener readModeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_single) {
                readModePopwindow.dismiss();
                mPdfView.setReadMode(1);
                mPdfView.reloadView();

            } else if (id == R.id.tv_series) {
                readModePopwindow.dismiss();
                mPdfView.setReadMode(0);
                mPdfView.reloadView();

            } else if (id == R.id.iv_close) {
                readModePopwindow.dismiss();

            }
        }
    };

    /**
     * Built once. OK saves, then replaces the cloud copy and closes when that upload ends if the
     * file is linked, or closes at once if not; cancel closes without saving.
     */
    private void showIsSaveDialog() {
        if (isSaveDialog == null) {
            View isSaveDialogView = View.inflate(this, R.layout.doc_is_save_dialog, null);
            TextView isSaveOk = (TextView) isSaveDialogView.findViewById(R.id.ok);
            isSaveOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSaveDialog.dismiss();

                    mPdfView.saveDocument();

                    String cloudDocId = SharedPreferenceUtils.getValue(context, "cloudDocId", "");
                    if (!TextUtils.isEmpty(cloudDocId)) {
                        replaceCloudDoc2(true);
                    } else {
                        finish();
                    }
                }
            });
            TextView isSaveCancel = (TextView) isSaveDialogView.findViewById(R.id.cancel);
            isSaveCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSaveDialog.dismiss();
                    finish();
                }
            });
            isSaveDialog = new Dialog(this, R.style.MyDialog);
            isSaveDialog.setCancelable(true);
            isSaveDialog.setCanceledOnTouchOutside(true);
            isSaveDialog.setContentView(isSaveDialogView);
        }

        isSaveDialog.show();
        WindowManager.LayoutParams p = isSaveDialog.getWindow().getAttributes(); // 获取dialog的参数值
        p.width = DM.widthPixels / 11 * 9;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        isSaveDialog.getWindow().setAttributes(p); //设置生效
    }


    /**
     * 将asset文件写入到sd卡
     */
    private void copyAssetsFileToSDCard(String filename, String desPath) throws IOException {
        //文件已存在时返回
        File desFile = new File(desPath);
        final File parent = new File(desFile.getParent());
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (desFile.exists()) {
            return;
        }

        OutputStream myOutput = new FileOutputStream(desPath);
        InputStream myInput = getAssets().open(filename);
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }


    private Dialog readModeDialog;
    private OutlineAdapter outlineAdapter;
    private Dialog saveAsDialog;
    private Dialog saveAsFileNameDialog;
    private PopupWindow bookmarkPopWindow;
    private PopupWindow morePopupWindow;

    private LinearLayout docPropertyLayout;
    private LinearLayout docSaveLayout;
    private LinearLayout docSaveAsLayout;
    private LinearLayout docShareLayout;
    private LinearLayout docUploadLayout;
    private LinearLayout docConvertLayout;
    private ImageButton popBackBtn;

    private MyPagerAdapter myPagerAdapter;
    private OutlineAdapter custometagAdapter;
    private ReadModeAdapter readModeAdapter;

    private Dialog isSaveDialog;

    /**
     * The two tabs switch the pager between page 0 (outline) and page 1 (custom tags), marking the
     * chosen tab blue with a bottom border and greying the other.
     */
    private OnClickListener bookmarkPopClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bookmark_back) {
                if (bookmarkPopWindow != null && bookmarkPopWindow.isShowing()) {
                    bookmarkPopWindow.dismiss();
                }
            } else if (id == R.id.tv_outline) {
                // 大纲
                tabOutline.setTextColor(getResources().getColor(R.color.font_blue));
                tabOutline.setBackgroundResource(R.drawable.bg_border_bottom_blue);
                tabCustomtag.setTextColor(getResources().getColor(R.color.outline_font_gray));
                tabCustomtag.setBackgroundColor(Color.TRANSPARENT);
                viewPager.setCurrentItem(0);

            } else if (id == R.id.tv_customtag) {
                // 自定义标签
                tabCustomtag.setTextColor(getResources().getColor(R.color.font_blue));
                tabCustomtag.setBackgroundResource(R.drawable.bg_border_bottom_blue);
                tabOutline.setTextColor(getResources().getColor(R.color.outline_font_gray));
                tabOutline.setBackgroundColor(Color.TRANSPARENT);
                viewPager.setCurrentItem(1);
            }
        }
    };

    /**
     * Closes the more-menu first so that the dialog it opens is not covered, then branches on the
     * item id.
     */
    private OnClickListener popwindowClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (morePopupWindow != null && morePopupWindow.isShowing()) {
                morePopupWindow.dismiss();
            }

            int id = v.getId();
            if (id == R.id.doc_property_layout) {
                showDocPropertyDialog();
            } else if (id == R.id.doc_save_layout) {
                if (mPdfView != null) {
                    // Saves only when the viewer reports changes; a return of 0 counts as success
                    // and, when the file has a cloud id, the cloud copy is replaced in the
                    // background.
                    if (mPdfView.isDocumentModified()) {
                        int result = mPdfView.saveDocument();
                        if (result == 0) {
                            ToastUtils.showToast(context, getString(R.string.save_success));
                            //保存到云上传的文档
                            String cloudDocId = SharedPreferenceUtils.getValue(context, "cloudDocId", "");
                            Log.i(TAG, "====save item clicked cloudDocId:" + cloudDocId);
                            if (!TextUtils.isEmpty(cloudDocId)) {
                                replaceCloudDoc2(false);
                            }
                        } else {
                            ToastUtils.showToast(context, getString(R.string.save_failed));
                        }
                    } else {
                        ToastUtils.showToast(context, getString(R.string.doc_no_modify));
                    }
                }

            } else if (id == R.id.doc_save_as_layout) {
                showSaveAsFileNameDialog();
            } else if (id == R.id.doc_share_layout) {
                if (mPdfView != null) {
                    // A PDF is shared as "application/pdf" and any other type as
                    // "application/x-compressed".
                    String mimeType = mPdfView.getDocType() == 0 ? "application/pdf" : "application/x-compressed";
                    ShareUtils.shareFile(context, filePath, mimeType);
                }
            } else if (id == R.id.doc_upload_layout) {
                uploadFileToCloud2();

            } else if (id == R.id.doc_convert_layout) {
                convertDoc();

            }
        }
    };

    private OnClickListener freetextDialogClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // OK closes the popup and, if text was typed, builds a note with the user name, the
            // time, and the font size and colour from the settings window, placed at the stored
            // touch point; empty text adds nothing.
            if (id == R.id.ok) {
                freeTextDialog.dismiss();
                String content = freetextContent.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    Annotation free = new Annotation();
                    free.setAuthorName(userName);
                    free.setAnnoContent(content);
                    free.setCurDateTime(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString());
                    free.setAnnotFontColor(freetextColor);
                    free.setAnnotFontSize(freetextSize);
                    mPdfView.doSaveFreeTextAnnot(free, freetextX, freetextY);
                }
            } else if (id == R.id.cancel) {
                freeTextDialog.dismiss();
            } else if (id == R.id.free_text_config) {
                // The settings window is made once; its close callback stores size and colour for
                // later notes, which start at 12 and black.
                if (freeTextConfig == null) {
                    freeTextConfig = new FreeTextConfig(context);
                    freeTextConfig.setOnSettingWindowClose(new FreeTextConfig.OnSettingWindowClose() {
                        @Override
                        public void onClosed(int fontSize, int fontColor) {
                            Log.i(TAG, "====fontsize:" + fontSize + ", fontColor:" + fontColor);
                            freetextSize = fontSize;
                            freetextColor = fontColor;
                        }
                    });
                }
                freeTextConfig.showSettingWindow();
            }
        }
    };

    private View.OnClickListener handwriteClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.save) {
                // Saves only when the view reports strokes to save; the viewer then calls the
                // saved listener, which closes the pen bar and saves the file.
                if (full_handWriteView.canSave()) {
                    mPdfView.doSaveHandwriteInfo(true, false, full_handWriteView);
                }

            } else if (id == R.id.undo) {
                full_handWriteView.doUndoHandwriteInfo();

            } else if (id == R.id.redo) {
                full_handWriteView.doRedoHandwriteInfo();
            } else if (id == R.id.setting) {
                showPenSettingPop();
            } else if (id == R.id.clear) {
                full_handWriteView.doClearHandwriteInfo();

            }
        }
    };

    /**
     * Return code of openDocument, where 0 means the document opened.
     */
    private int documentResult;

    private FreeTextConfig freeTextConfig;
    private PopupWindow freeTextDialog;
    private EditText freetextContent;
    private float freetextX;
    private float freetextY;
    private int freetextSize = 12;
    private int freetextColor = Color.BLACK;

    @Override
    public void onBackPressed() {
        // Back closes the handwriting bar first, dropping unsaved strokes, then the search bar;
        // only after that does it ask to save a modified document or close normally.
        if (handwriteLayout.getVisibility() == View.VISIBLE) {
            handwriteLayout.setVisibility(View.GONE);
            mPdfView.doCloseHandwriteInfo(full_handWriteView, full_handWriteView);
            hideOrShowToolBar(topBar);
            hideOrShowToolBar(bottomBar);
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            searchCancel();
        } else {
            if (mPdfView != null && mPdfView.isDocumentModified()) showIsSaveDialog();
            else super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "====onDestory called!");
        // Closes the document and drops the viewer, so any later callback that checks mPdfView
        // sees null.
        if (mPdfView != null) {
            mPdfView.closeDocument();
            mPdfView = null;
        }
    }
}
