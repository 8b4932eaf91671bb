/*
 * Connects the shared DefaultBilling hooks to the IapPlugin store SDK and keeps every payment
 * outcome in BillingDatabase until it has been reported. iapInitialize builds a development or
 * release plugin on the UI thread and requests product info; only a "0000" reply marks
 * initialization as successful. A purchase goes from iapBuyItem to requestPurchaseItem, and each
 * callback outcome is written as a row by setDB instead of being reported at once. resume, a store
 * start or a buy attempt then runs processPurchasedData on a worker thread; it may verify the row
 * with a server, report it through resultPostInApp and delete or keep it. Error rows and finished
 * purchases are copied into a log table that sendLog posts in the background, and a static spinner
 * dialog and two static worker threads are shared by all of these paths.
 */
package com.daldavel.module.inapp.tstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TstoreBilling extends DefaultBilling {
	public static final String Ver = "2.17.4";
	
	/**
	 * Set only when the product-info reply carries result code "0000"; iapRestoreItem refuses to
	 * run without it, and iapUninitialize clears it.
	 */
	private boolean isSuccessInitialize = false;
	/**
	 * Raised by setDB each time a payment outcome is stored and consumed once by resume, so a
	 * stored payment result is processed on the next resume after the payment screen.
	 */
	private boolean isCBSuccess = false;
	/**
	 * True between iapStoreStart and iapStoreEnd or iapUninitialize; restore requests made outside
	 * that window only log and return, with no callback.
	 */
	private boolean isStore = false;
	private IapPlugin mPlugin = null;
	/**
	 * Product list from the last successful product-info reply; requestPurchaseHistory reads it to
	 * choose which ids count as non-consumable.
	 */
	private List<Response.Product> productList = null;
	/**
	 * Each pending request keeps its callback in a field, and the handlers set the field back to
	 * null when they finish.
	 */
	private IapPlugin.RequestCallback requestProductInfoCallback = null;
	private IapPlugin.RequestCallback requestPaymentCallback = null;
	private IapPlugin.RequestCallback requestPurchaseHistoryCallback = null;
	/**
	 * Static, so every instance shares one spinner; ProgressDialogShow replaces it and
	 * ProgressDialogDismiss dismisses whichever dialog it currently holds.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Static worker handles: at most one processPurchasedData worker and one sendLog worker are
	 * alive at a time, and a call made while one is alive returns without queuing, so that work
	 * waits for a later call.
	 */
	private static Thread sendThread;
	private static Thread logThread;
	
	
	/************************************************************************************************************
	 * Billing
	 ************************************************************************************************************/
	public TstoreBilling(Activity act) {
		super(act);
		// strPostDataBuilder sends this value as "libver".
		VERSION = "2.17.4"; 
	}
	
	/**
	 * Stores appid, autoVerify and the callback reference, then returns 1 at once; the value only
	 * means the work was posted. Success is known only later, when the product-info reply sets
	 * isSuccessInitialize.
	 */
	protected int iapInitialize(String[] storeList, String strInitiailizeData, boolean autoVerify, long CallbackRef) {
		LogI("initialize");
		appid = strInitiailizeData;
		this.autoVerify = autoVerify;
		CallBackRef = CallbackRef;
		
		// Plugin creation and the first request are posted to the UI thread, as the other plugin
		// calls in this class are.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sandbox and staging both get the development plugin; only the final branch,
				// which covers every other server state, uses release.
				if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
					mPlugin = getPlugin(true);
				} else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
					mPlugin = getPlugin(true);
				} else {
					mPlugin = getPlugin(false);
				}
				requestProductInfo();
			}
		});
		return 1;
	}
	
	/**
	 * Resets the store and initialization flags, the product list, the callback reference and
	 * appid before telling the plugin to exit. After this, checkValidation fails because appid is
	 * empty.
	 */
	protected void iapUninitialize() {
		LogI("uninitialize");
		
		isStore = false;
		isSuccessInitialize = false;
		productList = null;
		
		CallBackRef = 0;
		appid = "";
		
		if( mPlugin!= null ) {
			mPlugin.exit();
		}
	}
	
	/**
	 * A pending purchase row takes priority: the user sees the previous-progress dialog and the
	 * row is then processed. Queued logs are sent only when no purchase rows remain, so logs wait
	 * until purchases are settled.
	 */
	protected void iapStoreStart() {
		LogI("StoreStart");
		isStore = true;
		
		// Both tables are read and the database is closed before any dialog or thread starts; the
		// workers open their own BillingDatabase.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		//check purchased data in database
		String purchasedData[][] = db.getPurchaseData();
		String logData[][] = db.getLogData();
		db.close();
		if(purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {
				@Override
				public void run() {
					processPurchasedData();
				}
			});
		} else {
			//check log data in database
			if(logData != null && logData.length > 0) {
				sendLog();
			}
		}
	}
	
	/**
	 * Closes the store window and flushes any queued log rows on the log worker.
	 */
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		isStore = false;
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		//check log data in database
		String logData[][] = db.getLogData();
		db.close();
		if(logData != null && logData.length > 0) {
			sendLog();
		}
	}
	/**
	 * Outside the store this returns silently. Once inside the store, a failed initialization is
	 * reported as result 3 with c2s/15 rather than attempting a history request.
	 */
	protected void iapRestoreItem(final String strNotifyData) {
		LogI("RestoreItem");

		//if not in Store
		if (!isStore) {
			LogI("not in Store");
			return;
		}
		
		//if initialize failed
		if (!isSuccessInitialize) {
			LogI("initialize failed");
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error.");
			resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
			return;
		}
		// The history request is posted to the UI thread like the other plugin calls.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestPurchaseHistory(strNotifyData);
			}
		});
	}
	/**
	 * An unfinished purchase row blocks a new purchase. That row is resolved through the dialog
	 * and processPurchasedData, and the requested product is not bought in this call. Otherwise
	 * the spinner is shown and a Bundle keyed pid, quantity, uid and additionalInfo is passed on;
	 * setDB later reads the same keys back.
	 */
	protected void iapBuyItem(final String productID, final int count, final String strNotifyData, final String etcData) {
		LogI("BuyItem");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		//check purchased data in database
		String purchasedData[][] = db.getPurchaseData();
		db.close();
		if(purchasedData != null && purchasedData.length > 0) {
			LogI("Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {
				@Override
				public void run() {
					processPurchasedData();
				}
			});
		} else {
			ProgressDialogShow();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("pid", productID);
					bundle.putString("quantity", String.valueOf(count));
					bundle.putString("uid", strNotifyData);
					// A null or empty etcData becomes "", which checkValidation rejects, so a
					// purchase goes ahead only with a non-empty etcData.
					bundle.putString("additionalInfo", TextUtils.isEmpty(etcData) ? "" : etcData);
					requestPurchaseItem(bundle);
				}
			});
		}
	}
	
	/**
	 * Finishes only the first pending purchase row: its type-2 payload is written to the log
	 * table, the row is deleted and the log worker is started. This matches processPurchasedData,
	 * which acts only on row [0].
	 */
	protected void iapBuyFinish() {
		LogI("BuyFinish");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String purchasedData[][] = db.getPurchaseData();
		try {
			if(purchasedData != null && purchasedData.length > 0) {
				//write log data
				db.updateLogData(strPostDataBuilder(2, purchasedData[0]));

				//delete purchase data
				db.deletePurchase(purchasedData[0][0]);
				db.close();
				sendLog();
			}
		} finally {
			db.close();
		}
	}
	
	protected void pause() {
		LogI("pause");
	}
	
	/**
	 * Runs only when setDB stored an outcome since the last resume, and clears the flag whether or
	 * not rows were found.
	 */
	protected void resume() {
		LogI("resume");
		if(isCBSuccess) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String purchasedData[][] = db.getPurchaseData();
			db.close();
			
			if(purchasedData != null && purchasedData.length > 0) {
				processPurchasedData();
			}
			isCBSuccess = false;
		}
	}
	
	/**
	 * The plugin is rebuilt from the inherited isUseTestServer flag that super sets here, not from
	 * InApp.getServerState as in iapInitialize.
	 */
	protected void iapUseTestServer() {
		super.iapUseTestServer();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlugin = getPlugin(isUseTestServer);
			}
		});
	}

	
	/************************************************************************************************************
	 * SKPlanet
	 ************************************************************************************************************/
	private IapPlugin getPlugin(boolean isUseTestServer) {
		if(isUseTestServer) {
			return IapPlugin.getPlugin(activity, "development");
		} else {
			return IapPlugin.getPlugin(activity, "release");
		}
	}
	
	/**
	 * Request a list of products
	 */
	private boolean requestProductInfo() {
		LogI("requestProductInfo");
		requestProductInfoCallback = null;
		
		requestProductInfoCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				LogI("requestCommand - request_product_info : onResponse()");
				if(response == null || (response.getContentLength() == 0)) {
					LogI("onResponse() response data is null.");
					requestProductInfoCallback = null;
					return;
				}
				// ConverterFactory turns the raw JSON content into a Response, and null here means
				// the content could not be parsed.
				Response reponse = ConverterFactory.getConverter().fromJson(response.getContentToString());
				if(reponse == null) {
					LogI( "reponse is null." );
					requestProductInfoCallback = null;
					return;
				}
				
				LogI("requestProductInfo - onResponse() From: \n" + "----------" + "\n" + response.getContentToString()
						+ "\n" + "----------" + "\n" + "To:" + reponse.toString() + "\n" + "----------");
				
				if(TextUtils.equals("0000", reponse.result.code)) {
					isSuccessInitialize = true;
					productList = reponse.result.product;
					if (productList != null) {
						try {
							// The array is sized to the list so the counter i stays in step with
							// it; with 3 products, order[0..2] is filled and 3 is passed as the
							// count.
							InAppCallback.ItemList order[] = new InAppCallback.ItemList[productList.size()];
							int i = 0;
							for (Response.Product aProduct : productList) {
								order[i] = new InAppCallback.ItemList();
								order[i].productID = aProduct.id;
								// The price is reported with plain String.valueOf and no currency
								// formatting; a price of 1000 becomes "1000".
								order[i].formattedString = String.valueOf(aProduct.price);
								order[i].localizedTitle= aProduct.name;
								order[i].localizedDescription = "";
								i++;
							}
							resultPostInApp(1, "", productList.size(), "", "", order);
						} catch (Exception e) {
							LogI("itemListData Exception : " + e.toString());
						}
					} else {
						LogI("productList is null");
					}
				} else {
					LogI("requestProductInfo error : " + reponse.result.code + ", msg : " + reponse.result.message);
				}
				requestProductInfoCallback = null;
			}
			@Override
			public void onError(String identifier, String code, String message) {
				LogI("requestProductInfo : onError() identifier: "+identifier+" code: "+code+" msg: "+message);
				requestProductInfoCallback = null;
			}
		};
		String requestId = mPlugin.sendCommandProductInfo(requestProductInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, appid);
		if (TextUtils.isEmpty(requestId)) {
			LogI("requestProductInfo : request failure : RequestId is invalid");
			requestProductInfoCallback = null;
			return false;
		} else {
			LogI("requestProductInfo - requestId : "+requestId);
		}
		return true;
	}
	
	/**
	 * Request the purchase history of non-consumable products
	 */
	private void requestPurchaseHistory(final String strNotifyData) {
		LogI("requestPurchaseHistory");
		ProgressDialogShow();
		
		List<String> nonConsumableList = new ArrayList<String>();
		for (Response.Product aProduct : productList) {
			if(aProduct != null && TextUtils.equals(aProduct.kind, "non-consumable")) {
				nonConsumableList.add(aProduct.id);
			}
		}
		
		if(nonConsumableList.size() < 1) {
			LogI("nonConsumableList size : "+nonConsumableList.size()+", RESTORE_SUCCESS nothing");
			ProgressDialogDismiss();
			resultPostInApp(5, "", 0, strNotifyData, "", "");
			return;
		}
		
		requestPurchaseHistoryCallback = null;
		requestPurchaseHistoryCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				LogI("requestCommand - requestPurchaseHistory : onResponse()");
				if(response == null || (response.getContentLength() == 0)) {
					LogI("onResponse() response data is null.");
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "12", "Response data is null.");
					resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
					requestProductInfoCallback = null;
					return;
				}
				Response reponse = ConverterFactory.getConverter().fromJson(response.getContentToString());
				if(reponse == null) {
					LogI( "reponse is null." );
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
					resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
					requestProductInfoCallback = null;
					return;
				}

				LogI("requestPurchaseHistory - onResponse() From: \n" + "----------" + "\n" + response.getContentToString()
						+ "\n" + "----------" + "\n" + "To:" + reponse.toString() + "\n" + "----------");
				if (TextUtils.equals("0000", reponse.result.code)) {
					List<Response.Product> productHistory = reponse.result.product;
					if (productHistory != null) {
						try {
							boolean restoreNothing = true;
							for (Response.Product aProduct : productHistory) {
								// A product counts as restored only when it is non-consumable and
								// its status code is "PH00"; all others are logged and skipped.
								if(TextUtils.equals(aProduct.kind, "non-consumable") && TextUtils.equals(aProduct.status.code, "PH00")) {
									LogI("restore success id : "+aProduct.id+", name : "+aProduct.name);
									restoreNothing = false;
									// Slot [4] is "" so that makeSuccessStateValue reports an
									// empty transaction for a restored product.
									String datas[] = new String[5];
									datas[4]= "";
									resultPostInApp(5, aProduct.id, 1, strNotifyData, "", makeSuccessStateValue(datas));
								} else {
									LogI("restore fail id : "+aProduct.id+", name : "+aProduct.name +", code : "+aProduct.status.code + ", msg : "+aProduct.status.message);
								}
							}
							if(restoreNothing) {
								LogI("restore success but nothing");
								resultPostInApp(5, "", 0, strNotifyData, "", "");
							}
						} catch (Exception e) {
							LogI("itemListData Exception : " + e.toString());
							InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
							resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
						} finally {
							ProgressDialogDismiss();
						}
					} else {
						LogI("productList is null");
						ProgressDialogDismiss();
						InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
						resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
					}
				} else {
					LogI("Failed to request to purchase history.");
					ProgressDialogDismiss();
					// The store's own result code and message are passed through under the source
					// "tstore", unlike the local "c2s" errors.
					InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("tstore", reponse.result.code, reponse.result.message);
					resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
				}
				requestProductInfoCallback = null;
			}
			@Override
			public void onError(String identifier, String code, String message) {
				LogI("requestPurchaseHistory : onError() identifier: "+identifier+" code: "+code+" msg: "+message);
				ProgressDialogDismiss();
				InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("tstore", code, message);
				resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
				requestProductInfoCallback = null;
			}
		};
		String requestId = mPlugin.sendCommandPurchaseHistory(requestPurchaseHistoryCallback, ProcessType.FOREGROUND_IF_NEEDED, appid, nonConsumableList.toArray(new String[nonConsumableList.size()]));
		if (TextUtils.isEmpty(requestId)) {
			LogI("requestPurchaseHistory - request failure : Request ID is null");
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "14", "Request purchase history failure. Request ID is null");
			resultPostInApp(3, "", 0, strNotifyData, "", errorStateValue);
			requestProductInfoCallback = null;
			return;
		} else {
			LogI("requestPurchaseHistory - requestId : "+requestId);
		}
	}
	
	/**
	 * Request Payment
	 */
	private void requestPurchaseItem(final Bundle selectedItem) {
		LogI("requestPurchaseItem");
		if (!checkValidation(selectedItem)) {
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "11", "Wrong request data.");
			// The quantity is parsed back from its string form, and 0 is used when the key is
			// absent.
			resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
			return;
		}
		//Request a Payment
		PaymentParams params = new PaymentParams.Builder(appid, selectedItem.getString("pid")).addTid(selectedItem.getString("additionalInfo")).build();
		requestPaymentCallback = null;
		requestPaymentCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				LogI("requestPurchaseItem : onResponse");
				if (response == null || response.getContentLength() <= 0) {
					LogI("onResponse() c2s-12 response data is null.");
					// With a null response, an empty string is stored in the transaction column
					// instead of the content.
					setDB("onError", selectedItem, response == null ? "" : response.getContentToString(), "c2s", "12", "Response data is null.");
					requestPaymentCallback = null;
					return;
				}
				
				Response reponse = ConverterFactory.getConverter().fromJson(response.getContentToString());
				if (reponse == null) {
					LogI("onResponse() c2s-13 invalid response data");
					setDB("onError", selectedItem, response.getContentToString(), "c2s", "13", "Invalid response data.");
					requestPaymentCallback = null;
					return;
				}
				LogI("requestPurchaseItem - onResponse() From: \n" + "----------" + "\n" + response.getContentToString()
						+ "\n" + "----------" + "\n" + "To:" + reponse.toString() + "\n" + "----------");
				// For "0000", one row is stored per product in the reply. The pid comes from the
				// reply, while quantity, uid and additionalInfo come from the request. The
				// transaction column holds the full raw reply, which strPostDataBuilder later
				// sends as "transaction".
				if( TextUtils.equals("0000", reponse.result.code) ) {
					LogI("onResponse() response code success");
					List<Response.Product> productHistory = reponse.result.product;
					for (Response.Product aProduct : productHistory) {
						Bundle bundle = new Bundle();
						bundle.putString("pid", aProduct.id);
						bundle.putString("quantity", selectedItem.getString("quantity"));
						bundle.putString("uid", selectedItem.getString("uid"));
						bundle.putString("additionalInfo", selectedItem.getString("additionalInfo"));
						//store the successful payment
						setDB("onResultPurchase", bundle, response.getContentToString(), "", "", "");
					}
					requestPaymentCallback = null;
					return;
				} else if(TextUtils.equals("9100", reponse.result.code) || TextUtils.equals("9200", reponse.result.code) || TextUtils.equals("9300", reponse.result.code)) {
					LogI("Failed to request to purchase a item - user cancel");
					setDB("onPurchaseCancel", selectedItem, response.getContentToString(), "tstore", reponse.result.code, reponse.result.message);
					requestPaymentCallback = null;
					return;
				} else {
					LogI("Failed to request to purchase a item");
					setDB("onError", selectedItem, response.getContentToString(), "tstore", reponse.result.code, reponse.result.message);
					requestPaymentCallback = null;
					return;
				}
			}
			@Override
			public void onError(String identifier, String code, String message) {
				LogI("requestPurchaseItem : onError() identifier: "+identifier+" code: "+code+" msg: "+message);
				// In onError, code "-101" is treated as a cancel. The transaction column gets the
				// request identifier, because there is no reply content.
				if(TextUtils.equals("-101", code)) {
					setDB("onPurchaseCancel", selectedItem, identifier, "tstore", code, message);
				} else {
					setDB("onError", selectedItem, identifier, "tstore", code, message);
				}
				requestPaymentCallback = null;
			}
		};
		String requestId = mPlugin.sendPaymentRequest(requestPaymentCallback, params);
		if (TextUtils.isEmpty(requestId)) {
			LogI("requestPurchaseItem - request failure : Request ID is null");
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "14", "Request purchase failure. Request ID is null");
			resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
			requestPaymentCallback = null;
			return;
		} else {
			LogI("requestPurchaseItem - requestId : "+requestId);
		}
	}
	
	/**
	 * Passes only when appid from initialization, pid and additionalInfo are all non-empty; for
	 * example, after iapUninitialize appid is "" and every purchase fails here.
	 */
	private boolean checkValidation(Bundle selectedItem) {
		String appId = appid;
		String pId = selectedItem.getString("pid");
		String tId = selectedItem.getString("additionalInfo");
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pId) || TextUtils.isEmpty(tId)) {
			LogI("checkValidation false");
			return false;
		}
		LogI("checkValidation true");
		return true;
	}
	
	/**
	 * Writes one purchase row in column order row id, pid, quantity, uid, transaction, type, error
	 * value, code, message, server JSON, additionalInfo. The row id is a hash of the current time
	 * in milliseconds. The server JSON starts as null, so an onResultPurchase row will be sent for
	 * verification.
	 */
	private void setDB(String type, Bundle selectedItem, String etcData, String errorValue, String errorCode, String errorMsg) {
		isCBSuccess = true;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		db.updatePurchase(
				/*row ID*/			makeHash(String.valueOf(System.currentTimeMillis())),
				/*pid*/				selectedItem.getString("pid"),
				/*quantity*/		selectedItem.getString("quantity"),
				/*uid*/				selectedItem.getString("uid"),
				/*transaction*/		etcData,
				/*type*/			type,
				/*errorValue*/		errorValue,
				/*errorCode*/		errorCode,
				/*errorMsg*/		errorMsg,
				/*serverJSonString*/null,
				/*additionalInfo*/	selectedItem.getString("additionalInfo")
				);
		db.close();
		ProgressDialogDismiss();
	}
	
	/**
	 * Runs on the single send worker and logs every stored row, but acts only on row [0] according
	 * to its type column [5]; other rows wait for later calls. Every branch closes the database,
	 * dismisses the spinner and reports through resultPostInApp.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");
		if (sendThread != null && sendThread.isAlive()) {
			return;
		}
		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try {
					// Called from the worker thread; ProgressDialogShow posts the actual dialog
					// work to the UI thread.
					ProgressDialogShow();
					//check in database
					String purchasedData[][] = db.getPurchaseData();
					//Nothing exists in database
					if(purchasedData==null || purchasedData.length<=0) {
						LogI("processPurchasedData is nothing");
						db.close();
						ProgressDialogDismiss();
						return;
					}
					
					LogI("processPurchasedData - autoVerify : "+autoVerify);
					for (int i = 0; i < purchasedData.length; i++) {
						//log data
						LogI("purchasedData[" + i + "][0] : " + purchasedData[i][0]);
						LogI("purchasedData[" + i + "][1] : " + purchasedData[i][1]);
						LogI("purchasedData[" + i + "][2] : " + purchasedData[i][2]);
						LogI("purchasedData[" + i + "][3] : " + purchasedData[i][3]);
						LogI("purchasedData[" + i + "][4] : " + purchasedData[i][4]);
						LogI("purchasedData[" + i + "][5] : " + purchasedData[i][5]);
						LogI("purchasedData[" + i + "][6] : " + purchasedData[i][6]);
						LogI("purchasedData[" + i + "][7] : " + purchasedData[i][7]);
						LogI("purchasedData[" + i + "][8] : " + purchasedData[i][8]);
						LogI("purchasedData[" + i + "][9] : " + purchasedData[i][9]);
						LogI("purchasedData[" + i + "][10] : " + purchasedData[i][10]);
					}
					
					//now, checking from onResultPurchase value
					if("onResultPurchase".compareTo(purchasedData[0][5])==0) {
						LogI("onResultPurchase");
						if(autoVerify) {
							String jsonResponse;
							//if have some stored server response, then don't need send again
							if(purchasedData[0][9] != null)
							{
								jsonResponse = purchasedData[0][9];
							}
							else
							{
								//send to verify
								String jsonLink;
								// The verification URL depends on the server state and is read
								// from Utility.getString.
								if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
									jsonLink = Utility.getString(23);
								} else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
									jsonLink = Utility.getString(4);
								} else {
									jsonLink = Utility.getString(3);
								}
								// If sendToServer returns null, null is cached and the
								// empty-string substitution below sends the flow to the
								// parse-failure branch.
								jsonResponse = sendToServer(strPostDataBuilder(1, purchasedData[0]), jsonLink);
							
								//Update DB
								db.updatePurchase(
										/*row ID*/			purchasedData[0][0], 
										/*pid*/				purchasedData[0][1], 
										/*quantity*/		purchasedData[0][2], 
										/*uid*/				purchasedData[0][3], 
										/*transaction*/		purchasedData[0][4],
										/*type*/			purchasedData[0][5], 
										/*errorValue*/		purchasedData[0][6], 
										/*errorCode*/		purchasedData[0][7], 
										/*errorMsg*/		purchasedData[0][8], 
										/*serverJSonString*/jsonResponse,
										/*etcData*/			purchasedData[0][10]);
							}
							//parse data
							int returnResult = -1;
							// An empty string cannot be parsed as JSON, so a missing reply ends in
							// the c2s/8 branch.
							if(jsonResponse == null)
								jsonResponse = "";
							
							try {
								// getInt throws JSONException when "result" is missing or not a
								// number, which also leads to the c2s/8 branch.
								JSONObject jsonObject = new JSONObject(jsonResponse);
								returnResult= jsonObject.getInt("result");
								LogI("ErrorMsg : " + jsonObject.optString("errormsg"));
							} catch (JSONException e) {
								e.printStackTrace();
								//Update DB
								db.updatePurchase(
										/*row ID*/			purchasedData[0][0], 
										/*pid*/				purchasedData[0][1], 
										/*quantity*/		purchasedData[0][2], 
										/*uid*/				purchasedData[0][3], 
										/*transaction*/		purchasedData[0][4],
										/*type*/			purchasedData[0][5], 
										/*errorValue*/		purchasedData[0][6], 
										/*errorCode*/		purchasedData[0][7], 
										/*errorMsg*/		purchasedData[0][8], 
										/*serverJSonString*/null,
										/*etcData*/			purchasedData[0][10]);
								db.close();
								LogI("JSONObject Parse Failed : " + jsonResponse);
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
								return;
							}
							// Result 0 reports success but leaves the row and its cached reply in
							// place, so a later run reports it again until iapBuyFinish removes
							// it.
							if( returnResult == 0 ) {
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
							} else if( returnResult == 1 ) {
								//delete DB
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "1", "검증 실패");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
							} else if( returnResult == 2 ) {
								//Update DB
								db.updatePurchase(
										/*row ID*/			purchasedData[0][0], 
										/*pid*/				purchasedData[0][1], 
										/*quantity*/		purchasedData[0][2], 
										/*uid*/				purchasedData[0][3], 
										/*transaction*/		purchasedData[0][4],
										/*type*/			purchasedData[0][5], 
										/*errorValue*/		purchasedData[0][6], 
										/*errorCode*/		purchasedData[0][7], 
										/*errorMsg*/		purchasedData[0][8], 
										/*serverJSonString*/null,
										/*etcData*/			purchasedData[0][10]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
							} else {
								//Update DB
								db.updatePurchase(
										/*row ID*/			purchasedData[0][0], 
										/*pid*/				purchasedData[0][1], 
										/*quantity*/		purchasedData[0][2], 
										/*uid*/				purchasedData[0][3], 
										/*transaction*/		purchasedData[0][4],
										/*type*/			purchasedData[0][5], 
										/*errorValue*/		purchasedData[0][6], 
										/*errorCode*/		purchasedData[0][7], 
										/*errorMsg*/		purchasedData[0][8], 
										/*serverJSonString*/null,
										/*etcData*/			purchasedData[0][10]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
							}
						} else {
							// Without autoVerify the stored purchase is reported as a success and
							// the row remains until iapBuyFinish.
							db.close();
							ProgressDialogDismiss();
							resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
						}
					} else if("onRestore".compareTo(purchasedData[0][5])==0) {
						LogI("onRestore");
						// A restore row is deleted before it is reported as result 5.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();
						resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
					} else if("onError".compareTo(purchasedData[0][5])==0) {
						LogI("onError");
						LogI("errorValue : " + purchasedData[0][6] + ", errorCode : " + purchasedData[0][7]);
						LogI("errorMsg : " + purchasedData[0][8]);

						//write log data
						db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
						
						//delete purchase data
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();
						InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue(purchasedData[0][6], purchasedData[0][7], purchasedData[0][8]);
						resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
					} else if("onPurchaseCancel".compareTo(purchasedData[0][5])==0) {
						// A cancelled row is deleted and reported as result 4 with a fixed
						// message.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();
						resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], "User Canceled.");
					} else {
						// Any unrecognized type is deleted and reported as c2s/7.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();
						InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed");
						resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
					}
				} finally {
					// Runs on every exit, including the early returns and a thrown exception, so
					// the database is released and the spinner removed.
					db.close();
					ProgressDialogDismiss();
				}
			}
		});
		sendThread.start();
	}
	
	/**
	 * On the single log worker, each log row's JSON string [i][0] is posted in turn to the URL for
	 * the current server state. A row is deleted only when the reply's result is 0 or 2; result 1,
	 * any other value, a null reply or bad JSON keep it for a later call. For example, with
	 * replies 0, 1 and null, only the first row is removed.
	 */
	private void sendLog() {
		LogI("sendLog");
		if (logThread != null && logThread.isAlive()) {
			return;
		}
		logThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try {
					//check in database
					String logData[][] = db.getLogData();
					
					//check data's validation
					if(logData == null) {
						// A null table means there is nothing to send, and the finally block still
						// closes the database.
						return;
					}
					
					//log data
					for (int i = 0; i < logData.length; i++) {
						LogI("logData[" + i + "][0] : " + logData[i][0]);
					}
					
					String url;
					if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
						url = Utility.getString(24);
					} else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
						url = Utility.getString(6);
					} else {
						url = Utility.getString(5);
					}
					
					for (int i = 0; i < logData.length; i++) {
						String jsonResponse = sendToServer(logData[i][0], url);
						int returnResult = -1;
						if(jsonResponse != null)
						{
							//parse data
							try {
								JSONObject jsonObject = new JSONObject(jsonResponse);
								returnResult= jsonObject.getInt("result");
								LogI("ErrorMsg : " + jsonObject.optString("errormsg"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else
						{
							LogI("responseStr is null");
						}
						
						if( returnResult == 0 ) {
							db.deleteLogData(logData[i][0]);
						} else if( returnResult == 2 ) {
							db.deleteLogData(logData[i][0]);
						}
					}
				} finally {
					db.close();
				}
			}
		});
		logThread.start();
	}
	
	/**
	 * The dialog is cancelable, so the user can dismiss it with back while a request is still
	 * pending.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("결제 정보를 확인하고 있습니다...");
		dialog.setCancelable(true);
		return dialog;
	}
	/**
	 * Does nothing while the current dialog is showing; otherwise it posts creation of a new
	 * dialog to the UI thread and stores it in the shared static field.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog = onCreateProgressDialog();
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Posts the dismissal to the UI thread, checks the shared dialog for null there and prints any
	 * exception instead of letting it propagate.
	 */
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the server payload from one purchase row: market, app and device fields from
	 * moduleData, uid from [3] and additionalInfo from [10], then network and cookie data. For
	 * types 1 and 2 it adds apiver 1, tstore_appid and transaction [4]; any other type leaves
	 * these out. Type 1 is used for verification and type 2 for log rows, and the two payloads are
	 * identical. On an exception the partly filled JSON is still returned.
	 */
	private String strPostDataBuilder(int data, String[] datas) {
		JSONObject jsonObject = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		@SuppressWarnings("unused")
		String macAddress = moduleData.getMacAddress();
		
		try {
			/** Type Data */
			jsonObject.put("market", "tstore");

			/** Device Data */
			jsonObject.put("appid", moduleData.getAppID());
			jsonObject.put("appversion", moduleData.getAppVersion());
			jsonObject.put("device", moduleData.getDeviceModel());
			jsonObject.put("udid", GetUDID());
			jsonObject.put("osversion", moduleData.getOSVersion());
			jsonObject.put("country", moduleData.getCountry());
			jsonObject.put("language", moduleData.getLanguage());
			// "mdn" is added only when moduleData returns a number, so the key can be missing from
			// the payload.
			if (mdn != null) {
				jsonObject.put("mdn", mdn);
			}
			jsonObject.put("androidid", moduleData.getAndroidID());
			jsonObject.put("uid", datas[3]);
			jsonObject.put("did", moduleData.getDID());
			jsonObject.put("libver", VERSION);
			jsonObject.put("vid", getVID());
			jsonObject.put("additionalInfo", datas[10]);

			/** Network Data */
			jsonObject = moduleData.addNetworkDataFromJson(jsonObject);
			
			/** Cookie */
			jsonObject = moduleData.addCookiesTypeData(jsonObject);
			
			/** calculate data */
			// verify
			if(data==1) {
				jsonObject.put("apiver", 1);
				jsonObject.put("tstore_appid", appid);
				jsonObject.put("transaction", datas[4]);
			} else if (data==2) {
				jsonObject.put("apiver", 1);
				jsonObject.put("tstore_appid", appid);
				jsonObject.put("transaction", datas[4]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObject.toString());
		return jsonObject.toString();
	}
	/**
	 * Returns a 46-slot array with only slots 0, 1 and 4 set: "2", "Tstore" and the row's
	 * transaction; all other slots stay null.
	 */
	private String[] makeSuccessStateValue(String[] datas) {
		String[] checkInfo = new String[46];
		checkInfo[0] = String.valueOf(2);
		checkInfo[1] = "Tstore";
		checkInfo[4] = datas[4];//transaction
		return checkInfo;
	}
}
