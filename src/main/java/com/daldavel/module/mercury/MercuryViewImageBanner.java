package com.daldavel.module.mercury;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.galvivo.ui.promotion.PromotionView;
import com.galvivo.ui.promotion.PromotionViewImageBanner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

/**
 * An image promotion above a bar with "Not today" and close. The banner shows its image from the
 * image loader's cache only, so this view fetches the image into the cache first; a tap on the
 * image opens its link in the dialog.
 */
public class MercuryViewImageBanner extends MercuryView {

	private final String imageUrl;

	public MercuryViewImageBanner(Mercury mercury, Activity activity, JSONObject entry, String showAlways, MercuryViewRequirementListener listener) {
		super(activity, entry, listener, new PromotionViewImageBanner(activity, info(entry), showAlways));
		imageUrl = entry.optJSONObject("banner_detail").optString("image");
		((PromotionViewImageBanner) content).setOnPromotionViewImageBannerListener(new PromotionViewImageBanner.PromotionViewImageBannerListener() {
			@Override
			public void onTouch(PromotionView.WebViewInfo webViewInfo) {
				MercuryViewImageBanner.this.listener.needToShowNewFullScreen(MercuryViewImageBanner.this, webViewInfo.getBannerDetail().getBannerLink());
			}

			@Override
			public void onLoadingComplete(PromotionView.WebViewInfo webViewInfo) {
			}
		});
	}

	/** The dialog's layout, which the banner shows again once its image is there. */
	public void addViewSelf(FrameLayout layout) {
		((PromotionViewImageBanner) content).addViewSelf(layout);
	}

	@Override
	protected void showContent(final long timeout) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		}
		loader.denyNetworkDownloads(false);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
		loader.loadImage(imageUrl, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap image) {
				content.show(timeout);
			}

			/** The banner finds no image either: it shows the dialog's layout again and closes. */
			@Override
			public void onLoadingFailed(String uri, View view, FailReason reason) {
				content.show(timeout);
			}
		});
	}
}
