/*
 * Bridges Unity C# calls to the IAPV4 in-app purchase singleton and returns each asynchronous
 * result to Unity as a JSON string. Each CS_ method starts an IAPV4 request with an anonymous
 * listener that captures the target game object and method names. The listener turns the ResultAPI
 * and its payload into JSON through getResultAPIData plus a type-specific builder
 * (sendProductInfo, sendReceipt, sendReceiptList, sendBalance, or inline code), and
 * sendMessageToUnity delivers it. Delivery uses UnityPlayer.UnitySendMessage, looked up by
 * reflection in the constructor and kept in a static field, so an instance must be constructed
 * before any result can reach Unity. The three Show methods post their IAPV4 call to the most
 * recent activity's UI thread; the other calls reach IAPV4 directly from the calling thread.
 */
package com.daldavel.module.inappv4;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every CS_ method except the static CS_IapV4GetVersion is a synchronized instance method, but the
 * lock covers only the call that starts the request. Listener bodies are separate methods that run
 * later, outside that lock, on whatever thread IAPV4 invokes them from.
 */
public class InAppV4UnityPlugin {
	/**
	 * onProcessUri compares the incoming URI against this exact string with equals before it
	 * forwards a lifecycle message to Unity; any other URI is only logged.
	 */
	private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";
	/**
	 * Every constructor run reassigns this field, so calling new directly replaces the object that
	 * getInstance previously returned.
	 */
	private static InAppV4UnityPlugin instance = null;
	
	/**
	 * This field is static so that sendMessageToUnity works from any instance. It stays null until
	 * a lookup succeeds, and while it is null every send is skipped after its log line.
	 */
	private static Method method_unitySendMessage;
	
	/**
	 * Besides registering itself as the shared instance, the constructor performs the reflection
	 * lookup that every later result delivery depends on.
	 */
	public InAppV4UnityPlugin() {
		super();
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp Constructor");
		InAppV4UnityPlugin.instance = this;

		// A failure here, such as the Unity player class being absent from the classpath, is
		// logged as a warning and does not fail construction.
		try {
			// UnityPlayer.UnitySendMessage(gameObject, method, message), looked up by reflection
			Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");

			// The field is assigned only when getMethod succeeds, so if this lookup throws, a
			// method found by an earlier construction is kept.
			method_unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", new Class[] {String.class, String.class, String.class});

		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("InAppV4UnityPlugin exception : " + e.toString());
		}
	}

	/**
	 * The first call creates the instance, which also runs the reflection lookup. Later calls
	 * return that same object unless the constructor is run again elsewhere.
	 */
	public static InAppV4UnityPlugin getInstance() {
		if(InAppV4UnityPlugin.instance == null) {
			InAppV4UnityPlugin.instance = new InAppV4UnityPlugin();
		}
		return InAppV4UnityPlugin.instance;
	}
	
	/**
	 * The from argument only labels log lines. unityObject, functionName and msg become
	 * UnitySendMessage's three String arguments in that order.
	 */
	private void sendMessageToUnity(final String from, final String unityObject, final String functionName, final String msg) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, sendMessageToUnity (" + from + ")");
		
