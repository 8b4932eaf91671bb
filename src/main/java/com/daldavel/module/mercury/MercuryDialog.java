/*
 * Hosts promotion views in one FrameLayout, showing one at a time and queuing the rest. show()
 * reads a JSON payload and builds a MercuryView subclass for each webview entry, skipping entries
 * already closed for today. It adds the first view to the layout, queues the others, and shows the
 * dialog only if something was added. The listener built in initialize() drives later changes:
 * closing a view polls the next queued one into the layout, and an empty layout triggers
 * needDialogClosed. The dialog also hides the system bars again whenever it regains focus.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.daldavel.module.analytics.C2SAnalyticsManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.galvivo.v1.impl.AnalyticsImpl;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MercuryDialog extends Dialog {
	public interface MercuryWebviewHistoryListener {
		void checkHistoryAndUpdateButtons();
	}
	
    public interface MercuryDialogListener {
        void needDialogClosed();
        void onDialogShow();
        void onPlaybackStart();
        void onPlaybackFinish();
    }
	
	/**
	 * This field is static, so every instance replaces it in its constructor, and all instances
	 * log through whichever logger was created last.
	 */
	public static Logger logger = null;
	private Mercury mercury = null; 
	private ProgressDialog spinner = null;
	private MercuryBridge mercuryBridge = null;
	private MercuryWebviewHistoryListener mWebviewHistoryListener = null;
	private MercuryView.MercuryViewRequirementListener mercuryViewRequirementListener;
	/**
	 * Sentinel meaning no saved system UI flags; destroy() restores flags only when this holds
	 * something other than -99999.
	 */
	private int originViewAttribution = -99999;
	private Context parentContext = null;
	public FrameLayout mMainLayout;
	public int countWebView = 0;
	/**
	 * Holds views built by show() while another view already occupies the layout; the listener
	 * takes them out in FIFO order.
	 */
	public LinkedList<MercuryView> queueMercuryView = new LinkedList<MercuryView>();
	public static Activity activity;
	private long timeout = 0;
	public static final int HIVE_NET_ERR_TIMEOUT 	 = 199999;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after events such as a system bar swipe, which can clear the hide flags,
		// so the flags are reapplied each time.
		if(hasFocus) {
			hideSystemUI();
		}
	}

    private void hideSystemUI() {
        // Below API 14 none of these flags exist, so the window is left alone. Each higher level
        // adds flags on top, so API 19 and above gets all five.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            return;
        }

        int flags = 0;
        View decorview = getWindow().getDecorView();

        if(android.os.Build.VERSION.SDK_INT >= 14) {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if(android.os.Build.VERSION.SDK_INT >= 19) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        
		decorview.setSystemUiVisibility(flags);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on the first show(), after the constructor's setSystemUiVisibility(), so the
        // dialog's own hide flags replace the ones copied from the activity.
        hideSystemUI();
    }
	
	public MercuryDialog(Mercury owner, Context context, int theme) {
		super(context, theme);
		parentContext = context;
		mercury = owner;
		// Read once here and passed to every show(timeout) call below, except in
		// shouldViewLoadNext, which passes 0.
		timeout = MercuryConfiguration.getHttpReadTimeout();
		
		logger = LoggerGroup.createLogger("Mercury", activity);
		// Not cancelable, so back presses reach onBackPressed without the base class cancelling
		// the dialog.
		setCancelable(false);
        // The layout and its container are both looked up by the name "promotion_dialog" at
        // runtime, so both resources must exist in the host package; getIdentifier returns 0 when
        // one is missing.
        setContentView(context.getResources().getIdentifier("promotion_dialog", "layout", context.getPackageName()));
        mMainLayout = findViewById(context.getResources().getIdentifier("promotion_dialog", "id", context.getPackageName()));
        setSystemUiVisibility();
	}
	
    public MercuryView.MercuryViewRequirementListener getMercuryViewRequirementListener() {
        return mercuryViewRequirementListener;
    }
	
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    public Context getParentContext() {
        return parentContext;
    }

    @Override
    public void onBackPressed() {
        // Pops only the topmost view. Whether or not its WebView can go back, the last child is
        // removed, and that child must be a MercuryView for the cast to succeed.
        if (mMainLayout != null) {
            if (mMainLayout.getChildCount() > 0) {
        		View view = mMainLayout.getChildAt(mMainLayout.getChildCount() - 1);
        		if (view != null) {
	           		WebView webView = ((MercuryView) view).getWebView();
	           		if(webView != null){
		           		if(webView.canGoBack()) {
		           			logger.d("Mercury", "webview can go back");
		           			mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
		           		} else {
				           	logger.d("Mercury", "webview can not go back");
		           			mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
		           		}
	           		} else
	           			mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
        		}
        		
	            // With the layout now empty, shouldViewClosed(null) removes nothing. It moves the
	            // next queued view in, or asks the owner to close the dialog when the queue is
	            // empty too.
	            if (mMainLayout.getChildCount() == 0) {
	            	if(mercuryViewRequirementListener != null) {
	            		mercuryViewRequirementListener.shouldViewClosed(null);
	            	}
	            }
            }
        }
        // Because setCancelable(false) was called, the base handler does not cancel the dialog.
        super.onBackPressed();
    }
	
	/**
	 * Must run before any view is built, because every view receives this listener; show() calls
	 * it first, and closeAllDialog() depends on it.
	 */
	public void initialize(Context context, final MercuryDialogListener listener) {
		mercuryViewRequirementListener = new MercuryView.MercuryViewRequirementListener() {
			@Override
			public void shouldViewClosed(MercuryView mv) {
				// A null argument, as passed from onBackPressed, skips the removal and only
				// advances the queue.
				if(mv instanceof MercuryView)
					mMainLayout.removeView(mv);
				
				if ((queueMercuryView != null) && (!queueMercuryView.isEmpty())) {
					// poll takes the oldest queued view, so views appear in the order show() built
					// them.
					MercuryView lastMercuryView = queueMercuryView.poll();
		        	logger.d("MercuryView.MercuryViewRequirementListener() shouldViewClosed");
		        	lastMercuryView.show(timeout);
		        	mMainLayout.addView(lastMercuryView);
				}
				
				// Can only be true when the queue was empty, because otherwise a queued view was
				// just added.
				if (mMainLayout.getChildCount() == 0)
					listener.needDialogClosed();
			}

            @Override
            public void shouldAllViewClosed() {
                // Drops both the shown and the waiting views, so the count check below always
                // passes and the owner is told to close.
                mMainLayout.removeAllViews();
                queueMercuryView.clear();

                if (mMainLayout.getChildCount() == 0)
                    listener.needDialogClosed();
            }

            @Override
            public void needToShowNewFullScreen(MercuryView mv, String url) {
                if (mv instanceof MercuryView)
                    mMainLayout.removeView(mv);
                // The replacement is not queued. It goes straight into the layout and receives
                // this same listener so it can close itself.
                MercuryView mvFullscreen = new MercuryViewFullscreen(mercury, Mercury.getMercuryActivity(), url, this);
                mvFullscreen.show(timeout);
                mMainLayout.addView(mvFullscreen);
            }

			@Override
			public void shouldViewLoadNext(MercuryView mv) {
				if ((queueMercuryView != null) && (!queueMercuryView.isEmpty())) {
					// Starts loading the first queued view that has not been requested yet, with
					// timeout 0, while it stays in the queue; at most one view starts per call.
					for (MercuryView mercuryView : queueMercuryView) {
						if(!mercuryView.isRequested) {
							mercuryView.show(0);
							break;
						}
					}
				}
			}

            @Override
            public void onPlaybackStart() {
                listener.onPlaybackStart();
            }

            @Override
            public void onPlaybackFinish() {
                listener.onPlaybackFinish();
            }
		};
	}
	
	@Deprecated	
	public void resizeLayout() {
		View v = null;
		int count = mMainLayout.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++)
				v = mMainLayout.getChildAt(i);
		}
	}

    public void show(final JSONObject data, final boolean isAmazon, final MercuryDialogListener listener) {
		logger.d("MercuryDialog show");
		// Rebuilds the listener on every call, so views from an earlier show() keep the listener
		// they were given.
		initialize(parentContext, listener);
		JSONObject jObject = new JSONObject();
		JSONObject webViewInfoJsonData = null;
		int show = 0;
		int type = 0;
		String customviewType = null;
		
		// The whole date, for example "2024-05-07", so a stored value matches on that day only.
		String nowDate = String.format(Locale.US, "%tF", Calendar.getInstance());
		
		try {
			// If "count" is missing, countWebView keeps its earlier value, which is 0 on first
			// use, so the loop then builds nothing.
			this.countWebView = data.getInt("count");
			logger.d("[Mercury::show] WebView count : " +  this.countWebView);
            if(data.has("use_cutout"))
                mercury.setUseCutout(data.getBoolean("use_cutout"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray jArray = null;
		try {
			if (data.has("webview")) {
				jArray = data.getJSONArray("webview");
				// Only the first entry's appearance type is read, and it decides the view class
				// for every entry in the loop.
				webViewInfoJsonData = jArray.getJSONObject(0);
			}
			// show and type stay 0 when their keys are missing or when an earlier lookup in this
			// block threw.
			if( data.has("show") ) {
				show = data.getInt("show");
			} else {
				show = 0;
			}

			if( data.has("type") )
				type = data.getInt("type");
			else
				type = 0;
			
			logger.d("[Mercury::show] webViewInfoJsonData : " +  ( webViewInfoJsonData != null ? webViewInfoJsonData.toString() : "webViewInfoJsonData is null" ) );
			
			if( webViewInfoJsonData != null && webViewInfoJsonData.has("appearance") ) {
                JSONObject appearance = webViewInfoJsonData.getJSONObject("appearance");
                
                if( appearance != null ) {
                	customviewType = appearance.getString("type");
                	logger.d("[Mercury::show] customviewType : " +  customviewType);
                }
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Runs countWebView times regardless of the array's length.
		for (int i = 0; i < this.countWebView; i++) {			
			logger.d("[Mercury::show] WebView Counting : " + (i + 1) + "/" + this.countWebView);
			jObject = new JSONObject();
			boolean isOnlyBanner = false;
			String board = "";
			String webviewType = "";

			try {
				if (jArray != null) {
					// If jArray is null or this index fails, jObject stays empty. Its getString
					// calls then throw and are only logged, and the url check below skips the
					// entry.
					jObject = jArray.getJSONObject(i);
					webviewType = jObject.getString("webview_type");
					board = jObject.getString("board");					
					
					if( jObject.has("banner_detail") && !jObject.isNull("banner_detail") ) {
						logger.d("[Mercury::show] banner_detail data : " + jObject.get("banner_detail").toString());
						isOnlyBanner = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// An empty url or webview_type closes the whole dialog. An entry missing either key
				// is skipped.
				if(TextUtils.isEmpty(jObject.getString("url")) || TextUtils.isEmpty(jObject.getString("webview_type"))) {
					logger.d("Mercury", "[Mercury::show] webviewJson error : " + jObject.toString() );
					// Returns before super.show(), so views added on earlier passes stay in the
					// layout without this call showing the dialog.
					listener.needDialogClosed();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}			
			
			
        	boolean checkAboutType = false;
			
			// The daily-close filter applies its type rules only when type is 0 and show is 1. For
			// example, with type 0, show 1, webview_type "cpi" and today's date stored under its
			// pid, the entry is skipped.
			if( type == 0 && 1 == show ) {
				checkAboutType = true;
			}
			
			try {
				// When isAmazon is true, every entry passes. An exception here, such as a missing
				// pid, is only logged, and the entry is still built.
				if( !checkNeedToShow(jObject.getString("pid"), nowDate, checkAboutType, webviewType) && !isAmazon ) {
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			MercuryView mercuryView = null;
			// A non-empty appearance type from the first entry overrides board: classic,
			// fullscreen and frame map to three view classes, and any other value skips the entry.
			if(jObject != null && !TextUtils.isEmpty(customviewType) ) {

				if ( 
						"classic".equals(customviewType)
					) {
		    		logger.d("[Mercury::show] customview classic");
		    		// isAmazon reaches every view as the string "on" or "off".
		    		mercuryView = new MercuryViewFullscreen(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);
				} else if (
						"fullscreen".equals(customviewType)
						){
		    		logger.d("[Mercury::show] customview fullscreen");
		    		mercuryView = new MercuryCustomViewFullscreen(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);					
				} else if (
						"frame".equals(customviewType)
						){
		    		logger.d("[Mercury::show] customview frame");
		    		mercuryView = new MercuryCustomViewBanner(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);					
				} else {
					continue;
				}
				
			}else{
				// Without an appearance type, board picks the class: "custom" with a non-null
				// banner_detail becomes an image banner, and any other "custom" entry becomes a
				// web banner.
				if ("full".equals(board)) {
					logger.d("[Mercury::show] normal fullscreen");
					mercuryView = new MercuryViewFullscreen(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);
				} else if ("custom".equals(board)) {
					if (isOnlyBanner) {
						logger.d("[Mercury::show] banner image");
						mercuryView = new MercuryViewImageBanner(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);
					}else{
						logger.d("[Mercury::show] banner webview");
						mercuryView = new MercuryViewBanner(mercury, Mercury.getMercuryActivity(), jObject, isAmazon == true ? "on" : "off", mercuryViewRequirementListener);
					}
				}
			}
			
			if( mercuryView == null ) {// board값이 잘못된 값 들어온 경우
				continue;
			}

			// A view goes into the layout directly only while the layout is empty; every later
			// view waits in the queue until the view on screen closes.
			if (mMainLayout.getChildCount() > 0) {
            	logger.d("[Mercury::show] has child, add layout");
				queueMercuryView.add(mercuryView);
			}else{
            	logger.d("[Mercury::show] no child, show layout");
            	if( "fullbanner".equals(webviewType) ) {
    				// The funnel log is sent only for a fullbanner placed directly, not for a
    				// queued one.
    				C2SAnalyticsManager.getInstance().sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER);
    			}
            	
				if(!(isOnlyBanner && mercuryView instanceof MercuryViewImageBanner)) {// banner type이 아닌 경우(webview,image모두)
	            	logger.d("[Mercury::show] show layout");
					mercuryView.show(timeout);
				}

				mMainLayout.addView(mercuryView);
				
				// Banner일 경우
				if(isOnlyBanner && mercuryView instanceof MercuryViewImageBanner) {
	            	logger.d("[Mercury::show] show layout(image banner)");
					((MercuryViewImageBanner)mercuryView).addViewSelf(mMainLayout);
	            	// The image banner is added, attaches itself through addViewSelf, and has its
	            	// container hidden before its show() runs.
	            	mMainLayout.setVisibility(View.GONE);
					mercuryView.show(timeout);
				}
			}
		}

		// If every entry was skipped or no view reached the layout, the owner is told to close and
		// the dialog is not shown.
		if (this.mMainLayout.getChildCount() == 0 ) {
        	logger.d("[Mercury::show] child count 0");
			listener.needDialogClosed();
			return;
		}
		else {
			// Calls the base show() directly, bypassing this class's logging override.
			super.show();
			listener.onDialogShow();
		}
	}
	
	/**
	 * Returns false for a cpi or fullbanner entry whose stored value under its pid equals nowDate,
	 * or a main entry whose "Mercury_Main_OffAuto_Date" equals nowDate. When checkAboutType is
	 * true, any other webview type is also rejected.
	 */
	private boolean checkNeedToShow(String pid, String nowDate, boolean checkAboutType, String webviewType){
		logger.d("checkNeedToShow");
		
        // cpi and fullbanner entries look up their own pid, while main entries share one key, so
        // one stored main date blocks every main entry on that day.
        if(checkAboutType && webviewType.equals("cpi")) {
        	logger.d("checkNeedToShow, case WEBVIEW_TYPE_CPI");
        	String dayClose = MercuryProperties.getProperty(pid);
        	if((dayClose != null) && dayClose.equals(nowDate)) {
        		return false;
        	}
        } else if(checkAboutType && webviewType.equals("fullbanner")) {
        	logger.d("checkNeedToShow, case WEBVIEW_TYPE_FULLBANNER");
        	String dayClose = MercuryProperties.getProperty(pid);
            if((dayClose != null) && dayClose.equals(nowDate)) 
        	return false;
        } else if(checkAboutType && webviewType.equals("main")) {
        	logger.d("checkNeedToShow, case WEBVIEW_TYPE_MAIN");
        	
        	String dayClose = MercuryProperties.getProperty("Mercury_Main_OffAuto_Date");
            if((dayClose != null) && dayClose.equals(nowDate)) 
        	return false;
        } else if(checkAboutType) {
        	logger.d("checkNeedToShow, case only checkAboutType");
        	return false;
        } else {
        	// Without checkAboutType, only main entries can be filtered, and only when
        	// getBIgnoreForcedFlag() is true; every other case returns true.
        	if(mercury.getBIgnoreForcedFlag() && webviewType.equals("main")){
        		logger.d("checkNeedToShow, case WEBVIEW_TYPE_MAIN with bignoreForcedFlag");
        		String dayClose = MercuryProperties.getProperty("Mercury_Main_OffAuto_Date");
            	if((dayClose != null) && dayClose.equals(nowDate)) 
            	return false;
        	}
        }
        logger.d("checkNeedToShow, not included case");
		return true;
	}

	public void dismissMercury() {
		super.dismiss();
	}

	public void dismissOfferwall() {
		super.dismiss();
	}
	
	public void setSystemUiVisibility() {
		// The context given to the constructor must be an Activity, because it is cast here.
		Activity activity = (Activity)getParentContext();
		
		final int uiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
		final View decorView = getWindow().getDecorView();				
		// The dialog starts with the activity's current flags, and the listener below puts them
		// back whenever the FULLSCREEN bit is cleared.
		decorView.setSystemUiVisibility(uiFlags);
		
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
			@Override public void onSystemUiVisibilityChange (int visibility) {
				if ( (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ) { 
					Log.i("PromotionImpl", "Pd visibility : " + visibility);
					decorView.setSystemUiVisibility(uiFlags);
				}else{
					Log.i("PromotionImpl", "Pd visibility : " + visibility);
				}
			}
		});
	}
	
	/**
	 * Returns the parent activity's flags, not this dialog's window flags.
	 */
	public int getSystemUiVisibility() {
		Activity activity = (Activity)getParentContext();
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}
	
	public void destroy() {
		logger.d("Mercurydialog destory");
		if(this.spinner != null) {
			if (this.spinner.isShowing()) {
				this.spinner.dismiss();
			}
		}
		
		if(originViewAttribution != -99999) {
			logger.d("Mercurydialog destory set viewAttribution");
			getWindow().getDecorView().setSystemUiVisibility(originViewAttribution);
		}
		if (this.isShowing()) {
			dismiss();
		 }
	  }
	
	@Override
	public void show() {
		logger.d("Mercury", "show mercury dialog");
		super.show();
	}

	public void closeAllDialog() {
		logger.d("Mercury", "MercuryDialog closeAllDialog");
		mercuryViewRequirementListener.shouldAllViewClosed();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from starting a search while the dialog is up.
		return false;
	}
}
