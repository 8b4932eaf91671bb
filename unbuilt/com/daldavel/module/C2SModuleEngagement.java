/*
 * Connects string or JSON calls from the host layer to the promotion engagement SDK and reports
 * engagement results back through the inherited delegate, all through static state. ProcessScheme
 * hands a URI to PromotionImpl once an instance exists; before that it queues the argument and
 * handler, and the constructor replays the queue. SetReady must run before ConsumeCoupon, because
 * it sets the ready flag and installs the listener that turns each START or END engagement event
 * into a delegate result. At START, attachResultToEngagementParamDictionary caches the engagement
 * parameters in engageStartArg, and at END getEngagementParamArg returns that cache.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.module.interfaces.HiveUserEngagement;
import com.galvivo.promotion.PromotionImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * All members are static apart from the constructor and the lifecycle overrides, so every instance
 * shares the queues, flags and cached start argument.
 */
public class C2SModuleEngagement extends C2SModule{

	private static final String LOG_TAG = "C2SModule";
	private static final String UA_COMPANION_READY = "ua_companion_ready";
	/**
	 * Held in a static field, so the listener object passed to PromotionImpl stays referenced for
	 * as long as the class is loaded.
	 */
	private static Promotion.EngagementListener engagementListener;
	/**
	 * This queue and handlersToBeProcessed are filled together by storeSchemeAndHandler, so the
	 * entries at the same position belong to one call.
	 */
	private static Queue<C2SModuleArgument> schemesToBeProcessed = new LinkedList<C2SModuleArgument>();
	private static Queue<C2SModuleCompletionHandler> handlersToBeProcessed = new LinkedList<C2SModuleCompletionHandler>();
	/**
	 * Written only by the coupon listener with the SDK error code, then compared by ConsumeCoupon
	 * to pick its return value; it starts at 0.
	 */
	private static int resultConsumeCoupon = 0;
	/**
	 * Set by SetReady; while it is false, ConsumeCoupon fails with FailOperation before it reaches
	 * the SDK.
	 */
	private static boolean readyToDoEngagement = false;
	/**
	 * The engagement parameters cached at the last START event; END events read it back, so an END
	 * with no earlier START sees null.
	 */
	private static C2SModuleArgument engageStartArg = null;
	/**
	 * Set by the constructor; while it is null, ProcessScheme queues its input instead of calling
	 * processUri.
	 */
	private static C2SModuleEngagement instance = null;
	private static boolean isShowLog = false;