		if(InAppV4UnityPlugin.method_unitySendMessage != null) {
			try {
				// The call passes a null receiver, which reflection accepts only for a static
				// method. Any invocation exception is caught and logged, so a failed delivery
				// never propagates back into the IAPV4 listener that called this method.
				InAppV4UnityPlugin.method_unitySendMessage.invoke(null, new Object[] {unityObject, functionName, msg});
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, sendMessageToUnity exception (" + from + ") : " + e.toString());
			}
		}
	}
	
	/**
	 * Every ResultAPI-based listener uses this gate. If the result or either Unity target name is
	 * null, the listener logs and sends nothing, so Unity receives no callback at all.
	 */
	private boolean canSendMessageToUnity(ResultAPI resultAPI, String closeCallbackGameObject, String closeCallback) {
		return resultAPI != null && closeCallbackGameObject != null && closeCallback != null;
	}
	
	/**
	 * The builder nests the three status fields under a single iapResult key, giving the shape
	 * {"iapResult":{"result":...,"errorCode":...,"errorMessage":...}} that each caller extends
	 * with top-level keys. result takes getErrorCode(), while errorCode takes
	 * getCode().getValue().
	 */
	private JSONObject getResultAPIData(ResultAPI resultAPI) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData");
		JSONObject iapResult = new JSONObject();
		try {
			JSONObject resultAPIData = new JSONObject();
			resultAPIData.put("result", resultAPI.getErrorCode());
			resultAPIData.put("errorCode", resultAPI.getCode().getValue());
			resultAPIData.put("errorMessage", resultAPI.getErrorMessage());
			
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData : " + resultAPIData.toString());
			iapResult.put("iapResult", resultAPIData);
		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, getResultAPIData exception : " + e.toString());
			// A null resultAPI makes the first getter throw, and that exception or any other lands
			// here. Callers then find a null object, and none of them sends a message.
			iapResult = null;
		}
		return iapResult;
	}
	
	// C# External Method Implementation for Unity
	public static String CS_IapV4GetVersion() {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetVersion");
		// The method is static and independent of the instance, so it can be called before
		// getInstance and never triggers the reflection lookup.
		return InAppV4Util.getInstance().getSdkVersion();
	}

	/**
	 * The InAppV4Util setup call below runs before every connect request. The listener replies
	 * with iapResult, numOfMarketList and marketList, where each array element is an IAPV4Type's
	 * getValue().
	 */
	public synchronized void CS_IapV4MarketConnectUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity");
		InAppV4Util.getInstance().setWechatPay();
		IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
			@Override
			public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketList) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
				// This object is built before the null checks. If resultAPI is null it comes back
				// null, and canSendMessageToUnity below also fails, so nothing is sent.
				JSONObject callbackDataJson = getResultAPIData(resultAPI);
				JSONArray jsonArray = new JSONArray();

				if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
					// A zero error code is the only success case. For a list of two markets, for
					// example, the payload gets numOfMarketList 2 and a two-element marketList,
					// while a null or empty list gets 0 and [].
					if(resultAPI.getErrorCode() == 0) {
						try {
							if(marketList != null && marketList.size() != 0) {
								for(int i = 0; i<marketList.size(); i++) {
									jsonArray.put(marketList.get(i).getValue());
								}

								callbackDataJson.put("numOfMarketList", marketList.size());
								callbackDataJson.put("marketList", jsonArray);
							}
							else {
								callbackDataJson.put("numOfMarketList", 0);
								callbackDataJson.put("marketList", jsonArray);
							}
						}
						catch (Exception e) {
							LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(success case) : " + e.toString());
						}
                    }
					else {
						// On failure the two keys are still written as 0 and [], so Unity sees the
						// same shape as on success, with the error carried in iapResult.
						try {
							callbackDataJson.put("numOfMarketList", 0);
							callbackDataJson.put("marketList", jsonArray);
						}
						catch (Exception e) {
							LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(fail case) : " + e.toString());
						}
					}
					
					// If one of the puts above threw, its catch only logged, so the message still
					// goes out with iapResult and without the missing keys.
					if(callbackDataJson != null) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
						sendMessageToUnity("CS_IapV4MarketConnectUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
					}
					else {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson is null");
					}
				}
				else {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, resultData or unityObject is null");
				}
			}
		});
	}

	/**
	 * A null or empty pid array reaches getMarketProductInfo as null rather than as an empty list.
	 * A non-empty array is copied in order, duplicates included.
	 */
	public synchronized void CS_IapV4GetMarketProductInfoUnity(String[] marketPidList, final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity");
		ArrayList<String> marketPidArray = null;
		if(marketPidList != null && marketPidList.length > 0) {
			marketPidArray = new ArrayList<String>();
			Collections.addAll(marketPidArray, marketPidList);
		}
		
		IAPV4.INSTANCE.getMarketProductInfo(marketPidArray, new IAPV4.IAPV4ProductInfoListener() {
			@Override
			public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int productVersion) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity, onIAPV4ProductInfo");
				sendProductInfo(resultAPI, productList, productVersion, closeCallbackGameObject, closeCallback);
			}
		});

	}

	/**
	 * The product list is delivered through sendProductInfo, so this payload has the same shape as
	 * the other product queries.
	 */
	public synchronized void CS_IapV4GetProductInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity");
		IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
			@Override
			public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int productVersion) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity, onIAPV4ProductInfo");
				sendProductInfo(resultAPI, productList, productVersion, closeCallbackGameObject, closeCallback);
			}
		});
	}

	/**
	 * Subscription products go through sendProductInfo as well, so Unity parses them exactly like
	 * the other product-info results.
	 */
	public synchronized void CS_IapV4GetSubscriptionProductInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity");
		IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
			@Override
			public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int productVersion) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity, onIAPV4ProductInfo");
				sendProductInfo(resultAPI, productList, productVersion, closeCallbackGameObject, closeCallback);
			}
		});
	}

	/**
	 * All three product-info listeners share this builder, so their payloads match: iapResult,
	 * then productInfo holding one thirteen-field object per product in list order, then
	 * numOfProduct. The key iconUrl is filled from getIconURL.
	 */
	private void sendProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int productVersion, String closeCallbackGameObject, String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo");
		JSONObject callbackDataJson = getResultAPIData(resultAPI);
		JSONArray jsonArray = new JSONArray();
		
		if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
			// With a zero error code and three products, numOfProduct is 3 and productInfo has
			// three objects. An empty or null list, or a nonzero code, gives [] and 0.
			if(resultAPI.getErrorCode() == 0) {
				try {
					if(productList != null && productList.size() != 0) {
						for(int i = 0; i<productList.size(); i++) {
							JSONObject productInfoJson = new JSONObject();
							productInfoJson.put("productType", productList.get(i).getProductType());
							productInfoJson.put("marketPid", productList.get(i).getMarketPid());
							productInfoJson.put("currency", productList.get(i).getCurrency());
							productInfoJson.put("price", productList.get(i).getPrice());
							productInfoJson.put("displayPrice", productList.get(i).getDisplayPrice());
							productInfoJson.put("title", productList.get(i).getTitle());
							productInfoJson.put("description", productList.get(i).getDescription());
							productInfoJson.put("originalJson", productList.get(i).getOriginalJson());
							productInfoJson.put("displayOriginalPrice", productList.get(i).getDisplayOriginalPrice());
							productInfoJson.put("originalPrice", productList.get(i).getOriginalPrice());
							productInfoJson.put("iconUrl", productList.get(i).getIconURL());
							productInfoJson.put("coinsReward", productList.get(i).getCoinsReward());
							productInfoJson.put("originalMarketJson", productList.get(i).getOriginalMarketJson());
							jsonArray.put(productInfoJson);
						}
						callbackDataJson.put("productInfo", jsonArray);
						callbackDataJson.put("numOfProduct", productList.size());
					}
					else {
						callbackDataJson.put("productInfo", jsonArray);
						callbackDataJson.put("numOfProduct", 0);
					}
				}
				catch (Exception e) {
					// An exception inside the loop jumps here before either top-level put runs, so
					// the message is sent with only iapResult.
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(success case) : " + e.toString());
				}
			}
			else {
				try {
					callbackDataJson.put("productInfo", jsonArray);
					callbackDataJson.put("numOfProduct", 0);
				}
				catch (Exception e) {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(fail case) : " + e.toString());
				}
			}
			
			// The object is null only when getResultAPIData failed. In that case the puts above
			// threw into their catches, and this check keeps the message from being sent.
			if(callbackDataJson != null) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson : " + callbackDataJson.toString());
				sendMessageToUnity("sendProductInfo", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
			}
			else {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson is null");
			}
		}
		else {
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, resultData or unityObject is null");
		}
	}

	/**
	 * developerPayload is passed through unchanged, and the outcome comes back through
	 * sendReceipt.
	 */
	public synchronized void CS_IapV4PurchaseUnity(String marketPid, String developerPayload, final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity");
		IAPV4.INSTANCE.purchase(marketPid, developerPayload, new IAPV4.IAPV4PurchaseListener() {
			@Override
			public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt receipt) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity, onIAPV4Purchase");
				sendReceipt(resultAPI, receipt, closeCallbackGameObject, closeCallback);
			}
		});
	}
	
	/**
	 * Both pids are forwarded as given to purchaseSubscriptionUpdate. The result uses the same
	 * receipt payload as a one-time purchase.
	 */
	public synchronized void CS_IapV4PurchaseSubscriptionUnity(String oldMarketPid, String newMarketPid, String developerPayload, final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity");
		IAPV4.INSTANCE.purchaseSubscriptionUpdate(oldMarketPid, newMarketPid, developerPayload, new IAPV4.IAPV4PurchaseListener() {
			@Override
			public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt receipt) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity, onIAPV4Purchase");
				sendReceipt(resultAPI, receipt, closeCallbackGameObject, closeCallback);
			}
		});
	}
	
	public synchronized void CS_IapV4PurchaseSubscriptionWithParamUnity(String jsonPurchaseParam, final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionWithParamUnity");
		// All purchase parameters come from a single JSON string that the builder parses. The
		// result then goes through sendReceipt like the other purchase calls.
		IAPV4.IAPV4PurchaseParam purchaseParam = new IAPV4.IAPV4PurchaseParam.Builder().setFromJson(jsonPurchaseParam).build();
		IAPV4.INSTANCE.purchaseSubscription(purchaseParam, new IAPV4.IAPV4PurchaseListener() {
			@Override
			public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt receipt) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity, onIAPV4Purchase");
				sendReceipt(resultAPI, receipt, closeCallbackGameObject, closeCallback);
			}
		});
	}

	/**
	 * Here receiptInfo is a single object, not an array, and it is always attached. It holds five
	 * receipt-level fields followed by the same thirteen product fields that sendProductInfo
	 * writes.
	 */
	private void sendReceipt(ResultAPI resultAPI, IAPV4.IAPV4Receipt receiptInfo, String closeCallbackGameObject, String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt");
		JSONObject callbackDataJson = getResultAPIData(resultAPI);
		JSONObject receiptInfoJson = new JSONObject();
		
		if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
			// A success code with a null receipt, like any nonzero code, leaves receiptInfo as an
			// empty {}.
			if(resultAPI.getErrorCode() == 0 && receiptInfo != null) {
				try {
					receiptInfoJson.put("type", receiptInfo.getType().getValue());
					receiptInfoJson.put("iapPayload", receiptInfo.getIapPayload());
					receiptInfoJson.put("quantity", receiptInfo.getQuantity());
					receiptInfoJson.put("bypassInfo", receiptInfo.getBypassInfo());
					receiptInfoJson.put("hiveiapReceipt", receiptInfo.getHiveiapReceipt());
					receiptInfoJson.put("productType", receiptInfo.getProduct().getProductType());
					receiptInfoJson.put("marketPid", receiptInfo.getProduct().getMarketPid());
					receiptInfoJson.put("currency", receiptInfo.getProduct().getCurrency());
					receiptInfoJson.put("price", receiptInfo.getProduct().getPrice());
					receiptInfoJson.put("displayPrice", receiptInfo.getProduct().getDisplayPrice());
					receiptInfoJson.put("title", receiptInfo.getProduct().getTitle());
					receiptInfoJson.put("description", receiptInfo.getProduct().getDescription());
					receiptInfoJson.put("originalJson", receiptInfo.getProduct().getOriginalJson());
					receiptInfoJson.put("displayOriginalPrice", receiptInfo.getProduct().getDisplayOriginalPrice());
					receiptInfoJson.put("originalPrice", receiptInfo.getProduct().getOriginalPrice());
					receiptInfoJson.put("iconUrl", receiptInfo.getProduct().getIconURL());
					receiptInfoJson.put("coinsReward", receiptInfo.getProduct().getCoinsReward());
					receiptInfoJson.put("originalMarketJson", receiptInfo.getProduct().getOriginalMarketJson());
				}
				catch (Exception e) {
					// If a getter throws partway, the fields put before it stay in
					// receiptInfoJson, and that partial object is still attached below.
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(success case) : " + e.toString());
				}
			}
			
			try {
				// This put sits outside the success branch, so failures carry an empty receiptInfo
				// too. If callbackDataJson is null, the put throws, the catch logs it, and the
				// null check below skips sending.
				callbackDataJson.put("receiptInfo", receiptInfoJson);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(put receiptInfo) : " + e.toString());
			}
			
			if(callbackDataJson != null) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson : " + callbackDataJson.toString());
				sendMessageToUnity("sendReceipt", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
			}
			else {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson is null");
			}
		}
		else {
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, resultData or unityObject is null");
		}
	}

	/**
	 * Restored receipts are formatted by sendReceiptList, so they arrive as an array rather than
	 * the single object a purchase returns.
	 */
	public synchronized void CS_IapV4RestoreUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity");
		IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
			@Override
			public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> receiptList) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity, onIAPV4Restore");
				sendReceiptList(resultAPI, receiptList, closeCallbackGameObject, closeCallback);
			}
		});
	}
	
	/**
	 * Restored subscriptions use the same list payload as CS_IapV4RestoreUnity.
	 */
	public synchronized void CS_IapV4RestoreSubscriptionUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity");
		IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
			@Override
			public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> receiptList) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity, onIAPV4Restore");
				sendReceiptList(resultAPI, receiptList, closeCallbackGameObject, closeCallback);
			}
		});
	}

	/**
	 * Each element carries the same eighteen fields that sendReceipt writes. The key is also named
	 * receiptInfo, but here it holds an array, and numOfReceipt gives its length.
	 */
	private void sendReceiptList(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> receipts, String closeCallbackGameObject, String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList");
		JSONObject callbackDataJson = getResultAPIData(resultAPI);
		JSONArray jsonArray = new JSONArray();
		
		if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
			// Restoring two receipts with a zero error code, for example, yields numOfReceipt 2
			// and a two-element array. Errors or no receipts give 0 and [].
			if(resultAPI.getErrorCode() == 0) {
				try {
					if(receipts != null && receipts.size() != 0) {
						for(int i = 0; i<receipts.size(); i++) {
							JSONObject receiptJson = new JSONObject();
							receiptJson.put("type", receipts.get(i).getType().getValue());
							receiptJson.put("iapPayload", receipts.get(i).getIapPayload());
							receiptJson.put("quantity", receipts.get(i).getQuantity());
							receiptJson.put("bypassInfo", receipts.get(i).getBypassInfo());
							receiptJson.put("hiveiapReceipt", receipts.get(i).getHiveiapReceipt());
							receiptJson.put("productType", receipts.get(i).getProduct().getProductType());
							receiptJson.put("marketPid", receipts.get(i).getProduct().getMarketPid());
							receiptJson.put("currency", receipts.get(i).getProduct().getCurrency());
							receiptJson.put("price", receipts.get(i).getProduct().getPrice());
							receiptJson.put("displayPrice", receipts.get(i).getProduct().getDisplayPrice());
							receiptJson.put("title", receipts.get(i).getProduct().getTitle());
							receiptJson.put("description", receipts.get(i).getProduct().getDescription());
							receiptJson.put("originalJson", receipts.get(i).getProduct().getOriginalJson());
							receiptJson.put("displayOriginalPrice", receipts.get(i).getProduct().getDisplayOriginalPrice());
							receiptJson.put("originalPrice", receipts.get(i).getProduct().getOriginalPrice());
							receiptJson.put("iconUrl", receipts.get(i).getProduct().getIconURL());
							receiptJson.put("coinsReward", receipts.get(i).getProduct().getCoinsReward());
							receiptJson.put("originalMarketJson", receipts.get(i).getProduct().getOriginalMarketJson());
							jsonArray.put(receiptJson);
						}
						// These puts run after the loop, so an exception on any receipt drops both
						// keys, and the message is sent with only iapResult.
						callbackDataJson.put("receiptInfo", jsonArray);
						callbackDataJson.put("numOfReceipt", receipts.size());
					}
					else {
						callbackDataJson.put("receiptInfo", jsonArray);
						callbackDataJson.put("numOfReceipt", 0);
					}
				}
				catch (Exception e) {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(success case) : " + e.toString());
				}
			}
			else {
				try {
					callbackDataJson.put("receiptInfo", jsonArray);
					callbackDataJson.put("numOfReceipt", 0);
				}
				catch (Exception e) {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(fail case) : " + e.toString());
				}
			}
			
			if(callbackDataJson != null) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson : " + callbackDataJson.toString());
				sendMessageToUnity("sendReceiptList", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
			}
			else {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson is null");
			}
		}
		else {
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, resultData or unityObject is null");
		}
	}

	/**
	 * The listener's marketPid parameter shadows the method argument, so the pid written to the
	 * payload is the one IAPV4 passes to the callback.
	 */
	public synchronized void CS_IapV4TransactionFinishUnity(String marketPid, final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity");
		IAPV4.INSTANCE.transactionFinish(marketPid, new IAPV4.IAPV4TransactionFinishListener() {
			@Override
			public void onIAPV4TransactionFinish(ResultAPI resultAPI, String marketPid) {
				JSONObject callbackDataJson = getResultAPIData(resultAPI);
				// The payload is iapResult plus marketPid, and it is sent the same way for success
				// and failure.
				if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
					try {
						callbackDataJson.put("marketPid", marketPid);
					} catch (Exception e) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, exception : " + e.toString());
					}
					
					if(callbackDataJson != null) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson : " + callbackDataJson.toString());
						sendMessageToUnity("CS_IapV4TransactionFinishUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
					}
					else {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson is null");
					}
				}
				else {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, resultData or unityObject is null");
				}
			}
		});
	}

	/**
	 * The payload has the same shape as the transactionFinish one. A null marketPid from the
	 * callback leaves the key out, because org.json's put removes the mapping when the value is
	 * null.
	 */
	public synchronized void CS_IapV4CheckPromotePurchaseUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity");
		IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
			@Override
			public void onIAPV4CheckPromotePurchase(ResultAPI resultAPI, String marketPid) {
				JSONObject callbackDataJson = getResultAPIData(resultAPI);
				if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
					try {
						callbackDataJson.put("marketPid", marketPid);
					} catch (Exception e) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, exception : " + e.toString());
					}
					
					if(callbackDataJson != null) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson : " + callbackDataJson.toString());
						sendMessageToUnity("CS_IapV4CheckPromotePurchaseUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
					}
					else {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson is null");
					}
				}
				else {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, resultData or unityObject is null");
				}
			}
		});
	}
	
	/**
	 * A null uid is still passed to setUid; only the log line is skipped in that case.
	 */
	public synchronized void CS_IapV4SetUid(String uid) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetUid");
		
		if(uid != null) {
			LoggerImpl.INSTANCE.iL("InAppV4UnityPlugin, uid : " + uid);
		}
		
		IAPV4.INSTANCE.setUid(uid);
	}
	
	/**
	 * getSelectedMarket is called twice, once for the log and once for the return value. Any
	 * exception, including one from a null market, is logged and yields 0.
	 */
	public synchronized int CS_IapV4GetSelectedMarket() {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket");
		
		try {
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());
			return IAPV4.INSTANCE.getSelectedMarket().getValue();
		}
		catch (Exception e) {
			LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket exception : " + e.toString());
		}
		return 0;
	}
	
	/**
	 * The uuid is logged and returned as is; null is returned only when the lookup throws.
	 */
	public synchronized String CS_IapV4GetAccountUuid() {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid");

		try {
			String accountUuid = IAPV4.INSTANCE.getAccountUuid();
			LoggerImpl.INSTANCE.iL("InAppV4UnityPlugin, accountUuid : " + accountUuid);
			return accountUuid;
		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid exception : " + e);
			return null;
		}
	}
	
	/**
	 * The IAPV4 call is posted to the most recent activity's UI thread, so this method can return
	 * before the selection is shown. Android runs the Runnable immediately if the caller is
	 * already on that thread.
	 */
	public synchronized void CS_IapV4ShowMarketSelectionUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity");
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
					@Override
					public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketList) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
						// The payload is built exactly as in CS_IapV4MarketConnectUnity, with
						// iapResult, numOfMarketList and marketList, so Unity can parse both
						// results the same way.
						JSONObject callbackDataJson = getResultAPIData(resultAPI);
						JSONArray jsonArray = new JSONArray();

						if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
							// Only a zero error code copies the returned markets. Any other code
							// sends 0 and [] alongside the error in iapResult.
							if(resultAPI.getErrorCode() == 0) {
								try {
									if(marketList != null && marketList.size() != 0) {
										for(int i = 0; i<marketList.size(); i++) {
											jsonArray.put(marketList.get(i).getValue());
										}

										callbackDataJson.put("numOfMarketList", marketList.size());
										callbackDataJson.put("marketList", jsonArray);
									}
									else {
										callbackDataJson.put("numOfMarketList", 0);
										callbackDataJson.put("marketList", jsonArray);
									}
								}
								catch (Exception e) {
									LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(success case) : " + e.toString());
								}
							}
							else {
								try {
									callbackDataJson.put("numOfMarketList", 0);
									callbackDataJson.put("marketList", jsonArray);
								}
								catch (Exception e) {
									LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(fail case) : " + e.toString());
								}
							}

							if(callbackDataJson != null) {
								LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
								sendMessageToUnity("CS_IapV4ShowMarketSelectionUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
							}
							else {
								LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson is null");
							}
						}
						else {
							LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, resultData or unityObject is null");
						}
					}
				});
			}
		});
	}
	
	/**
	 * The balance result is formatted by sendBalance, which CS_IapV4ShowChargeUnity shares.
	 */
	public synchronized void CS_IapV4GetBalanceInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity");
		IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
			@Override
			public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity, onIAPV4Balance");
				sendBalance(resultAPI, balance, closeCallbackGameObject, closeCallback);
			}
		});
	}
	
	/**
	 * Like the other Show methods, this posts its IAPV4 call to the recent activity's UI thread.
	 * The balance then comes back through sendBalance.
	 */
	public synchronized void CS_IapV4ShowChargeUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity");
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
					@Override
					public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity, onIAPV4Balance");
						sendBalance(resultAPI, balance, closeCallbackGameObject, closeCallback);
					}
				});
			}
		});
	}
	
	/**
	 * The payload is iapResult plus balance. Because balance is written whatever the error code, a
	 * failed call still carries the value the listener received.
	 */
	private void sendBalance(ResultAPI resultAPI, int balance, String closeCallbackGameObject, String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance");
		JSONObject callbackDataJson = getResultAPIData(resultAPI);
		
		if(canSendMessageToUnity(resultAPI, closeCallbackGameObject, closeCallback)) {
			try {
				callbackDataJson.put("balance", balance);
				
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp sendBalance, exception : " + e.toString());
			}
			
			if(callbackDataJson != null) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson : " + callbackDataJson.toString());
				sendMessageToUnity("sendBalance", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
			}
			else {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson is null");
			}
		}
		else {
			LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, resultData or unityObject is null");
		}
	}
	
	/**
	 * The registered listener forwards only from onProcessUri. Its other callbacks just log, and
	 * onNetworkAvailable does nothing. No ResultAPI exists here, so only the two Unity names are
	 * checked before sending.
	 */
	public synchronized void CS_IapV4SetLifecycleCBUnity(final String closeCallbackGameObject, final String closeCallback) {
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity");

		HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
			@Override
			public void onSetupFinished() {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSetupFinished");
			}

			@Override
			public void onInitializeFinished() {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onInitializeFinished");
			}

			@Override
			public void onSignIn(HiveLifecycle.HiveAccount account) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignIn");
			}

			@Override
			public void onSignOut() {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignOut");
			}

			@Override
			public void onProcessUri(String uri) {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onProcessUri, uri : " + uri);
				// Only an exact, case-sensitive match of the constant is forwarded. A URI with
				// extra query text or different casing is logged and ignored.
				if(uri.equals(InAppV4UnityPlugin.IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED) && closeCallbackGameObject != null && closeCallback != null) {
					JSONObject callbackDataJson = new JSONObject();
					try {
						// Every forwarded URI gets the fixed value 4 under type, and data echoes
						// the matched URI.
						callbackDataJson.put("type", 4);
						callbackDataJson.put("data", uri);
					} catch (Exception e) {
						LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, exception : " + e.toString());
					}
					
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, callbackDataJson : " + callbackDataJson.toString());
					sendMessageToUnity("CS_IapV4SetLifecycleCBUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
				}
			}

			@Override
			public void onReset() {
				LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onReset");
			}

			@Override
			public void onNetworkAvailable(boolean isAvailable) {

			}
		});
	}

	public synchronized void
	CS_IapV4ShowInAppMessagesUnity(final int categoryId,
			final String closeCallbackGameObject,
			final String closeCallback) {
		// categoryId reaches showInAppMessages unchanged on the UI thread. The callback sends
		// {"responseCode": code} without checking the Unity names or any ResultAPI.
		LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowInAppMessagesUnity - categoryId : " + categoryId);

		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPV4.INSTANCE.showInAppMessages(categoryId, responseCode -> {
					LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowInAppMessagesUnity, onInAppMessages: " + responseCode);
					JSONObject callbackDataJson = new JSONObject();
					try {
						// A failed put is swallowed silently, which leaves the object empty, and
						// {} is then sent to Unity.
						callbackDataJson.put("responseCode", responseCode);
					} catch (Exception e) {

					}

					sendMessageToUnity(
							"CS_IapV4ShowInAppMessagesUnity",
							closeCallbackGameObject,
							closeCallback,
							callbackDataJson.toString());

					// The listener type requires a return value, and null is returned once the
					// message has been sent.
					return null;
				});
			}
		});
	}
}
