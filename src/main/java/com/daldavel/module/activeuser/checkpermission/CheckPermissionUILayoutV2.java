/*
 * Builds a full-screen page that explains each dangerous permission group the app requests, with a
 * localized title and description per group, then a shared closing note and an OK button. The
 * constructors resolve a language code and force the application resources into that locale. The
 * listener constructor then gathers group names through checkPermissionGroup and either inflates
 * the layout into the activity and fills it in resetUI, or stores the "shown" marker and calls
 * finish at once. Pressing OK stores the same marker and notifies the listener.
 * permissionDataWithJson reuses the same group gathering and string lookups to return the content
 * as JSON instead of views.
 */
package com.daldavel.module.activeuser.checkpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout is itself the inflation root, so the inflated children live inside this LinearLayout,
 * and this view is what becomes the activity's content.
 */
public class CheckPermissionUILayoutV2 extends LinearLayout {

    private static final Logger logger = LoggerGroup.createLogger("ActiveUser");

    /**
     * Holds the application context taken from the activity. All string and resource-identifier
     * lookups go through it, so setLanguage must update its resources before strings are read.
     */
    private Context context = null;
    /**
     * The host activity. Its content view is replaced with this layout, and it supplies the window
     * metrics and package manager used here.
     */
    private Activity activity = null;

    //ui views
    private LinearLayout rootView;
    private LinearLayout permissionLayoutTop;
    private TextView permissionLayoutTopTitle;
    private LinearLayout permissionLayoutContentView;
    private TextView permissionLayoutButtonOK;

    /**
     * Refreshed from the default display on every resetUI, so values from before a rotation are
     * replaced before any sizes are computed.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set in resetUI from the current orientation. It decides whether rows are centered (portrait)
     * or aligned to one side (landscape).
     */
    private boolean isLandscape = false;

    /**
     * Black with alpha 117 of 255, about 46% opacity. It is painted behind the OK button while a
     * finger is down on it.
     */
    private final int CLICK_DIM_COLOR = Color.argb(117, 0, 0, 0);
    private final int OK_BUTTON_COLOR = Color.rgb(0, 133, 223);

    /**
     * Row containers built by resetUI, including the closing common row. Only the listener
     * constructor creates this list, and resetUI clears the old rows through it before building
     * new ones.
     */
    private ArrayList<LinearLayout> textViewArr = null;

    /**
     * Distinct permission-group names to show. checkPermissionGroup replaces it with a new list on
     * each call. Its order comes from a HashSet, not from the manifest.
     */
    private ArrayList<String> permissionList = null;

    private OnFinishedListener finishedListener = null;

    /**
     * Language code such as "en", "ar", "zh-hant" or "zh-hans". It picks the resource locale in
     * setLanguage, and "ar" also flips landscape alignment to the end side.
     */
    private String language = null;

    /**
     * Property key under which setPermissionCheck stores one of the two values below.
     */
    public static final String PERMISSION_CHECK = "permission_check";

    public static final String PERMISSION_CHECK_SHOWN = "permission_check_shown";

    public static final String PERMISSION_CHECK_NOT_SHOWN = "permission_check_not_shown";

    /**
     * Callback run by finish(), either after OK is pressed or at once when there is nothing to
     * show.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Delegates with a null listener, so finish() has no effect beyond logging. The page is still
     * inflated and shown when groups exist.
     */
    public CheckPermissionUILayoutV2(Activity activity) {
        this(activity, null);
        ActiveUserProperties.loadProperties(activity.getApplicationContext());
    }

    /**
     * Loads the stored properties before anything else so that setPermissionCheck, which may run
     * within this constructor, writes into an already-loaded property set.
     */
    public CheckPermissionUILayoutV2(Activity activity, OnFinishedListener onFinishedListener) {
        super(activity);
        ActiveUserProperties.loadProperties(activity.getApplicationContext());

        this.activity = activity;
        this.context = this.activity.getApplicationContext();

        this.finishedListener = onFinishedListener;

        // Language falls back in order: game language, then the module's language, then "en". So
        // an empty game language with module language "ko" gives "ko".
        language = ModuleManager.getDatas(activity).getGameLanguage();
        if (TextUtils.isEmpty(language)) {
            language = ModuleManager.getDatas(activity).getLanguage();
        }
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }

        // Must run before the size check because it is what creates and fills permissionList.
        checkPermissionGroup(activity);
        if (permissionList.size() > 0) {
            logger.d("need show permission page");
            // Inflating with this view as root attaches the layout's children to this view and
            // returns this view. rootView is therefore this layout, and setContentView makes it
            // the whole activity screen.
            rootView = (LinearLayout)inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()), this);
            activity.setContentView(rootView);
            // Created before resetUI because resetUI adds every built row to this list.
            textViewArr = new ArrayList<LinearLayout>();
            resetUI();
        } else {
            logger.d("need not show permission page (permissionList size is 0)");

            // With no group to explain, stores the same marker that pressing OK stores, then
            // reports completion without any view being shown.
            setPermissionCheck(PERMISSION_CHECK_SHOWN);

            finish();
        }
    }

    /**
     * Sets up only the activity, application context and language. It gathers no permissions and
     * builds no views, which fits callers that want only permissionDataWithJson.
     */
    public CheckPermissionUILayoutV2(Activity activity, boolean contextWrapType) {
        super(activity);
        ActiveUserProperties.loadProperties(activity.getApplicationContext());

        this.activity = activity;
        this.context = this.activity.getApplicationContext();

        language = ModuleManager.getDatas(activity).getGameLanguage();
        if (TextUtils.isEmpty(language)) {
            language = ModuleManager.getDatas(activity).getLanguage();
        }
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
    }
    /**
     * Only notifies the listener. It does not remove this view or change the activity's content,
     * so the caller decides what replaces the page.
     */
    public void finish() {
        logger.d("checkPermissionUILayoutV2 finish called");

        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }
    /**
     * On rotation or another configuration change, clears the current children, inflates the
     * layout again into this view and rebuilds every row. Sizes and alignment are then recomputed
     * for the new orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        logger.d("checkPermissionUILayoutV2 onConfigurationChanged");

        rootView.removeAllViews();
        rootView = (LinearLayout)inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()), this);
        activity.setContentView(rootView);

        resetUI();
    }

    private void resetUI() {
        // The locale is applied first, before any view lookup or getString call below, so every
        // label built in this pass comes out in the chosen language.
        logger.d("resetUI");

        //set language
        setLanguage(language);

        // Views are found by looking up resource identifiers by name at runtime, so the layout and
        // ids only need to exist under these names in the host package.
        permissionLayoutTop = (LinearLayout)findViewById(context.getResources().getIdentifier("permissionLayoutTop", "id", context.getPackageName()));
        permissionLayoutTopTitle = (TextView)findViewById(context.getResources().getIdentifier("permissionLayoutTopTitle", "id", context.getPackageName()));
        permissionLayoutContentView = (LinearLayout)findViewById(context.getResources().getIdentifier("permissionLayoutContentView", "id", context.getPackageName()));
        permissionLayoutButtonOK = (TextView)findViewById(context.getResources().getIdentifier("permissionLayoutButtonOK", "id", context.getPackageName()));

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The base size is the width in portrait and the height otherwise. A 1440x2960 portrait
        // screen and a 2960x1440 landscape screen both give 1440, so the ratio against 1440 is 1.0
        // in each case.
        final int baseScreenSize = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight;
        final float ratio = baseScreenSize/1440.f;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        logger.d("[CheckPermissionUILayoutV2] screenWidth : " + screenWidth + " screenHeight : " + screenHeight);
        logger.d("[CheckPermissionUILayoutV2] ratio : " + ratio);
        logger.d("[CheckPermissionUILayoutV2] isLandscape : " + isLandscape);

        //ON LAYOUT
        int commonGravity = Gravity.CENTER;
        // Portrait centers every label. Landscape aligns to the start side, or to the end side
        // when the language is "ar".
        if (isLandscape) {
            if (language.equals("ar")) {
                commonGravity = Gravity.END | Gravity.CENTER_VERTICAL;
            } else {
                commonGravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
        } else {
            commonGravity = Gravity.CENTER;
        }
        permissionLayoutTop.setGravity(commonGravity);

        // A US-locale formatter fixed at exactly one fraction digit, so 2.25 and 2.0 would format
        // as "2.2" and "2.0" with HALF_DOWN rounding.
        NumberFormat numberFormatter = NumberFormat.getInstance(Locale.US);
        numberFormatter.setMaximumFractionDigits(1);
        numberFormatter.setMinimumFractionDigits(1);
        // setRoundingMode is called only on API levels above FROYO. Below that, the formatter
        // keeps its default rounding.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO){
            numberFormatter.setRoundingMode(RoundingMode.HALF_DOWN);
        }

        // Upper-casing with Locale.US keeps the casing rules fixed whatever the device locale is,
        // for example avoiding the Turkish dotted and dotless i mapping.
        permissionLayoutTopTitle.setText(context.getString(context.getResources().getIdentifier("hive_permission_ui_title","string", context.getPackageName())).toUpperCase(Locale.US));
        permissionLayoutTopTitle.setGravity(commonGravity);

        permissionLayoutButtonOK.setText(context.getString(context.getResources().getIdentifier("hive_permission_ui_ok","string", context.getPackageName())).toUpperCase(Locale.US));
        // OK records the "shown" marker in persistent properties before notifying the listener, so
        // the stored value is already written when onFinished runs.
        permissionLayoutButtonOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setPermissionCheck(PERMISSION_CHECK_SHOWN);

                finish();
            }
        });

        permissionLayoutButtonOK.setTextColor(OK_BUTTON_COLOR);
        // Gives press feedback by dimming the button background while the finger stays within the
        // button, and clearing it on release, cancel or moving outside.
        permissionLayoutButtonOK.setOnTouchListener(new OnTouchListener() {

            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Captures the button's bounds in parent coordinates at the moment of
                        // touch-down. The MOVE branch below compares against these bounds.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        permissionLayoutButtonOK.setBackgroundColor(CLICK_DIM_COLOR);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Event coordinates are relative to the view, so adding left and top
                        // converts them to parent coordinates. For example, with left 100, top 50
                        // and a touch at (30, 10), the point (130, 60) is tested against the rect.
                        boolean isWithinLayout = rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                        if(!isWithinLayout){
                            permissionLayoutButtonOK.setBackgroundColor(0x00000000);
                        }
                        else {
                            permissionLayoutButtonOK.setBackgroundColor(CLICK_DIM_COLOR);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        permissionLayoutButtonOK.setBackgroundColor(0x00000000);
                        break;
                    }
                }

                return false;  // listener가 보기보다 먼저 작동하여 눌림을 함께 처리한다.
            }
        });

        // On a rebuild, clears each old row's children and then the container, so rows are not
        // duplicated after a configuration change.
        if(textViewArr != null){
            for(LinearLayout textLayout : textViewArr){
                textLayout.removeAllViews();
            }
            textViewArr.clear();
            permissionLayoutContentView.removeAllViews();
        }

        // cnt counts every gathered group, including any skipped below for empty text. The
        // last-row test at i < cnt - 1 therefore refers to list position, not to the number of
        // rows actually added.
        final int cnt = permissionList.size();
        for(int i = 0; i < cnt; i++){

            float textRatio = 0.f;

            // getContentsStr returns an empty string for a group with no mapped strings, so such
            // groups produce no row.
            if(TextUtils.isEmpty(getContentsStr(permissionList.get(i), 0)) || TextUtils.isEmpty(getContentsStr(permissionList.get(i), 1)))
                continue;

            LinearLayout llTextLayout = new LinearLayout(activity);
            llTextLayout.setOrientation(LinearLayout.VERTICAL);
            llTextLayout.setGravity(commonGravity);

            // The ratio is read as a raw float resource (resolving references). Text size in
            // pixels is the base screen size times that ratio, so a base of 1440 and a ratio of
            // 0.04 would give 57.6 px.
            TypedValue titleRatio = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_text_ratio", "dimen", context.getPackageName()), titleRatio, true);
            textRatio = titleRatio.getFloat();

            TextView permissionTitle = new TextView(activity);
            permissionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * textRatio);
            permissionTitle.setTextColor(Color.parseColor("#222222"));
            permissionTitle.setTypeface(null, Typeface.BOLD);
            LayoutParams paramsTitle = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            permissionTitle.setLayoutParams(paramsTitle);

            int marginRatioId = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_margin_ratio", "dimen", context.getPackageName());
            TypedValue marginRatio = new TypedValue();
            getResources().getValue(marginRatioId, marginRatio, true);
            // Spacer height between a row's title and content is the base size times the margin
            // ratio, truncated to an int. For example, 1440 × 0.015 = 21.6 becomes 21 px.
            int titleMarginHeight = (int)((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * marginRatio.getFloat());

            LinearLayout blankView = new LinearLayout(activity);
            LayoutParams paramsBlank = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginHeight);
            blankView.setLayoutParams(paramsBlank);

            TypedValue contentRatio = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_text_ratio", "dimen", context.getPackageName()), contentRatio, true);
            textRatio = contentRatio.getFloat();

            TextView permissionContent = new TextView(activity);
            permissionContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * textRatio);
            permissionContent.setTextColor(Color.parseColor("#444444"));
            permissionContent.setTypeface(null, Typeface.ITALIC);
            LayoutParams paramsContent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            permissionContent.setLayoutParams(paramsContent);

            permissionTitle.setText(getContentsStr(permissionList.get(i), 0));
            permissionContent.setText(getContentsStr(permissionList.get(i), 1));

            permissionTitle.setGravity(commonGravity);
            permissionContent.setGravity(commonGravity);

            permissionTitle.setIncludeFontPadding(false);
            permissionContent.setIncludeFontPadding(false);

            llTextLayout.addView(permissionTitle);
            llTextLayout.addView(blankView);
            llTextLayout.addView(permissionContent);

            // Trailing spacer for the row. Rows before the final list position get the larger
            // content margin to separate them; the final one gets only the title-margin height.
            LinearLayout lastView = new LinearLayout(activity);
            if (i < cnt - 1) {
                int contentMarginRatioId = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_margin_ratio", "dimen", context.getPackageName());
                TypedValue contentMarginRatio = new TypedValue();
                getResources().getValue(contentMarginRatioId, contentMarginRatio, true);
                LayoutParams paramslastView = new LayoutParams(LayoutParams.MATCH_PARENT, (int)((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight) * contentMarginRatio.getFloat()));
                lastView.setLayoutParams(paramslastView);
            } else {
                LayoutParams paramslastView = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginHeight);
                lastView.setLayoutParams(paramslastView);
            }
            llTextLayout.addView(lastView);
            textViewArr.add(llTextLayout);
            permissionLayoutContentView.addView(llTextLayout);
        }

        //최하단 케이스.
        if (cnt > 0) {

            // The closing common row uses the same sizes, colors and styles as the per-group rows.
            // It is only added when at least one group was gathered.
            float textRatio2 = 0.f;
            TypedValue titleRatio = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_text_ratio", "dimen", context.getPackageName()), titleRatio, true);
            textRatio2 = titleRatio.getFloat();

            LinearLayout llTextLayout = new LinearLayout(activity);
            llTextLayout.setOrientation(LinearLayout.VERTICAL);
            llTextLayout.setGravity(commonGravity);
            TextView permissionTitle = new TextView(activity);
            permissionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * textRatio2);
            permissionTitle.setTextColor(Color.parseColor("#222222"));
            permissionTitle.setTypeface(null, Typeface.BOLD);
            LayoutParams paramsTitle = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            permissionTitle.setLayoutParams(paramsTitle);

            int marginRatioId = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_margin_ratio", "dimen", context.getPackageName());
            TypedValue marginRatio = new TypedValue();
            getResources().getValue(marginRatioId, marginRatio, true);
            int titleMarginHeight = (int)((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * marginRatio.getFloat());

            LinearLayout blankView = new LinearLayout(activity);
            LayoutParams paramsBlank = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginHeight);
            blankView.setLayoutParams(paramsBlank);

            float contentRatio2 = 0.f;
            TypedValue contentRatio = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_text_ratio", "dimen", context.getPackageName()), contentRatio, true);
            contentRatio2 = contentRatio.getFloat();

            TextView permissionContent = new TextView(activity);
            permissionContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight)  * contentRatio2);
            permissionContent.setTextColor(Color.parseColor("#444444"));
            permissionContent.setTypeface(null, Typeface.ITALIC);
            LayoutParams paramsContent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            permissionContent.setLayoutParams(paramsContent);

            // A single space keeps the title line at its normal height, so the common note lines
            // up with the content text of the rows above.
            permissionTitle.setText(" ");
            permissionContent.setText(getCommonContentsStr());

            permissionTitle.setGravity(commonGravity);
            permissionContent.setGravity(commonGravity);

            permissionTitle.setIncludeFontPadding(false);
            permissionContent.setIncludeFontPadding(false);

            llTextLayout.addView(permissionTitle);
            llTextLayout.addView(blankView);
            llTextLayout.addView(permissionContent);

            // Ends the common row with a title-margin spacer, matching how the last permission row
            // ends.
            LinearLayout lastView = new LinearLayout(activity);
            LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginHeight);
            lastView.setLayoutParams(pp);
            llTextLayout.addView(lastView);

            textViewArr.add(llTextLayout);
            permissionLayoutContentView.addView(llTextLayout);
        }

        // Registers a one-time global layout callback on the OK button. It unregisters itself on
        // the first layout pass, using the API 16 method name where available and the older name
        // before that.
        permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                permissionLayoutButtonOK.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                permissionLayoutButtonOK.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            }
          });
    }

    /**
     * Copies the current application configuration, replaces its locale, and pushes it into the
     * application resources. Every later getString through this context therefore resolves for the
     * chosen language. "zh-hant" and "zh-hans" map to the Traditional and Simplified Chinese
     * locales; any other code becomes new Locale(code), so "ko" gives Korean.
     */
    public void setLanguage(String lang) {
        Resources res = context.getResources();

        DisplayMetrics dm = res.getDisplayMetrics(); // application
        android.content.res.Configuration conf = new android.content.res.Configuration(res.getConfiguration());

        switch (lang) {
            case "zh-hant":
                conf.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh-hans":
                conf.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                conf.locale = new Locale(lang);
                break;
        }

        logger.d("[CheckPermissionUILayoutV2] setLanguage lang : " + lang + " locale : " + conf.locale);

        context.getResources().updateConfiguration(conf, dm);
    }

    /**
     * Rebuilds permissionList from the app's manifest-requested permissions, after filtering them
     * through CheckPermission. Each remaining permission is turned into one group name. A failure
     * on one permission is logged and that permission is skipped. A failure on the whole lookup
     * leaves whatever was gathered so far.
     */
    private void checkPermissionGroup(Context context) {
        permissionList = new ArrayList<String>();

        try {
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;

            // Only names returned here are considered further. A null result leaves the list
            // empty, so the page is not shown.
            String[] reqPermissions = CheckPermission.getInstance().shouldShowRequestPermissions(activity, permissions);
            if (reqPermissions != null) {
                for (String permission : reqPermissions) {
                    try {
                        PermissionInfo p = activity.getPackageManager().getPermissionInfo(permission, 0);
                        PermissionGroupInfo gi = null;
                        // If the permission has no group or the group cannot be resolved, the
                        // exception is caught below and this permission is skipped. That happens
                        // even on API levels that go on to use the name table instead.
                        gi = activity.getPackageManager().getPermissionGroupInfo(p.group, 0);
                        logger.d("[CheckPermissionUILayoutV2] permission name : " + p.name);
                        logger.d("[CheckPermissionUILayoutV2] permission level : " + p.protectionLevel);

                        // On API 29 and above, the group the platform reports is not used. The
                        // group comes from getOldPermissionGroup's name table, and names missing
                        // from it are dropped.
                        if (Build.VERSION.SDK_INT > 28) {
                            if (getOldPermissionGroup(p.name) != null) {
                                logger.d("[CheckPermissionUILayoutV2] re-defined group name : " + getOldPermissionGroup(p.name));
                                permissionList.add(getOldPermissionGroup(p.name));
                            }
                        } else {
                            if (gi != null) {
                                String groupName = gi.name;
                                logger.d("[CheckPermissionUILayoutV2] permission group name : " + gi.name);
                                // Below API 29, only these nine platform groups are kept; any
                                // other group is ignored. They are the same nine groups
                                // getContentsStr has strings for.
                                if (groupName.equals("android.permission-group.PHONE")
                                        || groupName.equals("android.permission-group.STORAGE")
                                        || groupName.equals("android.permission-group.CONTACTS")
                                        || groupName.equals("android.permission-group.MICROPHONE")
                                        || groupName.equals("android.permission-group.LOCATION")
                                        || groupName.equals("android.permission-group.CAMERA")
                                        || groupName.equals("android.permission-group.CALENDAR")
                                        || groupName.equals("android.permission-group.SMS")
                                        || groupName.equals("android.permission-group.SENSORS")) {
                                    permissionList.add(groupName);
                                }
                            } else {
                                logger.d("[CheckPermissionUILayoutV2] info null.");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        logger.d("[CheckPermissionUILayoutV2] exception " + e.toString());
                    } catch (Exception e) {
                        logger.d("[CheckPermissionUILayoutV2] exception " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            logger.d("[CheckPermissionUILayoutV2] exception2 " + e.toString());
            e.printStackTrace();
        }

        // Removes duplicates through a HashSet. For example, READ_CONTACTS and WRITE_CONTACTS both
        // yield the CONTACTS group, which appears once. The resulting order is the set's iteration
        // order.
        Set<String> setPermission = new HashSet<String>(permissionList);
        permissionList.clear();
        permissionList.addAll(setPermission);
        logger.d("[CheckPermissionUILayoutV2] permissionList : " + permissionList.toString());
    }

    /**
     * Returns the localized title for num 0 or the description for num 1; any other num throws
     * IndexOutOfBoundsException. A group outside the nine handled cases yields empty strings for
     * both. Both strings are looked up on every call, even though only one is returned.
     */
    private String getContentsStr(String groupName, int num) {
        ArrayList<String> arrList = new ArrayList<String>();
        String title = "";
        String description = "";

        switch(groupName) {
            case "android.permission-group.PHONE":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_phone_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_phone_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.STORAGE":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_storage_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_storage_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.CONTACTS":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_contacts_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_contacts_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.MICROPHONE":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_microphone_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_microphone_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.LOCATION":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_location_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_location_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.CAMERA":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_camera_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_camera_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.CALENDAR":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_calendar_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_calendar_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.SMS":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_sms_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_sms_desc","string", context.getPackageName()));
                break;
            }
            case "android.permission-group.SENSORS":
            {
                title = context.getString(context.getResources().getIdentifier("hive_permission_sensors_title","string", context.getPackageName()));
                description = context.getString(context.getResources().getIdentifier("hive_permission_sensors_desc","string", context.getPackageName()));
                break;
            }
            default:
            {
                break;
            }
        }

        arrList.add(title);
        arrList.add(description);

        return arrList.get(num);
    }

    /**
     * Closing note shown after all permission rows and also used as the common entry in the JSON
     * output.
     */
    public String getCommonContentsStr(){
        return context.getString(context.getResources().getIdentifier("hive_permission_common_desc","string", context.getPackageName()));
    }

    /**
     * Clears this layout's children. It does not notify the listener or touch the stored marker.
     */
    public void release() {
        if (rootView != null) {
            rootView.removeAllViews();
        }
    }
    
    /**
     * Returns null when no group is gathered or when any lookup or JSON step throws. Otherwise it
     * returns an object with "contents" (the upper-cased page title), "permissions" (one object
     * per group with title, contents, native group name and numeric category) and "commons" (one
     * entry for the shared note). Unlike resetUI, groups with empty strings are still included
     * here.
     */
    public JSONObject permissionDataWithJson() {
        logger.d("permissionDataWithJson");

        // Resolves and applies the language again, so this works with the constructor that builds
        // no views and reflects any language change since construction.
        language = ModuleManager.getDatas(activity).getGameLanguage();
        if (TextUtils.isEmpty(language)) {
            language = ModuleManager.getDatas(activity).getLanguage();
        }
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
        setLanguage(language);

        JSONObject resultData = new JSONObject();
        JSONArray permissionsDataArr = new JSONArray();

        checkPermissionGroup(activity);
        if (permissionList.size() > 0) {
            try{
                final String resultStr = activity.getApplication().getString(activity.getApplicationContext().getResources().getIdentifier("hive_permission_ui_title","string", context.getPackageName())).toUpperCase(Locale.US);
                resultData.put("contents", resultStr);
                for (String permission : permissionList) {

                    JSONObject obj = new JSONObject();
                    obj.put("title", getContentsStr(permission, 0));
                    obj.put("contents", getContentsStr(permission, 1));
                    obj.put("nativePermissionName", permission);
                    obj.put("permissionCategory", getPermissionViewCategory(permission));
                    permissionsDataArr.put(obj);
                }

                resultData.put("permissions", permissionsDataArr);

                JSONArray permissionsCommonArr = new JSONArray();
                JSONObject commonData = new JSONObject();
                // The common entry's title and text are upper-cased with Locale.US, while the
                // per-group entries above keep their original case.
                commonData.put("title", activity.getApplication().getString(activity.getApplicationContext().getResources().getIdentifier("hive_permission_common_title","string", context.getPackageName())).toUpperCase(Locale.US));
                commonData.put("contents", activity.getApplication().getString(activity.getApplicationContext().getResources().getIdentifier("hive_permission_common_desc","string", context.getPackageName())).toUpperCase(Locale.US));
                // The common entry uses a synthetic group name that is not a platform group.
                // getPermissionViewCategory maps it to Other, so its category is 99999.
                commonData.put("nativePermissionName", "android.permission-group.COMMON");
                commonData.put("permissionCategory", getPermissionViewCategory("android.permission-group.COMMON"));
                permissionsCommonArr.put(commonData);
                resultData.put("commons", permissionsCommonArr);
                logger.d("permissionDataWithJson resultData : " + resultData.toString());
            } catch(Exception e) {
                logger.d("permissionDataWithJson exception");
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return resultData;
    }

    /**
     * Numeric ids that are written as "permissionCategory" in the JSON output. Other uses 99999.
     */
    public enum PermissionCategory {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Other(99999);

        public final int id;
        PermissionCategory(int id){
            this.id = id;
        }

        public int getValue(){
            return id;
        }
    };

    /**
     * Maps six group names to their category ids. CALENDAR, SMS, SENSORS, the synthetic COMMON
     * name, any other string and null all return Other (99999).
     */
    private int getPermissionViewCategory(String permissionName){
        logger.d("getPermissionViewCategory");

        if (permissionName == null) {
            return PermissionCategory.Other.getValue();
        }

        int category = 0;
        if(permissionName.equals("android.permission-group.PHONE")){
            category = PermissionCategory.Phone.getValue();
        } else if(permissionName.equals("android.permission-group.STORAGE")){
            category = PermissionCategory.Storage.getValue();
        } else if(permissionName.equals("android.permission-group.CONTACTS")){
            category = PermissionCategory.Contacts.getValue();
        } else if(permissionName.equals("android.permission-group.MICROPHONE")){
            category = PermissionCategory.Microphone.getValue();
        } else if(permissionName.equals("android.permission-group.LOCATION")){
            category = PermissionCategory.Location.getValue();
        } else if(permissionName.equals("android.permission-group.CAMERA")){
            category = PermissionCategory.Camera.getValue();
        } else {
            category = PermissionCategory.Other.getValue();
        }
        return category;
    }

    /**
     * Writes the value under PERMISSION_CHECK and persists the whole property set right away
     * through the application context.
     */
    public void setPermissionCheck(String value) {
        logger.d("setPermissionCheck : " + value);

        ActiveUserProperties.setProperty(PERMISSION_CHECK, value);
        ActiveUserProperties.storeProperties(context);
    }

    /**
     * Maps a single permission name to a group name from a fixed table, including several names
     * given as literal strings. Returns null for anything not listed, which makes
     * checkPermissionGroup drop that permission on API 29 and above.
     */
    private String getOldPermissionGroup(String permission) {
        switch (permission) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
            {
                return "android.permission-group.CALENDAR";
            }
            case Manifest.permission.CAMERA:
            {
                return "android.permission-group.CAMERA";
            }
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
            {
                return "android.permission-group.CONTACTS";
            }
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            {
                return "android.permission-group.LOCATION";
            }
            case Manifest.permission.RECORD_AUDIO:
            {
                return "android.permission-group.MICROPHONE";
            }
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.ACCEPT_HANDOVER:
            case Manifest.permission.USE_SIP:
            case "android.permission.ACCESS_UCE_OPTIONS_SERVICE":
            case Manifest.permission.ANSWER_PHONE_CALLS:
            case Manifest.permission.READ_PHONE_NUMBERS:
            case "android.permission.ACCESS_UCE_PRESENCE_SERVICE":
            {
                return "android.permission-group.PHONE";
            }
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.SEND_SMS:
            case "android.permission.READ_CELL_BROADCASTS":
            {
                return "android.permission-group.SMS";
            }
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            {
                return "android.permission-group.STORAGE";
            }
            case Manifest.permission.BODY_SENSORS:
            case Manifest.permission.USE_FINGERPRINT:
            case Manifest.permission.USE_BIOMETRIC:
            {
                return "android.permission-group.SENSORS";
            }
            default:
            {
                return null;
            }
        }
    }
}