	/**
	 * The registered deserializer builds C2SModuleArgument from JSON; every String overload parses
	 * through this instance.
	 */
	public static Gson gson =		// make custom gson object to handle C2SModuleArgument class
			new GsonBuilder()
			.registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer())
			.create() ;

	private static void storeSchemeAndHandler(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		schemesToBeProcessed.add(argument);
		handlersToBeProcessed.add(handler);
	}

	/**
	 * Walks both queues in step and stops at the end of the shorter one, so each scheme is
	 * processed with the handler queued beside it.
	 */
	private void handleScheme() {
		Iterator<C2SModuleArgument> argumentIter = schemesToBeProcessed.iterator();
		Iterator<C2SModuleCompletionHandler> handlerIter = handlersToBeProcessed.iterator();

		while (argumentIter.hasNext() && handlerIter.hasNext()) {
			C2SModuleArgument argument = argumentIter.next();
			C2SModuleCompletionHandler handler = handlerIter.next();

			ProcessScheme(argument, handler);
		}
	}

	/**
	 * Each constant carries the fixed text used as the message of the C2SModuleError it goes with.
	 */
	private enum ERROR_MESSAGE {
		INVALID_JSON_FORMAT("Invalid json format."),
		INVALID_ARGUMENT("Invalid argument."),
		FAILED_OPERATION("Failed operation.");

		ERROR_MESSAGE(String messageVal) {
			setValue(messageVal);
		}

		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Publishes this instance before the queued schemes are replayed, so ProcessScheme sees a
	 * non-null instance and calls processUri rather than queuing them a second time.
	 */
	public C2SModuleEngagement() {
		instance = this;

		handleScheme();
	}

	/**
	 * A null or empty string becomes a null argument and gets InvalidArg. Unparsable JSON gets
	 * InvalidJsonFormat and goes no further. The message is the ERROR_MESSAGE value, such as
	 * "Invalid json format.".
	 */
	public static C2SModuleError ProcessScheme(String arg) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(ERROR_MESSAGE.INVALID_JSON_FORMAT.getValue(),C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}

		return ProcessScheme(argument, null);
	}

	/**
	 * Same parsing as the one-argument form, except the handler is passed on; a null handler is
	 * replaced by the default in the main overload.
	 */
	public static C2SModuleError ProcessScheme(String arg, C2SModuleCompletionHandler handler) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(ERROR_MESSAGE.INVALID_JSON_FORMAT.getValue(),C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}
		return ProcessScheme(argument, handler);
	}

	public static C2SModuleError ProcessScheme(C2SModuleArgument arg) {
		return ProcessScheme(arg, null);
	}

	/**
	 * The default handler forwards to the delegate under EngagementProcessScheme, and it is what
	 * gets queued when no instance exists yet.
	 */
	public static C2SModuleError ProcessScheme(C2SModuleArgument arg, C2SModuleCompletionHandler h) {

		if (h == null) {
			h = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, result, error);
				}
			};
		}

		if (arg == null) {
			return new C2SModuleError(ERROR_MESSAGE.INVALID_ARGUMENT.getValue(),C2SModuleError.Code.InvalidArg);
		}

		// The scheme is the only value that drives processing; an empty or missing scheme is
		// rejected with InvalidArg before anything is queued.
		String scheme = arg.getString("scheme");
		String sourceApp = null;

		if (arg.getString("data") != null) {
			sourceApp = arg.getString("data");
		}

		if (TextUtils.isEmpty(scheme)) {
			return new C2SModuleError(ERROR_MESSAGE.INVALID_ARGUMENT.getValue(),C2SModuleError.Code.InvalidArg);
		}

		// not created yet: keep the scheme until the constructor handles it
		if (instance == null) {
			storeSchemeAndHandler(arg, h);
			return new C2SModuleError();
		}

		// Once an instance exists, the scheme goes straight to the SDK, and the method returns an
		// empty C2SModuleError right after the call.
		PromotionImpl.INSTANCE.processUri(scheme);

		return new C2SModuleError();
	}

	/**
	 * Unlike the ProcessScheme overloads, a parse failure here uses the exception's own message
	 * instead of the fixed "Invalid json format." text.
	 */
	public static C2SModuleError ConsumeCoupon(String arg) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}
		return ConsumeCoupon(argument, null);
	}

	public static C2SModuleError ConsumeCoupon(String arg, C2SModuleCompletionHandler handler) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}
		return ConsumeCoupon(argument, handler);
	}

	public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg) {
		return ConsumeCoupon(arg, null);
	}

	/**
	 * Steps run in order: default handler, null check, ready check, handler registration, couponId
	 * check, SDK call, then a return value based on the last recorded result.
	 */
	public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg, C2SModuleCompletionHandler h) {


		if (h == null) {
			h = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, result, error);
				}
			};
		}

		if (arg == null) {
			return new C2SModuleError(ERROR_MESSAGE.INVALID_ARGUMENT.getValue(),C2SModuleError.Code.InvalidArg);
		}

		// SetReady sets this flag, so a coupon request made before SetReady gets FailOperation and
		// the SDK is never called.
		if (!readyToDoEngagement) {
			return new C2SModuleError(ERROR_MESSAGE.FAILED_OPERATION.getValue(),C2SModuleError.Code.FailOperation);
		}

		// The handler is stored under EngagementConsumeCoupon so that the Pop in the coupon
		// listener can find it and deliver the result.
		C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementConsumeCoupon, h);
		String couponId = arg.getString("couponId");
		String queryData = null;

		if(!TextUtils.isEmpty(arg.getString("queryData"))) {
			queryData = arg.getString("queryData");
		}
		if (TextUtils.isEmpty(couponId)) {
			return new C2SModuleError(ERROR_MESSAGE.INVALID_ARGUMENT.getValue(),C2SModuleError.Code.InvalidArg);
		}

		// The JSON message built in the listener reaches the caller through the stored handler,
		// not through this method's return value.
		PromotionImpl.INSTANCE.consumeCoupon(couponId, new HiveUserEngagement.CouponListener() {
			@Override
			public void onCouponConsume(ResultAPI result, int code, String data) {
				// Recording the error code lets the check after consumeCoupon read it; that check
				// sees this call's code only if the listener has already run.
				C2SModuleEngagement.resultConsumeCoupon = result.getErrorCode();
				C2SModuleArgument argument = new C2SModuleArgument();

				// On success, the SDK's own code and data are passed through; any other result is
				// reported as code 501 with the message "Not initialized".
				if(result.getCode() == ResultAPI.Code.Success) {
					argument.putData("code", code);
					argument.putData("message", data);
				} else {
					argument.putData("code", 501);
					argument.putData("message", "Not initialized");
				}

				// An empty C2SModuleError goes with both outcomes, so the caller tells success
				// from failure by the "code" value in the argument.
				C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon, argument, new C2SModuleError());
			}
		});

		// When the callback has not run by this point, the result comes from the previous coupon
		// call, or from the initial 0.
		if (resultConsumeCoupon == ResultAPI.Code.Success.getValue()) {
			return new C2SModuleError();
		} else {
			return new C2SModuleError(ERROR_MESSAGE.FAILED_OPERATION.getValue(),C2SModuleError.Code.FailOperation);
		}
	}


	public static C2SModuleError SetReady(String arg) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}
		return SetReady(argument, null);
	}

	public static C2SModuleError SetReady(String arg, C2SModuleCompletionHandler handler) {

		C2SModuleArgument argument;
		if (arg != null && !arg.isEmpty()) {
			try {
				argument = gson.fromJson(arg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
			}
		} else {
			argument = null;
		}
		return SetReady(argument, handler);
	}

	public static C2SModuleError SetReady(C2SModuleArgument arg) {
		return SetReady(arg, null);
	}

	/**
	 * Each call replaces the engagement listener and the IAP v4 lifecycle listener, and returns an
	 * empty C2SModuleError without reading its arguments.
	 */
	public static C2SModuleError SetReady(C2SModuleArgument arg, final C2SModuleCompletionHandler h) {
		engagementListener = new Promotion.EngagementListener() {
			@Override
			public void onEngagement(ResultAPI result, Promotion.EngagementEventType eventType, Promotion.EngagementEventState state, JSONObject paramDic) {
				C2SModuleArgument paramArg = new C2SModuleArgument();

				// If convert throws, paramArg keeps the empty argument created above, so the event
				// is still handled with no parameters.
				try {
					paramArg = paramArg.convert(paramDic);
					LoggerImpl.INSTANCE.i(LOG_TAG,"SetReady, paramDic : " + paramArg.toJSONObject().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				engagementStartAndEndProc(eventType, state, paramArg);

			}
		};
		// The listener has to be in place before engagement is marked ready, so that events
		// released by setEngagementReady reach it.
		PromotionImpl.INSTANCE.setEngagementListener(engagementListener);
		PromotionImpl.INSTANCE.setEngagementReady(true);
		readyToDoEngagement = true;

		// IAP v4 lifecycle results reach the delegate under the EngagementProcessScheme api, not
		// under an IAP api.
		C2SModuleInappV4.setIAPV4LifecycleListener(new C2SModuleCompletionHandler() {
			@Override
			public void onComplete (C2SModuleArgument result, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, result, error);
			}
		});

		return new C2SModuleError();
	}

	/**
	 * START events go to the delegate as EngagementStart, unless they are game-host EVENTs. END
	 * events go out under the api chosen by getC2SModuleApi, with some promotion states filtered.
	 */
	private static void engagementStartAndEndProc(Promotion.EngagementEventType eventType, Promotion.EngagementEventState state, C2SModuleArgument paramArg) {
		String engagementApi = getApiFromEngagementEventType(eventType);
		C2SModuleArgument sendParamArg = new C2SModuleArgument();
		if (state == Promotion.EngagementEventState.START) {
			LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement engagementStartAndEndProc, event start");
			// paramDic is passed as null at START, so the result is a new argument that wraps the
			// engagement parameters under "engagementArg", or the flattened game argument.
			sendParamArg = attachResultToEngagementParamDictionary(eventType, state, null, getEngagementParamArg(engagementApi, state, paramArg));

			String host = "";
			try {
				host = paramArg.getString("host");
			} catch (Exception e) {
			}

			if (eventType == Promotion.EngagementEventType.EVENT && !TextUtils.isEmpty(host) && host.equals("game")) { //if scheme event game condition, only send to game, not send to ua
				LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement engagementStartAndEndProc, event start, game host!");
			} else {
				LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement engagementStartAndEndProc, event start, not game host");
				delegate.C2SModuleResult(C2SModuleApi.EngagementStart, sendParamArg, null);
			}

		} else if (state == Promotion.EngagementEventState.END) {
			LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement engagementStartAndEndProc, event end");
			// At END, getEngagementParamArg returns the cached START parameters, so
			// "engagementArg" in the END payload holds what was built at START.
			sendParamArg = attachResultToEngagementParamDictionary(eventType, state, paramArg, getEngagementParamArg(engagementApi, state, paramArg));

			if ( getC2SModuleApi(eventType) == C2SModuleApi.PromotionShow) {
				try {
					// For PromotionShow, an END whose state is "open" is not reported; if reading
					// the state throws, the catch still reports it.
					if ( !TextUtils.isEmpty(sendParamArg.getString("state")) && sendParamArg.getString("state").equals("open") ) {
						LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement engagementStartAndEndProc, C2SModuleApi.PromotionShow state open, not send callback");
					} else {
						// When an offerwall state is present it is kept and the generic "state"
						// key is removed, so only one state key reaches the delegate.
						if ( sendParamArg.containsKey("offerwallState") ) {
							sendParamArg.remove("state");
						}
						delegate.C2SModuleResult(getC2SModuleApi(eventType), sendParamArg, null);
					}
				} catch (Exception e) {
					delegate.C2SModuleResult(getC2SModuleApi(eventType), sendParamArg, null);
				}
			} else if ( getC2SModuleApi(eventType) == C2SModuleApi.HivePromotionShow ) {
				try {
					if ( sendParamArg.containsKey("offerwallState") ) {
						sendParamArg.remove("offerwallState");
					}
				} catch (Exception e) {}
				delegate.C2SModuleResult(getC2SModuleApi(eventType), sendParamArg, null);
			}
			else {
				delegate.C2SModuleResult(getC2SModuleApi(eventType), sendParamArg, null);
			}
		}
	}

	/**
	 * Only the types listed here map to a delegate api; every other type, the IAP events among
	 * them, falls through to EngagementEnd.
	 */
	private static C2SModuleApi getC2SModuleApi(Promotion.EngagementEventType eventType) {
		LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement getC2SModuleApi");

		if(eventType == Promotion.EngagementEventType.AUTH_LOGIN_VIEW) {
			return C2SModuleApi.SnsLogin;
		} else if(eventType == Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW) {
			return C2SModuleApi.SnsShow;
		} else if(eventType == Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW) {
			return C2SModuleApi.SnsShow;
		} else if(eventType == Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW) {
			return C2SModuleApi.SnsShow;
		} else if(eventType == Promotion.EngagementEventType.PROMOTION_VIEW) {
			// Both promotion and offerwall views choose HivePromotionShow when the inherited
			// hivePromotion field is non-null, and PromotionShow otherwise.
			if ( hivePromotion != null )
				return C2SModuleApi.HivePromotionShow;
			else
				return C2SModuleApi.PromotionShow;
		} else if(eventType == Promotion.EngagementEventType.OFFERWALL_VIEW) {
			if ( hivePromotion != null )
				return C2SModuleApi.HivePromotionShow;
			else
				return C2SModuleApi.PromotionShow;
		} else if(eventType == Promotion.EngagementEventType.COUPON) {
			return C2SModuleApi.EngagementConsumeCoupon;
		} else if (eventType == Promotion.EngagementEventType.COMPANION) {
			return C2SModuleApi.PromotionCompanion;
		} else if (eventType == Promotion.EngagementEventType.EVENT) {
			return C2SModuleApi.EngagementGameScheme;
		}
		LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement getC2SModuleApi not supportAPI");
		return C2SModuleApi.EngagementEnd;
	}

	/**
	 * Gives the SDK interwork api string for an event type, used as "type" in the engagement
	 * parameters; EVENT and any unlisted type give "".
	 */
	private static String getApiFromEngagementEventType(Promotion.EngagementEventType type) {
		LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement getApiFromEngagementEventType");
		if(type == Promotion.EngagementEventType.AUTH_LOGIN_VIEW) {
			return HiveUserEngagement.InterworkApi.AUTHLOGIN.getValue();
		} else if(type == Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW) {
			return HiveUserEngagement.InterworkApi.SOCIALINQUIRY.getValue();
		} else if(type == Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW) {
			return HiveUserEngagement.InterworkApi.SOCIALMYINQUIRY.getValue();
		} else if(type == Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW) {
			return HiveUserEngagement.InterworkApi.SOCIALPROFILE.getValue();
		} else if(type == Promotion.EngagementEventType.PROMOTION_VIEW) {
			return HiveUserEngagement.InterworkApi.PROMOTIONSHOW.getValue();
		} else if(type == Promotion.EngagementEventType.OFFERWALL_VIEW) {
			return HiveUserEngagement.InterworkApi.OFFERWALLSHOW.getValue();
		} else if(type == Promotion.EngagementEventType.COUPON) {
			return HiveUserEngagement.InterworkApi.PROMOTIONCOUPON.getValue();
		} else if(type == Promotion.EngagementEventType.IAP_UPDATED) {
			return HiveUserEngagement.InterworkApi.IAPUPDATED.getValue();
		} else if(type == Promotion.EngagementEventType.IAP_PURCHASE) {
			return HiveUserEngagement.InterworkApi.IAPPURCHASE.getValue();
		} else if(type == Promotion.EngagementEventType.IAP_PROMOTE) {
			return HiveUserEngagement.InterworkApi.IAPPROMOTE.getValue();
		} else if(type == Promotion.EngagementEventType.COMPANION) {
			return HiveUserEngagement.InterworkApi.PROMOTIONCOMPANION.getValue();
		} else {
			LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement getApiFromEngagementEventType not supportEvent");
			return "";
		}
	}

	/**
	 * Builds {"type": api, "params": {...}} at START. At END it returns the cached START argument,
	 * which can be null. Any exception is logged, and the result built so far is returned.
	 */
	private static C2SModuleArgument getEngagementParamArg(String api, Promotion.EngagementEventState state, C2SModuleArgument paramArg) {
		LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement getEngagementParamArg");
		C2SModuleArgument result = new C2SModuleArgument();
		result.put("type",api);
		try {
			JSONObject paramJson = null;

			// An empty params object is put in first, so the result still has "params" when
			// paramArg is null or when copying fails.
			result.put("params",new JSONObject());
			if (state== Promotion.EngagementEventState.START) {
				if (paramArg != null) {
					paramJson = new JSONObject(paramArg);
					
					LoggerImpl.INSTANCE.iL(LOG_TAG,"C2SModuleEngagement getEngagementParamArg paramJson : " + paramJson);
					LoggerImpl.INSTANCE.iR(LOG_TAG,"C2SModuleEngagement getEngagementParamArg paramJson : ");
					// A scheme without a host is lifted to the top level and left out of params.
					// For example, {scheme:"s", k:"v"} becomes {type, scheme:"s", params:{k:"v"}}.
					if (paramJson.has("scheme") && !paramJson.has("host")) {
						result.put("scheme", paramJson.get("scheme"));
						paramJson.remove("scheme");
					}
					C2SModuleArgument params = new C2SModuleArgument();
					Iterator<?> iterator = paramJson.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						params.put(key, paramJson.get(key));
					}
					result.put("params", params);
					
				}
			} else if (state == Promotion.EngagementEventState.END) {
				return engageStartArg;
			}

		} catch ( Exception e ){
			LoggerImpl.INSTANCE.w(LOG_TAG,"C2SModuleEngagement getEngagementParamArg exception : " + e.toString());

		}
		return result;
	}

	/**
	 * Produces the payload sent to the delegate. It also keeps engageStartArg up to date: every
	 * START replaces it, and an END for an EVENT may return it as the whole payload.
	 */
	private static C2SModuleArgument attachResultToEngagementParamDictionary(Promotion.EngagementEventType eventType, Promotion.EngagementEventState state, C2SModuleArgument paramDic, C2SModuleArgument engageParam) {
		LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement attachResultToEngagementParamDictionary");

		String host = "";
		C2SModuleArgument paramArg = null;

		if (engageParam == null) {
			engageParam = new C2SModuleArgument();
		} else {
			// Only a START EVENT whose params host is "game" is rewritten; for any other host, the
			// engagement parameters pass through unchanged.
			if (state == Promotion.EngagementEventState.START && eventType == Promotion.EngagementEventType.EVENT) {
				C2SModuleArgument attachParams = null;
				try {
					attachParams = (C2SModuleArgument)engageParam.get("params");
					host = attachParams.getString("host");

					// The game form flattens the parameters to host, scheme and path, and parses
					// "param" into a "query" map. For example, param "a=1&b=2" becomes query
					// {a:"1", b:"2"}.
					if (host.equals("game")) {
						paramArg = new C2SModuleArgument();
						engageParam = paramArg;

						paramArg.putData("host", attachParams.getString("host"));
						paramArg.putData("scheme", attachParams.getString("scheme"));
						paramArg.putData("path", attachParams.getString("path"));
						paramArg.putData("query", getParamsToKeyAndValue(attachParams.getString("param")));
					}
				} catch (Exception e) {
					LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement attachResultToEngagementParamDictionary exception1 : " + e.toString());
				}

			}
		}
		C2SModuleArgument paramDicArg = null;
		// A null paramDic, as at START, wraps the engagement parameters under "engagementArg";
		// otherwise the payload starts as a copy of paramDic.
		if (paramDic == null) {
			paramDicArg = new C2SModuleArgument();
			paramDicArg.put("engagementArg",engageParam);
		} else {
			// Removing "scheme" changes the caller's paramDic in place, before the copy is made;
			// EVENT payloads keep their scheme.
			if ( eventType != Promotion.EngagementEventType.EVENT ) {
				if ( paramDic.containsKey("scheme") ) {
					paramDic.remove("scheme");
				}
			}
			paramDicArg = new C2SModuleArgument(paramDic);
		}

		// Caching at START is what gives END its engagement parameters, through
		// getEngagementParamArg and through the game check below.
		if (state == Promotion.EngagementEventState.START) {
			LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement attachResultToEngagementParamDictionary, cache start arg");
			C2SModuleArgument startPara = new C2SModuleArgument();
			startPara = engageParam;
			engageStartArg = startPara;
		} else if (state == Promotion.EngagementEventState.END) {
			if (eventType == Promotion.EngagementEventType.EVENT) {
				if (engageStartArg != null) {
					try {
						// When the cached START argument is the flattened game form, the END
						// payload is that cached argument, not the END parameters.
						if (engageStartArg.getString("host").equals("game")) {
							LoggerImpl.INSTANCE.i(LOG_TAG,"C2SModuleEngagement attachResultToEngagementParamDictionary, set game attach");
							paramDicArg = engageStartArg;
						}
					} catch (Exception e) {
						// If the host lookup throws, for example on a non-game start argument with
						// no host, the payload falls back to a copy of paramDic.
						paramDicArg = new C2SModuleArgument(paramDic);
					}
				}
			} else {
				// Non-EVENT END payloads carry the START engagement parameters under
				// "engagementArg", next to the END parameters.
				paramDicArg.put("engagementArg",engageParam);
			}
		}

		return paramDicArg;
	}

	/**
	 * Parses a query string into a map of strings, without URL-decoding. For example,
	 * "a=1&b&c=2=3" gives {a:"1"}, because only pairs that split into exactly two parts are kept.
	 */
	private static C2SModuleArgument getParamsToKeyAndValue(String query) {
		C2SModuleArgument qureyResult = new C2SModuleArgument();

		if (!TextUtils.isEmpty(query)) {
			String[] main_s = query.split("&");
			if (main_s.length > 0) {
				for (int i = 0; i < main_s.length; ++i) {
					String[] keyValue = main_s[i].split("=");
					if (keyValue.length == 2) {
						try {
							qureyResult.putData(keyValue[0], keyValue[1]);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		return qureyResult;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean getLogged() {
		return isShowLog;
	}

	public static void setLogged(boolean isLog) {
		isShowLog = isLog;
	}

	/**
	 * Writes to logcat only after setLogged(true); by default nothing is written.
	 */
	public static void LogD(String msg) {
		if(isShowLog)
			Log.d("C2SModuleEngagement", msg);
	}

	/**
	 * The lifecycle hooks are empty, so this module does no work on activity events.
	 */
	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	}

	@Override
	public void onStartInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}	
}
