package com.daldavel.module.mercury;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvivo.ui.promotion.PromotionView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * One promotion of the Mercury dialog: a frame holding the promotion view made for a server entry,
 * which reports its close and "Not today" buttons to the dialog through the listener.
 */
public abstract class MercuryView extends FrameLayout {

	public interface MercuryViewRequirementListener {
		void shouldViewClosed(MercuryView mercuryView);
		void shouldAllViewClosed();
		void needToShowNewFullScreen(MercuryView mercuryView, String url);
		void shouldViewLoadNext(MercuryView mercuryView);
		void onPlaybackStart();
		void onPlaybackFinish();
	}

	/** True once the page was asked for, shown or loaded ahead behind the view on top. */
	boolean isRequested = false;

	protected final MercuryViewRequirementListener listener;
	protected final PromotionView content;

	protected MercuryView(Activity activity, JSONObject entry, MercuryViewRequirementListener listener, PromotionView content) {
		super(activity);
		this.listener = listener;
		this.content = content;
		// The dialog reads the day of "Not today" under this key: one for all main promotions, else the pid.
		final String closedKey = "main".equals(entry.optString("webview_type")) ? "Mercury_Main_OffAuto_Date" : entry.optString("pid");
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		content.setOnButtonClickedListener(new PromotionView.ButtonClickedListener() {
			@Override
			public void onClose() {
				close();
			}

			@Override
			public void onForce(String type, int pid) {
				MercuryProperties.setProperty(closedKey, String.format(Locale.US, "%tF", Calendar.getInstance()));
				close();
			}
		});
	}

	/** The server entry in the promotion views' form, whose type key is "type_webview". */
	protected static PromotionView.WebViewInfo info(JSONObject entry) {
		try {
			JSONObject json = new JSONObject(entry.toString());
			return new PromotionView.WebViewInfo(json.put("type_webview", entry.optString("webview_type")));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Only a view in the dialog closes: one loading ahead in the queue waits for its turn. */
	protected void close() {
		if (getParent() != null) {
			listener.shouldViewClosed(this);
		}
	}

	public WebView getWebView() {
		return content.getWebView();
	}

	/** Loads the promotion; once this view is in the dialog, the next one in the queue loads ahead. */
	public void show(long timeout) {
		isRequested = true;
		showContent(timeout);
		post(new Runnable() {
			@Override
			public void run() {
				if (getParent() != null) {
					listener.shouldViewLoadNext(MercuryView.this);
				}
			}
		});
	}

	protected void showContent(long timeout) {
		content.show(timeout);
	}
}
