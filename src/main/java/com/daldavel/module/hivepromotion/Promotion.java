/*
 * Wraps the core library's promotion API in a static facade whose enums, listeners and data
 * classes mirror the core ones. Each show or get method maps the caller's enum to the core enum,
 * calls PromotionImpl.INSTANCE, and wraps the caller's listener in a core listener. That
 * listener's callback maps the core result type or data back through the private converter methods
 * before forwarding it. The converters return null where no mapping exists, and the list
 * converters return null for a null input list. The data classes parse their own JSON and write it
 * back with toJson, using different key names on the way out.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.view.util.PromotionUAShareDialog;
import com.galvivo.ResultAPI;
import com.galvivo.base.DataModel;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Logger;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Promotion {

	private static final String LOG_TAG = "HivePromotion";
	
	public static final String TAG = "HivePromotion";

	public static void init(Activity activity) {}

	/**
	 * Receives getBannerInfo's result; jsonBannerInfo is a JSON array string of the raw banner
	 * objects, or null when no banners came back.
	 */
	public interface GetBannerInfoListener {
		public void onGetBannerInfoData(ResultAPI result, String jsonBannerInfo);
	}

	/**
	 * Logs the call at info level first, then switches the core Logger's output on or off, so this
	 * info line is written before the new setting applies.
	 */
	public static void setLogged(boolean isOutput) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[setLogged]");
		Logger.INSTANCE.setLogEnable(isOutput);
	}

	public static String getVersion() {
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}

	/**
	 * Public view kinds, each carrying the lowercase string that get() looks up;
	 * getPromotionViewType maps each one to the core constant of the same name.
	 */
	public enum PromotionViewType {
		BANNERLEGACY("bannerlegacy"),
		BANNER("banner"),
		NEWS("news"),
		NOTICE("notice");

		/**
		 * Built once by the static block from every constant's value string; lookups are exact and
		 * case-sensitive, e.g. "banner" finds BANNER while "Banner" finds nothing.
		 */
		private static Map<String, PromotionViewType> map = new HashMap<String, PromotionViewType>();
		private String value;

		static {
			for (PromotionViewType aType : PromotionViewType.values())
				map.put(aType.value, aType);
		}

		private PromotionViewType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns null for any string that is not one of the four values, including null.
		 */
		public static PromotionViewType get(String type) {
			return map.get(type);
		}
	}

	/**
	 * Mirror of the core result kinds; getPromotionViewResultType converts core values to these by
	 * name.
	 */
	public enum PromotionViewResultType {
		OPENED,
		CLOSED,
		START_PLAYBACK,
		FINISH_PLAYBACK,
		NEED_TO_EXIT,
		GOBACK
	}

	public interface PromotionViewListener {
		public void onPromotionView(ResultAPI result, PromotionViewResultType nResultType);
	}

	/**
	 * Converts the view type first; a null or unmapped type returns at once and the listener is
	 * never called. Otherwise bShowNews and promotionOption go to PromotionImpl unchanged, and
	 * each core callback is forwarded with its result type mapped back, which can be null if the
	 * core sends a kind this class lacks.
	 */
	public static void showPromotion(final PromotionViewType nViewType, final Boolean bShowNews, String promotionOption, final PromotionViewListener nViewListener) {
		if(Promotion.getPromotionViewType(nViewType) == null)  // MUST not be null
			return;

		// getPromotionViewType is evaluated a second time here; it is a pure mapping, so both
		// calls yield the same core type.
		PromotionImpl.INSTANCE.showPromotion(Promotion.getPromotionViewType(nViewType), bShowNews, promotionOption, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Acts as showPromotion with NEWS and bShowNews set to true; there is no null check because
	 * NEWS always maps.
	 */
	public static void showNews(String newsOption, final PromotionViewListener nViewListener) {
		PromotionImpl.INSTANCE.showPromotion(Promotion.getPromotionViewType(PromotionViewType.NEWS), true, newsOption, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Maps by identity, one branch per constant; null, or a constant added without a branch, gives
	 * null, which callers treat as a reason to return without calling the listener.
	 */
	private static com.galvivo.Promotion.PromotionViewType getPromotionViewType(PromotionViewType nType) {
		if(nType == PromotionViewType.BANNERLEGACY) {
			return com.galvivo.Promotion.PromotionViewType.BANNERLEGACY;
		} else if(nType == PromotionViewType.BANNER) {
			return com.galvivo.Promotion.PromotionViewType.BANNER;
		} else if(nType == PromotionViewType.NEWS) {
			return com.galvivo.Promotion.PromotionViewType.NEWS;
		} else if(nType == PromotionViewType.NOTICE) {
			return com.galvivo.Promotion.PromotionViewType.NOTICE;
		}

		return null;
	}

	

	/**
	 * Reverse mapping for callbacks; any core kind without a branch, or null, yields null, and
	 * that null is still passed on to the caller's listener.
	 */
	private static PromotionViewResultType getPromotionViewResultType(com.galvivo.Promotion.PromotionViewResultType nType) {
		if(nType == com.galvivo.Promotion.PromotionViewResultType.OPENED) {
			return PromotionViewResultType.OPENED;
		} else if(nType == com.galvivo.Promotion.PromotionViewResultType.CLOSED) {
			return PromotionViewResultType.CLOSED;
		} else if(nType == com.galvivo.Promotion.PromotionViewResultType.START_PLAYBACK) {
			return PromotionViewResultType.START_PLAYBACK;
		} else if(nType == com.galvivo.Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
			return PromotionViewResultType.FINISH_PLAYBACK;
		} else if(nType == com.galvivo.Promotion.PromotionViewResultType.NEED_TO_EXIT) {
			return PromotionViewResultType.NEED_TO_EXIT;
		} else if(nType == com.galvivo.Promotion.PromotionViewResultType.GOBACK) {
			return PromotionViewResultType.GOBACK;
		}

		return null;
	}

	/**
	 * Custom content kinds with lowercase lookup strings, built and searched the same way as
	 * PromotionViewType; get() returns null for unknown strings.
	 */
	public enum PromotionCustomType {
		VIEW("view"),
		BOARD("board"),
		SPOT("spot"),
		DIRECT("direct");

		private static Map<String, PromotionCustomType> map = new HashMap<String, PromotionCustomType>();
		private String value;

		static {
			for (PromotionCustomType aType : PromotionCustomType.values())
				map.put(aType.value, aType);
		}

		private PromotionCustomType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static PromotionCustomType get(String type) {
			return map.get(type);
		}
	}

	/**
	 * Uses the same identity mapping as getPromotionViewType; a null result makes
	 * showCustomContents, showCustomContentsOnGameWindow and getViewInfo return without any
	 * callback.
	 */
	private static com.galvivo.Promotion.PromotionCustomType getPromotionCustomType(PromotionCustomType nType) {
		if(nType == PromotionCustomType.VIEW) {
			return com.galvivo.Promotion.PromotionCustomType.VIEW;
		} else if(nType == PromotionCustomType.BOARD) {
			return com.galvivo.Promotion.PromotionCustomType.BOARD;
		} else if(nType == PromotionCustomType.SPOT) {
			return com.galvivo.Promotion.PromotionCustomType.SPOT;
		} else if(nType == PromotionCustomType.DIRECT) {
			return com.galvivo.Promotion.PromotionCustomType.DIRECT;
		}

		return null;
	}

	/**
	 * Passes true as the third argument to PromotionImpl.showCustomContents. This flag is the only
	 * difference from showCustomContentsOnGameWindow, which passes false.
	 */
	public static void showCustomContents(PromotionCustomType nType, String contentsKey, String customOption, final PromotionViewListener nViewListener) {
		if(Promotion.getPromotionCustomType(nType) == null)  // MUST not be null
			return;

		PromotionImpl.INSTANCE.showCustomContents(getPromotionCustomType(nType), contentsKey, true, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Follows the same flow as showCustomContents, except that the flag passed to PromotionImpl is
	 * false.
	 */
	public static void showCustomContentsOnGameWindow(PromotionCustomType nType, String contentsKey, String customOption, final PromotionViewListener nViewListener) {
		if(Promotion.getPromotionCustomType(nType) == null)  // MUST not be null
			return;

		PromotionImpl.INSTANCE.showCustomContents(getPromotionCustomType(nType), contentsKey, false, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}
	
	public enum OfferwallState {
		ENABLED("enabled"),
		DISABLED("disabled"),
		UNKNOWN("unknown");
		
		private String value;
		
		private OfferwallState(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Queries PromotionImpl up to twice, once per compared state; any core state other than
	 * ENABLED or DISABLED, null included, becomes UNKNOWN.
	 */
	public static OfferwallState getOfferwallState() {
		if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.ENABLED) {
			return OfferwallState.ENABLED;
		} else if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.DISABLED) {
			return OfferwallState.DISABLED;
		}
		
		return OfferwallState.UNKNOWN;
	}
	
	/**
	 * Makes the same decision as getOfferwallState but returns the lowercase string, so the result
	 * is always one of "enabled", "disabled" or "unknown".
	 */
	public static String getOfferwallStateValue() {
		if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.ENABLED) {
			return OfferwallState.ENABLED.getValue();
		} else if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.DISABLED) {
			return OfferwallState.DISABLED.getValue();
		}
		
		return OfferwallState.UNKNOWN.getValue();
	}

	/**
	 * Forwards only the listener to the core; the core callback's result type is mapped back
	 * before it reaches the caller.
	 */
	public static void showOfferwall(String offerwallOption, final PromotionViewListener nViewListener) {
		PromotionImpl.INSTANCE.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Uses the same listener wrapping as showOfferwall, calling the core showReview.
	 */
	public static void showReview(String reviewOption, final PromotionViewListener nViewListener) {
		PromotionImpl.INSTANCE.showReview(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Uses the same listener wrapping, calling the core showNativeReview.
	 */
	public static void showNativeReview(String reviewOption, final PromotionViewListener nViewListener) {
		PromotionImpl.INSTANCE.showNativeReview(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * Uses the same listener wrapping, calling the core showExit.
	 */
	public static void showExit(String exitOption, final PromotionViewListener nViewListener) {
		PromotionImpl.INSTANCE.showExit(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType nResultType) {
				nViewListener.onPromotionView(result, Promotion.getPromotionViewResultType(nResultType));
			}
		});
	}

	/**
	 * One entry from getViewInfo; getPromotionViewInfoList always fills url with a non-null string
	 * and postString with either a parsed or an empty JSON object.
	 */
	public static class PromotionViewInfo extends DataModel {
		public String url;
		public JSONObject postString;

		public PromotionViewInfo(String url, JSONObject postString) {
			this.url = url;
			this.postString = postString;
		}
	}
	
	public interface PromotionViewInfoListener {
		public void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> nInfoList);
	}
	
	/**
	 * Returns without a callback for a null or unmapped type. Otherwise the core list is converted
	 * by getPromotionViewInfoList before the listener sees it, so the listener gets null when the
	 * core sent null.
	 */
	public static void getViewInfo(PromotionCustomType nViewtype, String contentsKey, String viewInfoOption, final PromotionViewInfoListener nViewInfoListener) {
		if(Promotion.getPromotionCustomType(nViewtype) == null)  // MUST not be null
			return;

		PromotionImpl.INSTANCE.getViewInfo(getPromotionCustomType(nViewtype), contentsKey, new com.galvivo.Promotion.PromotionViewInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> nInfoArrayList) {
				nViewInfoListener.onReceiveInfo(result, Promotion.getPromotionViewInfoList(nInfoArrayList));
			}
		});
	}
	
	/**
	 * Builds a new list from the core list. Null entries are dropped, so the result can be shorter
	 * than the input: three entries with one null give two. A null input list returns null rather
	 * than an empty list.
	 */
	private static ArrayList<PromotionViewInfo> getPromotionViewInfoList(ArrayList<com.galvivo.Promotion.PromotionViewInfo> nPromotionViewInfoList) {
		
		if(null != nPromotionViewInfoList) {
			ArrayList<PromotionViewInfo> nPromotionViewInfoListTemp = new ArrayList<PromotionViewInfo>();
			for(int i = 0;i<nPromotionViewInfoList.size();i++) {
				// Starts with an empty url and no JSON; both are overwritten below for every kept
				// entry.
				PromotionViewInfo nPromotionViewTemp = new PromotionViewInfo("", null);
				
				if(null != nPromotionViewInfoList.get(i)) {

					// An empty or null url becomes "", so callers need no null check on url.
					if(!TextUtils.isEmpty(nPromotionViewInfoList.get(i).getUrl())) {
						nPromotionViewTemp.url = nPromotionViewInfoList.get(i).getUrl();
					} else {
						nPromotionViewTemp.url = "";
					}
					
				// The post string is parsed as a JSON object; if parsing throws for any reason, an
				// empty JSONObject is stored instead.
				try {
						nPromotionViewTemp.postString = new JSONObject(nPromotionViewInfoList.get(i).getPostString());
						
					} catch (Exception e) {
						nPromotionViewTemp.postString = new JSONObject();
					
					}
					
					nPromotionViewInfoListTemp.add(nPromotionViewTemp);
				}
			}
			
			return nPromotionViewInfoListTemp;
		} else {
			return null;
		}
	}

	public static class PromotionBadge extends DataModel {
		public PromotionBadgeTarget target;
		public String contentsKey;
		public String badgeType;

		public PromotionBadge() {

		}

		public PromotionBadge(PromotionBadgeTarget target, String contentsKey, String badgeType) {
			this.target = target;
			this.contentsKey = contentsKey;
			this.badgeType = badgeType;
		}
	}

	/**
	 * Each target carries its lowercase value and a second key string that getPromotionKey
	 * returns.
	 */
	public enum PromotionBadgeTarget {
		NEWS("news", "promotion.time_requested_new"),
		NOTICE("notice", "promotion.time_requested_notice"),
		CUSTOMVIEW("customview", "promotion.time_requested_customview"),
		CUSTOMBOARD("customboard", "promotion.time_requested_customboard");

		private String value;
		private String mPmKey;

		private PromotionBadgeTarget(String value, String pmKey) {
			this.value = value;
			this.mPmKey = pmKey;
		}

		public String getValue() {
			return value;
		}

		public String getPromotionKey() {
			return mPmKey;
		}
	}
	
	public interface PromotionBadgeInfoListener {
		public void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> nInfoList);
	}
	
	/**
	 * The core badge list is converted by getPromotionBadgeInfoList, so a null core list reaches
	 * the listener as null.
	 */
	public static void getBadgeInfo(String badgeOption, final PromotionBadgeInfoListener nBadgeInfoListener) {
		PromotionImpl.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> nInfoArrayList) {
				nBadgeInfoListener.onReceiveInfo(result, Promotion.getPromotionBadgeInfoList(nInfoArrayList));
			}
		});
	}
	
	/**
	 * Copies each core badge into a new PromotionBadge, keeping order and size; unlike the
	 * view-info converter, it drops no entries.
	 */
	private static ArrayList<PromotionBadge> getPromotionBadgeInfoList(ArrayList<com.galvivo.Promotion.PromotionBadge> nPromotionBadgeInfoList) {
		
		if(null != nPromotionBadgeInfoList) {
			ArrayList<PromotionBadge> nPromotionBadgeInfoListTemp = new ArrayList<PromotionBadge>();
			for(int i = 0;i<nPromotionBadgeInfoList.size();i++) {
				PromotionBadge nPromotionBadgeTemp = new PromotionBadge();
				
				// Compared by identity against three core targets; anything else, null included,
				// falls through to CUSTOMBOARD, so a new core target would show up here as
				// CUSTOMBOARD.
				if(nPromotionBadgeInfoList.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.NEWS) {
					nPromotionBadgeTemp.target = PromotionBadgeTarget.NEWS;
				} else if (nPromotionBadgeInfoList.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.NOTICE) {
					nPromotionBadgeTemp.target = PromotionBadgeTarget.NOTICE;
				} else if (nPromotionBadgeInfoList.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.CUSTOMVIEW) {
					nPromotionBadgeTemp.target = PromotionBadgeTarget.CUSTOMVIEW;
				} else {
					nPromotionBadgeTemp.target = PromotionBadgeTarget.CUSTOMBOARD;
				}
				
				// Empty or null strings are normalised to "" for contentsKey and, below, for
				// badgeType.
				if(!TextUtils.isEmpty(nPromotionBadgeInfoList.get(i).getContentsKey())) {
					nPromotionBadgeTemp.contentsKey = nPromotionBadgeInfoList.get(i).getContentsKey();
				} else {
					nPromotionBadgeTemp.contentsKey = "";
				}
				
				if(!TextUtils.isEmpty(nPromotionBadgeInfoList.get(i).getBadgeType())) {
					nPromotionBadgeTemp.badgeType = nPromotionBadgeInfoList.get(i).getBadgeType();
				} else {
					nPromotionBadgeTemp.badgeType = "";
				}
				
				nPromotionBadgeInfoListTemp.add(nPromotionBadgeTemp);
			}
			
			return nPromotionBadgeInfoListTemp;
		} else {
			return null;
		}
	}
	
	/**
	 * One invitation campaign, built from server JSON by the string constructor or field by field
	 * by the converter. isEachCampaign records whether goal data was present, and it controls
	 * whether toJson writes goalCount and goalTotal.
	 */
	public static class AppInvitationCampaign {
	    public boolean isEachCampaign = false;
		public String title;
		public String description;
		public String imageUrl;
		public JSONObject item;
		public int count;
		public int limit;
		public String campaignId;
		public int goalCount;
		public int goalTotal;

		public AppInvitationCampaign() {
		}

		/**
		 * Rejects null or empty input with JSONException before parsing, and malformed JSON also
		 * throws from the JSONObject constructor. Missing keys fall back to the opt defaults: ""
		 * for strings, 0 for ints and null for item.
		 */
		public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {
			if (TextUtils.isEmpty(jsonCampaignInfo) == true) {
				throw new JSONException("jsonCampaignInfo is null");
			}

			JSONObject jsonObject = new JSONObject(jsonCampaignInfo);
			title = jsonObject.optString("title");
			description = jsonObject.optString("description");
			// The input key is "img" but toJson writes "imageUrl", and "campaign_id" becomes
			// "campaignId", so this constructor cannot read toJson output back field for field.
			imageUrl = jsonObject.optString("img");
			item = jsonObject.optJSONObject("item");
			count = jsonObject.optInt("count");
			limit = jsonObject.optInt("limit");
			campaignId = jsonObject.optString("campaign_id");
			// A "goal" key marks the campaign as an each-campaign, and its count and total are
			// read from the nested object. For example, {"goal":{"count":2,"total":5}} gives
			// goalCount 2, goalTotal 5 and isEachCampaign true.
			if (jsonObject.has("goal") == true) {
			    goalCount = jsonObject.optJSONObject("goal").optInt("count");
                goalTotal = jsonObject.optJSONObject("goal").optInt("total");
                isEachCampaign = true;
            }
		}

		/**
		 * Leaves campaignId null and isEachCampaign false, so toJson omits goalCount and goalTotal
		 * even though they are set here.
		 */
		public AppInvitationCampaign(String title, String description, String imageUrl, JSONObject item,
				int count, int limit, int goalCount, int goalTotal) {
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
			this.item = item;
			this.count = count;
			this.limit = limit;
			this.goalCount = goalCount;
			this.goalTotal = goalTotal;
		}

		/**
		 * Writes camelCase keys; with org.json, putting a null value removes the key, so a null
		 * title or item does not appear. A JSONException is printed, and the partly filled object
		 * is still returned.
		 */
		public JSONObject toJson() {
			JSONObject jsonCampaignInfo = new JSONObject();

			try {
				jsonCampaignInfo.put("title", title);
				jsonCampaignInfo.put("description", description);
				jsonCampaignInfo.put("imageUrl", imageUrl);
				jsonCampaignInfo.put("item", item);
				jsonCampaignInfo.put("count", count);
				jsonCampaignInfo.put("limit", limit);
				jsonCampaignInfo.put("campaignId", campaignId);
				if (isEachCampaign == true) {
				    jsonCampaignInfo.put("goalCount", goalCount);
				    jsonCampaignInfo.put("goalTotal", goalTotal);				    
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonCampaignInfo;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(toJson().toString());

			return sb.toString();
		}
	}

	/**
	 * Holds the invitation links, message, QR code bytes and two campaign arrays. originalJson
	 * keeps the text the object was built from: the raw input, or the core object's JSON when the
	 * converter made it.
	 */
	public static class AppInvitationData {

		public byte[] qrcode = null;
		public String inviteCommonLink = "";
		public String inviteHivemsgLink = "";
		public String inviteFacebookLink = "";
		public String inviteMessage = "";
		public AppInvitationCampaign[] eachCampaigns = null;
		public AppInvitationCampaign[] stageCampaigns = null;
		public String originalJson = "";

		public AppInvitationData() {

		}

		/**
		 * Needs non-empty JSON with an "invite_link" object and a "campaigns" object holding both
		 * "each" and "stage" arrays. A missing array makes createCampaignList throw, and any
		 * nested campaign error propagates as JSONException.
		 */
		public AppInvitationData(String jsonCampaignInfo) throws JSONException {
			if (TextUtils.isEmpty(jsonCampaignInfo) == true) {
				throw new JSONException("jsonCampaignInfo is null");
			}

			originalJson = jsonCampaignInfo;
			JSONObject jsonObject = new JSONObject(jsonCampaignInfo);

			inviteMessage = jsonObject.optString("invite_message");
			JSONObject jsonInviteLink = jsonObject.optJSONObject("invite_link");
			// The qrcode hex string is turned into bytes; an empty or absent value gives null.
			qrcode = hexToByteArray(jsonInviteLink.optString("qrcode"));
			inviteCommonLink = jsonInviteLink.optString("common");
			inviteHivemsgLink = jsonInviteLink.optString("hivemsg");
			inviteFacebookLink = jsonInviteLink.optString("facebook");

			JSONObject jsonCampaigns = jsonObject.optJSONObject("campaigns");
			eachCampaigns = createCampaignList(jsonCampaigns.optJSONArray("each"));
			stageCampaigns = createCampaignList(jsonCampaigns.optJSONArray("stage"));
		}

		/**
		 * Parses each element through the campaign string constructor; an array of length 0 yields
		 * an empty array, not null.
		 */
		AppInvitationCampaign[] createCampaignList(JSONArray jsonArray) throws JSONException {
			if (jsonArray == null) {
				throw new JSONException("Invalid campaign list");
			}

			int length = jsonArray.length();
			AppInvitationCampaign[] resultList = new AppInvitationCampaign[length];
			for (int i = 0; i < length; i++) {
				resultList[i] = new AppInvitationCampaign(jsonArray.getJSONObject(i).toString());
			}

			return resultList;
		}

		public AppInvitationData(String inviteCommonLink, String inviteHivemsgLink, String inviteFacebookLink, String inviteMessage,
				byte[] qrcode, AppInvitationCampaign[] eachCampaignList,
				AppInvitationCampaign[] stageCampaignList) {
			this.qrcode = qrcode;
			this.inviteCommonLink = inviteCommonLink;
			this.inviteHivemsgLink = inviteHivemsgLink;
			this.inviteFacebookLink = inviteFacebookLink;
			this.inviteMessage = inviteMessage;
			this.eachCampaigns = eachCampaignList;
			this.stageCampaigns = stageCampaignList;
		}

		/**
		 * Reads two hex digits per byte, high nibble first, and pads an odd-length string with a
		 * leading zero. For example, "abc" becomes "0abc" and gives bytes 0x0a and 0xbc. Null or
		 * empty input returns null.
		 */
		byte[] hexToByteArray(String hex) {
			if (hex == null || hex.length() == 0) {
				return null;
			}

			if (hex.length() % 2 != 0) {
				hex = '0' + hex;
			}

			try {
				byte[] ba = new byte[hex.length() / 2];
				// i advances twice per pass, once inside the expression and once in the loop
				// header, while j advances once, so j stays at i/2.
				for (int i = 0, j = 0; i < hex.length(); i++, j++) {
					ba[j] = (byte) ((Character.digit(hex.charAt(i++), 16) << 4) + Character.digit(hex.charAt(i), 16));
				}
				return ba;
			} catch (Exception e) {

			}

			return null;
		}

		/**
		 * Reverses hexToByteArray: each byte becomes two lowercase hex digits, and masking with
		 * 0xff prints negative bytes as unsigned, so -1 gives "ff" and 5 gives "05" through the
		 * zero pad. A round trip of "abc" comes back as "0abc". Null or empty input gives null.
		 */
		String byteArrayToHex(byte[] a) {
			if (a == null || a.length == 0) {
				return null;
			}

			try {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < a.length; i++) {
					if ((a[i] & 0xff) < 0x10) {
						sb.append("0");
					}
					sb.append(Long.toString(a[i] & 0xff, 16));
				}
				return sb.toString();
			} catch (Exception e) {

			}

			return null;
		}

		/**
		 * Writes camelCase keys. A null qrcode makes byteArrayToHex return null, and put with null
		 * removes "qrcode", so the key is absent. Null or empty campaign arrays become empty JSON
		 * arrays. Exceptions are logged as warnings, and the partly built object is returned.
		 */
		public JSONObject toJson() {
			JSONObject jsonAppInvitation = new JSONObject();

			try {
				jsonAppInvitation.put("inviteCommonLink", inviteCommonLink);
				jsonAppInvitation.put("inviteHivemsgLink", inviteHivemsgLink);
				jsonAppInvitation.put("inviteFacebookLink", inviteFacebookLink);
				jsonAppInvitation.put("inviteMessage", inviteMessage);
				jsonAppInvitation.put("qrcode", byteArrayToHex(qrcode));
				JSONArray eachCampaignArray = new JSONArray();
				if(eachCampaigns != null && eachCampaigns.length > 0) {
					for (AppInvitationCampaign campaign : eachCampaigns) { 
						eachCampaignArray.put(campaign.toJson()); 
					}
				}
				jsonAppInvitation.put("eachCampaigns", eachCampaignArray);
				JSONArray stageCampaignArray = new JSONArray();
				if(stageCampaigns != null && stageCampaigns.length > 0) {
					for (AppInvitationCampaign campaign : stageCampaigns) { 
						stageCampaignArray.put(campaign.toJson()); 
					}
				}
				jsonAppInvitation.put("stageCampaigns", stageCampaignArray);
				jsonAppInvitation.put("originalJson", originalJson);
			} catch (JSONException e) {
				LoggerImpl.INSTANCE.w(LOG_TAG, "[AppInvitationData toJSON] json exception : " + e);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w(LOG_TAG, "[AppInvitationData toJSON] exception : " + e);
			}

			return jsonAppInvitation;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(toJson().toString());

			return sb.toString();
		}
	}

	public interface AppInvitationDataListener {

		public void onAppInvitationData(ResultAPI result, AppInvitationData data);

	}

	/**
	 * googleServerClientId is parsed as a JSON object. A "uatoken" entry is sent on as a one-key
	 * JSON string, and the remaining keys become PromotionImpl's additional info:
	 * {"uatoken":"t","a":1} sends {"uatoken":"t"} and stores {"a":1}. If parsing fails, the error
	 * is logged, "" is sent, and additional info keeps its previous value.
	 */
	public static void getAppInvitationData(String invitationOption, String googleServerClientId, final AppInvitationDataListener nInvitationListener) {

		String nGoogleServerClientIdTemp = "";

		try {

			JSONObject nServerClientTemp = new JSONObject(googleServerClientId);

			// the "uatoken" entry is passed on separately; the rest becomes the additional info
			if (nServerClientTemp.has("uatoken")) {
				JSONObject nServerClientIdUAToken = new JSONObject();
				nServerClientIdUAToken.put("uatoken", nServerClientTemp.optString("uatoken"));
				nGoogleServerClientIdTemp = nServerClientIdUAToken.toString();
				nServerClientTemp.remove("uatoken");
			}

			// With nothing left after removing "uatoken", additional info is set to "" so an
			// earlier value does not carry into this request.
			if (nServerClientTemp.length() > 0) {
				String appInvitationAdditionalInfo =  nServerClientTemp.toString();

				PromotionImpl.INSTANCE.setAdditionalInfo(appInvitationAdditionalInfo);

			} else {
				PromotionImpl.INSTANCE.setAdditionalInfo("");
			}

		} catch (Exception e) {
			LoggerImpl.INSTANCE.e(LOG_TAG, "[getAppInvitationData] exception : " + e);
		}

		// Runs even after a parse failure; the private getAppInvitationData overload converts the
		// core result before the listener sees it.
		PromotionImpl.INSTANCE.getAppInvitationData(nGoogleServerClientIdTemp, new com.galvivo.Promotion.AppInvitationDataListener() {
			@Override
			public void onAppInvitationData(ResultAPI result, com.galvivo.Promotion.AppInvitationData data) {
				nInvitationListener.onAppInvitationData(result, Promotion.getAppInvitationData(data));
			}
		});

	}

	/**
	 * Copies the core data into this class's types, and empty or null campaign lists leave the
	 * arrays null. Campaign copies get no goal fields, so isEachCampaign stays false and their
	 * toJson omits goalCount and goalTotal. Any exception while copying is logged, and the whole
	 * result becomes null.
	 */
	private static AppInvitationData getAppInvitationData(com.galvivo.Promotion.AppInvitationData nAppInvitationData) {

		if(nAppInvitationData == null) {
			return null;
		}

		AppInvitationData mAppInvitationData = null;

		try {

			mAppInvitationData = new AppInvitationData();
			mAppInvitationData.qrcode = nAppInvitationData.getQrcode();
			mAppInvitationData.inviteCommonLink = nAppInvitationData.getInviteCommonLink();
			mAppInvitationData.inviteHivemsgLink = nAppInvitationData.getInviteHivemsgLink();
			mAppInvitationData.inviteFacebookLink = nAppInvitationData.getInviteFacebookLink();
			mAppInvitationData.inviteMessage = nAppInvitationData.getInviteMessage();

			if (nAppInvitationData.getEachCampaignList() != null && nAppInvitationData.getEachCampaignList().size() > 0) {
				AppInvitationCampaign[] nEachCampaigns = new AppInvitationCampaign[nAppInvitationData.getEachCampaignList().size()];

				for (int i = 0; i < nAppInvitationData.getEachCampaignList().size(); i++) {

					nEachCampaigns[i] = new AppInvitationCampaign();
					nEachCampaigns[i].title = nAppInvitationData.getEachCampaignList().get(i).getTitle();
					nEachCampaigns[i].description = nAppInvitationData.getEachCampaignList().get(i).getDescription();
					nEachCampaigns[i].imageUrl = nAppInvitationData.getEachCampaignList().get(i).getImageUrl();
					nEachCampaigns[i].item = nAppInvitationData.getEachCampaignList().get(i).getItem();
					nEachCampaigns[i].count = nAppInvitationData.getEachCampaignList().get(i).getCount();
					nEachCampaigns[i].limit = nAppInvitationData.getEachCampaignList().get(i).getLimit();
					nEachCampaigns[i].campaignId = nAppInvitationData.getEachCampaignList().get(i).getCampaignId();

				}

				mAppInvitationData.eachCampaigns = nEachCampaigns;
			}

			if (nAppInvitationData.getStageCampaignList() != null && nAppInvitationData.getStageCampaignList().size() > 0) {
				AppInvitationCampaign[] nStageCampaigns = new AppInvitationCampaign[nAppInvitationData.getStageCampaignList().size()];

				for (int i = 0; i < nAppInvitationData.getStageCampaignList().size(); i++) {

					nStageCampaigns[i] = new AppInvitationCampaign();
					nStageCampaigns[i].title = nAppInvitationData.getStageCampaignList().get(i).getTitle();
					nStageCampaigns[i].description = nAppInvitationData.getStageCampaignList().get(i).getDescription();
					nStageCampaigns[i].imageUrl = nAppInvitationData.getStageCampaignList().get(i).getImageUrl();
					nStageCampaigns[i].item = nAppInvitationData.getStageCampaignList().get(i).getItem();
					nStageCampaigns[i].count = nAppInvitationData.getStageCampaignList().get(i).getCount();
					nStageCampaigns[i].limit = nAppInvitationData.getStageCampaignList().get(i).getLimit();
					nStageCampaigns[i].campaignId = nAppInvitationData.getStageCampaignList().get(i).getCampaignId();

				}

				mAppInvitationData.stageCampaigns = nStageCampaigns;

			}

			// originalJson here is the core object's own JSON rather than text received from a
			// server.
			mAppInvitationData.originalJson = nAppInvitationData.toJson().toString();

		} catch (Exception e) {
			LoggerImpl.INSTANCE.e(LOG_TAG, "[getAppInvitationData] data parse exception : " + e);
			return null;
		}

		return mAppInvitationData;
	}

	public interface PromotionShareListener {
		public void onPromotionShare(ResultAPI result);
	}

	/**
	 * Passes true as the flag and forwards the core result unchanged.
	 */
	public static void showUAShare(String title, String message, final PromotionShareListener nViewShareListener) {
		PromotionImpl.INSTANCE.showUAShare(title, message, true, new com.galvivo.Promotion.PromotionShareListener() {
			@Override
			public void onPromotionShare(ResultAPI result) {
				nViewShareListener.onPromotionShare(result);
			}
		});
	}
	
	/**
	 * Makes the same call as the overload above, for callers holding the dialog's listener type; a
	 * literal null listener argument is ambiguous between the two overloads at compile time.
	 */
	public static void showUAShare(String title, String message, final PromotionUAShareDialog.PromotionShareListener nViewShareListener) {
		PromotionImpl.INSTANCE.showUAShare(title, message, true, new com.galvivo.Promotion.PromotionShareListener() {
			@Override
			public void onPromotionShare(ResultAPI result) {
				nViewShareListener.onPromotionShare(result);
			}
		});
	}
	
	/**
	 * Stored in PromotionImpl; getAppInvitationData overwrites it whenever its client-id JSON
	 * parses.
	 */
	public static void setAdditionalInfo(String additionalInfo) {
		PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
	}
	
	public static String getAdditionalInfo() {
		return PromotionImpl.INSTANCE.getAdditionalInfo();
	}

	public static class BannerInfoData {
		public int pid = 0;

		public String imageUrl;
		public String linkUrl;
		public String displayStartDate;
		public String displayEndDate;

		public int utcStartDate;
		public int utcEndDate;

		public String typeLink;
		public String typeBanner;
		public String typeCampaign;

		public String interworkData;

		public BannerInfoData() {

		}

		/**
		 * A null object leaves every field at its default: pid 0, utc dates 0, strings null. pid
		 * arrives as a string and is parsed, so a non-numeric pid throws inside the try, skipping
		 * every later field and leaving it at its default.
		 */
		public BannerInfoData(JSONObject jsonObject) {
			if(jsonObject == null) {
				return ;
			}
			
			try {
				if(!TextUtils.isEmpty(jsonObject.optString("pid"))) {
					pid = Integer.parseInt(jsonObject.optString("pid"));
				}
				
				imageUrl = jsonObject.optString("image");
				linkUrl = jsonObject.optString("link");
				displayStartDate = jsonObject.optString("start_date");
				displayEndDate = jsonObject.optString("end_date");
				
				// Falls back to a second key spelled "start_unixtimstamp" when the main key reads
				// as 0 or is absent, e.g. {"start_unixtimestamp":0,"start_unixtimstamp":1700}
				// gives 1700; the end date works the same way.
				utcStartDate = jsonObject.optInt(jsonObject.optInt("start_unixtimestamp") == 0 ? "start_unixtimstamp" : "start_unixtimestamp");
				utcEndDate = jsonObject.optInt(jsonObject.optInt("end_unixtimestamp") == 0 ? "end_unixtimstamp" : "end_unixtimestamp");
				
				typeLink = jsonObject.optString("type_link");
				typeBanner = jsonObject.optString("type_banner");
				typeCampaign = jsonObject.optString("type_camp");
				
				interworkData = jsonObject.optString("interworkData");
			} catch (Exception e) {
				
			}
		}
		
		public BannerInfoData(int pid, String imageUrl, String linkUrl, String displayStartDate, String displayEndDate, int utcStartDate, int utcEndDate, String typeLink, String typeBanner, String typeCampaign, String interworkData) {
			this.pid = pid;
			this.imageUrl = imageUrl;
			this.linkUrl = linkUrl;
			this.displayStartDate = displayStartDate;
			this.displayEndDate = displayEndDate;

			this.utcStartDate = utcStartDate;
			this.utcEndDate = utcEndDate;

			this.typeLink = typeLink;
			this.typeBanner = typeBanner;
			this.typeCampaign = typeCampaign;
			
			this.interworkData = interworkData;
		}
		
		/**
		 * Writes camelCase keys. As in the other toJson methods, null strings drop out of the
		 * object, and any exception leaves a partial object.
		 */
		public JSONObject toJSON() {
			JSONObject convertData = new JSONObject();
			try {
				convertData.put("pid", pid);
				convertData.put("imageUrl", imageUrl);
				convertData.put("linkUrl", linkUrl);
				convertData.put("displayStartDate", displayStartDate);
				convertData.put("displayEndDate", displayEndDate);
				convertData.put("utcStartDate", utcStartDate);
				convertData.put("utcEndDate", utcEndDate);
				convertData.put("typeLink", typeLink);
				convertData.put("typeBanner", typeBanner);
				convertData.put("typeCampaign", typeCampaign);
				convertData.put("interworkData", interworkData);
			} catch (Exception e) {
				
			}
			
			return convertData;
		}
	}

	/**
	 * Sends jsonOption and nImageType to the core; the banner list comes back as a JSON array
	 * string built by getBannerData.
	 */
	public static void getBannerInfo(String jsonOption, String nImageType, String promotionOption, final GetBannerInfoListener listener) {
		PromotionImpl.INSTANCE.getBannerInfoString(jsonOption, nImageType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBanner> nPromotionBannerInfo) {

				listener.onGetBannerInfoData(result, Promotion.getBannerData(nPromotionBannerInfo));
			}
		});
	}
	
	/**
	 * Puts each banner's original JSON object into an array, in order; a null or empty list gives
	 * null rather than "[]".
	 */
	private static String getBannerData(ArrayList<com.galvivo.Promotion.PromotionBanner> nPromotionBannerInfo) {
		if(nPromotionBannerInfo != null && nPromotionBannerInfo.size() > 0) {
			JSONArray bannerInfoArray = new JSONArray();
			for(int i = 0; i < nPromotionBannerInfo.size(); i++) {
				bannerInfoArray.put(nPromotionBannerInfo.get(i).getOriginBannerJsonObj());
			}
			
			return bannerInfoArray.toString();
		}
		
		return null;
	}
	
	public static void updatePromotionData() {
		PromotionImpl.INSTANCE.updatePromotionData();
	}
	
	/**
	 * Integer codes for webview and native promotion events. Each code equals the constant's
	 * declaration position, 0 to 29, so inserting a constant anywhere but the end shifts ordinal()
	 * while getValue() keeps the assigned code.
	 */
	public enum PromotionWebviewNativeResult {
		NEWS_OPEN(0),
		NEWS_CLOSE(1),
		NOTICE_OPEN(2),
		NOTICE_CLOSE(3),
		BANNER_OPEN(4),
		BANNER_CLOSE(5),
		CUSTOM_VIEW_OPEN(6),
		CUSTOM_VIEW_CLOSE(7),
		CUSTOM_BOARD_OPEN(8),
		CUSTOM_BOARD_CLOSE(9),
		SPOT_OPEN(10),
		SPOT_CLOSE(11),
		DIRECT_OPEN(12),
		DIRECT_CLOSE(13),
		OFFERWALL_OPEN(14),
		OFFERWALL_CLOSE(15),
		REVIEW_OPEN(16),
		REVIEW_CLOSE(17),
		MORE_GAMES_OPEN(18),
		MORE_GAMES_CLOSE(19),
		MORE_GAMES_EXIT(20),
		START_PLAYBACK(21),
		FINISH_PLAYBACK(22),
		NEWS_GOBACK(23),
		NOTICE_GOBACK(24),
		CUSTOM_VIEW_GOBACK(25),
		CUSTOM_BOARD_GOBACK(26),
		SPOT_GOBACK(27),
		DIRECT_GOBACK(28),
		OFFERWALL_GOBACK(29);
		

		private int value;

		private PromotionWebviewNativeResult(int val) {
			setValue(val);
		}

		private void setValue(int val) {
			this.value = val;
		}
		
		public int getValue() {
			return value;
		}
	}
}
