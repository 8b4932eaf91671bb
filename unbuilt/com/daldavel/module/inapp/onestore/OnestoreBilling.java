/*
 * Connects the app's in-app purchase module to the OneStore purchase client. A background thread
 * fetches a license key from the backend, then connects the client, checks billing support
 * (offering a login prompt if needed) and loads the configured products; the module counts as
 * initialized only once the product query succeeds. A purchase goes through
 * launchPurchaseFlowAsync, then consumeAsync, and is then saved as a BillingDatabase row that a
 * background thread verifies with the server before reporting through resultPostInApp.
 * iapBuyFinish moves the finished row into a log table that sendLogEx uploads, and restore sends
 * each owned item through the same consume path. The static fields (product cache, thread handles,
 * dialog, restore uid) are shared by all calls and instances.
 */
package com.daldavel.module.inapp.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnestoreBilling extends DefaultBilling{

	/**
	 * The constructor copies this into VERSION, and strPostDataBuilder sends it as "libver" in
	 * every server post body.
	 */
	public static final String Ver = "2.17.4";
	/**
	 * Passed to every PurchaseClient call and sent as "apiver" in the init, verification and log
	 * post bodies.
	 */
	private static final int IAP_API_VERSION = 5;
	/**
	 * Request codes given to the login and purchase flows; activityResult switches on them to
	 * route the returned Intent.
	 */
	private static final int LOGIN_REQUEST_CODE = 171001;
	private static final int PURCHASE_REQUEST_CODE = 172001;
	
	/**
	 * Static, so every instance shares one dialog. It is only created, shown and dismissed inside
	 * runnables posted to the UI thread.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Cache of the last successful product query. getPriceInItemList reads prices from it for the
	 * developer payload, so a purchase started before products load gets no price. iapUninitialize
	 * clears it.
	 */
	private static InAppCallback.ItemList[] allItemList;
	/**
	 * Product ids saved by iapInitialize; they are queried only after billing support or login
	 * succeeds.
	 */
	private static String[] pids;

	/**
	 * Built only after the server returns a non-empty license key, and null until then. Each
	 * method that uses it checks for null and posts an error instead.
	 */
	private PurchaseClient mPurchaseClient;
	/**
	 * Set true only in the product query success callback. Buy and restore refuse with error "15"
	 * while it is false.
	 */
	private boolean isSuccessInitialize = false;
	/**
	 * Set by setDB whenever a consumed purchase is written. resume uses it to retry verification
	 * once and then clears it.
	 */
	private boolean isCBSuccess = false;
	/**
	 * True between iapStoreStart and iapStoreEnd or iapUninitialize; restore requests outside that
	 * window are ignored without a callback.
	 */
	private boolean isStore = false;//false - StoreEnd

	/**
	 * logThread and sendThread are checked with isAlive, so only one log upload and one
	 * verification run at a time. A call made while one is running returns at once and is not
	 * queued.
	 */
	private static Thread initThread;
	private static Thread logThread;
	private static Thread sendThread;
	/**
	 * Uid of the latest restore request. The purchase query listener and loadPurchase have no
	 * request Bundle, so they post restore errors with this value.
	 */
	private static String restoreUid = "";

	PurchaseClient.ConsumeListener mConsumeListener = null;
	/**
	 * Passed to mPurchaseClient.connect. Its success path is the only way into the billing support
	 * check and product loading.
	 */
	PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        // A disconnect is reported as the same initialize failure (code 43) as the other init
        // errors; isSuccessInitialize is not changed here.
        @Override
        public void onDisconnected() {
            LogI("ServiceConnectionListener onDisconnected");
            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        // The second step of init, which runs once the service is bound.
        @Override
        public void onConnected() {
        	LogI("ServiceConnectionListener onConnected");

            checkBillingSupportedAndLoadProducts();
        }

        // Posts the initialize failure first and then starts the library's update-or-install flow;
        // initialization does not resume on its own afterwards.
        @Override
        public void onErrorNeedUpdateException() {
        	LogI("ServiceConnectionListener onErrorNeedUpdateException");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

            updateOrInstallOneStoreService();
        }
    };

    /**
     * Handles the result of isBillingSupportedAsync. Success loads the products, a login-required
     * result opens the login prompt, and every other outcome posts initialize failure 43.
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
        	ProgressDialogDismiss();
        	LogI("isBillingSupportedAsync onSuccess");

        	loadAllProducts(pids);
        }

        @Override
        public void onError(IapResult paramIapResult) {
        	ProgressDialogDismiss();
        	LogI("isBillingSupportedAsync onError, " + paramIapResult.toString());

        	// Login-required is the only billing error that gets a second chance, through
        	// loadLoginFlow; all the others end initialization.
        	if (IapResult.RESULT_NEED_LOGIN == paramIapResult) {
                loadLoginFlow();
            } else {
            	InAppCallback.ErrorStateValue errorStateValue =
                		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
        		resultPostInApp(3, "", 0, "", "", errorStateValue);
        	}
        }

        @Override
        public void onErrorRemoteException() {
        	ProgressDialogDismiss();
        	LogI("isBillingSupportedAsync onErrorRemoteException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorSecurityException() {
        	ProgressDialogDismiss();
        	LogI("isBillingSupportedAsync onErrorSecurityException, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorNeedUpdateException() {
        	ProgressDialogDismiss();
        	LogI("isBillingSupportedAsync onErrorNeedUpdateException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC571\uC758 \uC5C5\uB370\uC774\uD2B8\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }
    };

    /**
     * Listens to the login flow started from loadLoginFlow. Its success path resumes the same
     * product load as billing-support success, so init continues after the user logs in.
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
        	LogI("launchLoginFlowAsync onSuccess");

            ProgressDialogDismiss();

            loadAllProducts(pids);
        }

        // Each login failure ends initialization with code 43; no other attempt is made.
        @Override
        public void onError(IapResult paramIapResult) {
            LogI("launchLoginFlowAsync onError, " + paramIapResult.toString());

            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorRemoteException() {
        	LogI("launchLoginFlowAsync onError, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");

            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorSecurityException() {
        	LogI("launchLoginFlowAsync onError, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorNeedUpdateException() {
        	LogI("launchLoginFlowAsync onError, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC571\uC758 \uC5C5\uB370\uC774\uD2B8\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4");

        	ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

		    updateOrInstallOneStoreService();
        }
    };

    /**
     * The last step of init. On success it turns each ProductDetail into an ItemList, posts the
     * list with result 1, caches it and marks the module initialized; every error posts code 43.
     */
    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> paramList) {
        	LogI("queryProductsAsync onSuccess, productDetails : " + paramList.toString());
        	// Set before the list is checked, so the flag is true even on the null-list and
        	// conversion-exception branches below.
        	isSuccessInitialize = true;

            if(paramList != null) {
            	try {
            		// Example: a query that returns two products gives a two-element array, each
            		// entry holding the product id, the price string as formattedString, the title
            		// and the product type. It is then posted as resultPostInApp(1, "", 2, "", "",
            		// array).
            		InAppCallback.ItemList[] itemListData = new InAppCallback.ItemList[paramList.size()];

            		int index = 0;
            		for(ProductDetail data : paramList) {
            			itemListData[index] = new InAppCallback.ItemList();
            			itemListData[index].productID = data.getProductId();
            			itemListData[index].formattedString = data.getPrice();
            			itemListData[index].localizedTitle = data.getTitle();
            			itemListData[index].localizedDescription = data.getType();
                		index++;
            		}
            		resultPostInApp(1, "", paramList.size(), "", "", itemListData);
            		// Cached for getPriceInItemList, which supplies the price in each purchase's
            		// developer payload.
            		allItemList = itemListData;
            	} catch (Exception e) {
            		LogI("itemListData Exception : " + e.toString());
            		InAppCallback.ErrorStateValue errorStateValue =
            				new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            		resultPostInApp(3, "", 0, "", "", errorStateValue);
            		e.printStackTrace();
            	}
            } else {
            	LogI("productList is null");
            	InAppCallback.ErrorStateValue errorStateValue =
                		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    	resultPostInApp(3, "", 0, "", "", errorStateValue);
            }

            // The progress dialog is dismissed on the success, null and exception branches alike.
            ProgressDialogDismiss();
        }

        // Every product query error ends init with the same code 43 as the connection and billing
        // errors.
        @Override
        public void onError(IapResult paramIapResult)
        {
        	LogI("queryProductsAsync onError, " + paramIapResult.toString());

		    ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorRemoteException() {
        	LogI("queryProductsAsync onError, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");

        	ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorSecurityException() {
        	LogI("queryProductsAsync onError, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

        	ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorNeedUpdateException() {
        	LogI("queryProductsAsync onError, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC571\uC758 \uC5C5\uB370\uC774\uD2B8\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4");

        	ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    resultPostInApp(3, "", 0, "", "", errorStateValue);

        	updateOrInstallOneStoreService();
        }
    };

    /**
     * Handles the result of the restore query. An in-app result consumes each owned purchase; any
     * other type and every error post restore failure code 11 with restoreUid.
     */
    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> paramList, String paramString)
        {
            LogI("queryPurchasesAsync onSuccess, " + paramList.toString());

            ProgressDialogDismiss();

            // The returned type is compared case-insensitively with the IN_APP type, which is the
            // only type loadPurchase requests in this file.
            if(IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(paramString)) {
                onLoadPurchaseInApp(paramList);
            } else {
            	InAppCallback.ErrorStateValue errorStateValue =
                		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
    		    resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            }
        }

        @Override
        public void onError(IapResult paramIapResult) {
        	LogI("queryPurchasesAsync onError, " + paramIapResult.toString());

            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
		    resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorRemoteException()
        {
        	LogI("queryPurchasesAsync onErrorRemoteException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
		    resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorSecurityException()
        {
        	LogI("queryPurchasesAsync onErrorSecurityException, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
		    resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);

            ProgressDialogDismiss();
        }

        @Override
        public void onErrorNeedUpdateException()
        {
        	LogI("queryPurchasesAsync onErrorNeedUpdateException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC571\uC758 \uC5C5\uB370\uC774\uD2B8\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4");

        	ProgressDialogDismiss();

        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
		    resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);

            updateOrInstallOneStoreService();
        }
    };

	/**
	 * Stamps the base VERSION with this class's version string, so server posts carry it as
	 * libver.
	 */
	public OnestoreBilling(Activity activity) 
	{		
		super(activity);
		VERSION = OnestoreBilling.Ver;
	}
	
	/**
	 * Returns 1 at once; the real result arrives later through resultPostInApp, either the item
	 * list (1) or error 43. The pids, appid, autoVerify and callback reference are saved first
	 * because the later async callbacks read them.
	 */
	@Override
	protected int iapInitialize(String[] pids, String appid, boolean autoVerify, long CallbackRef) 
	{
		LogI("iapInitialize");
		OnestoreBilling.appid = appid;
		this.autoVerify = autoVerify;
		this.CallBackRef = CallbackRef;
		OnestoreBilling.pids = pids;
		
		// The init post and the PurchaseClient creation and connect run on this new thread rather
		// than the caller's thread.
		initThread = new Thread(new Runnable() {
		    public void run() {
		    	
		    	String urlStr;
		    	
		    	// The server state picks one of three configured strings as the post URL.
		    	// Verification and log uploads repeat the same three-way choice with other
		    	// indices.
		    	if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
		    		urlStr = Utility.getString(27);
				} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
					urlStr = Utility.getString(26);
				} else {
					urlStr = Utility.getString(25);
				}
		    	
		    	// Step 0 with null data builds the device and app fields plus apiver only, with no
		    	// uid, additionalInfo or transaction.
		    	String responseStr = sendToServer(strPostDataBuilder(0, null), urlStr);
				
				if (!TextUtils.isEmpty(responseStr)) {
					try {
						LogI("iapInitialize init network responseStr : " + responseStr);
						
						JSONObject json = new JSONObject(responseStr);
						// A missing or empty license key stops init here with code 43; it is not
						// retried.
						if (!json.has("onestore_license_key") || TextUtils.isEmpty(json.optString("onestore_license_key"))) {
							LogI("iapInitialize not defined licenseKey");

							InAppCallback.ErrorStateValue errorStateValue =
									new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
							resultPostInApp(3, "", 0, "", "", errorStateValue);
							return;
						}
						String licenseKey = json.optString("onestore_license_key");
						// connect is asynchronous, and init continues in
						// mServiceConnectionListener.
						mPurchaseClient = new PurchaseClient(activity, licenseKey);
						mPurchaseClient.connect(mServiceConnectionListener);
				    } catch (JSONException e) {
				    	LogI("iapInitialize init network JSONException");

				    	InAppCallback.ErrorStateValue errorStateValue =
		                		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    		    resultPostInApp(3, "", 0, "", "", errorStateValue);
				    	e.printStackTrace();
				    } catch (Exception e) {
				    	LogI("iapInitialize init network Exception");
				    	InAppCallback.ErrorStateValue errorStateValue =
		                		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
		    		    resultPostInApp(3, "", 0, "", "", errorStateValue);
				    	e.printStackTrace();
				    }
				} else {
					LogI("iapInitialize init network responseStr is null");
					InAppCallback.ErrorStateValue errorStateValue =
	                		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
	    		    resultPostInApp(3, "", 0, "", "", errorStateValue);
				}
		    }
		});
		initThread.start();
		
		return 1;
	}

	/**
	 * pids and allItemList are static, so resetting them here also clears them for any other
	 * instance. terminate is called on the client, but the reference is kept, so null checks
	 * elsewhere still pass.
	 */
	@Override
	protected void iapUninitialize() 
	{
		LogI("uninitialize");
		isStore = false;
		isSuccessInitialize = false;
		pids = null;
		allItemList = null;
		CallBackRef = 0L;
		appid = "";

		if (mPurchaseClient != null) {
			mPurchaseClient.terminate();
		}
	}

	/**
	 * On entering the store, a pending purchase row takes priority: the previous-progress dialog
	 * is shown and its action reruns verification. Leftover logs are uploaded only when no
	 * purchase row exists.
	 */
	@Override
	protected void iapStoreStart() 
	{
		LogI("StoreStart");		
		isStore = true;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		final String[][] pData = db.getPurchaseData();
		final String[][] lData = db.getLogData();				
		db.close();
		
		if(pData != null && pData.length>0){
			LogI("StoreStart - Found previous progress.");						
			showPreviousProgressInfoDialog(activity, new Runnable() {

				@Override
				public void run() {
					processPurchasedDataEx();					
				}				
			});
			return;
		}else if(lData != null && lData.length>0){
			sendLogEx();
		}
	}

	/**
	 * Leaving the store only uploads leftover logs; pending purchase rows wait for the next store
	 * start, buy or resume.
	 */
	@Override
	protected void iapStoreEnd()
	{
		LogI("StoreEnd");
		isStore = false;

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());		
		final String[][] lData = db.getLogData();
		db.close();	
		
		if(lData != null && lData.length>0){
			sendLogEx();		
		}
	}
	
	/**
	 * A restore is ignored silently outside the store and fails with error "15" before init
	 * completes. The uid is stored in restoreUid because the async query listener posts its errors
	 * with it.
	 */
	@Override
	protected void iapRestoreItem(final String uid) 
	{
		LogI("RestoreItem");
		if(!isStore){
			LogI("not in Store");
			return;
		}
		if(!isSuccessInitialize) {
			LogI("initialize failed");
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");
			resultPostInApp(3, "", 0, uid, "", errorStateValue);
			return;
		}
		restoreUid = uid;
		// loadPurchase runs on the UI thread. An exception it throws synchronously is reported as
		// code 11 with the caller's uid; failures in the async query go through
		// mQueryPurchaseListener instead.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				try{
					loadPurchase();
				}
				catch(Exception e) {                                                                       
					e.printStackTrace();
					InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Wrong request data.");
					resultPostInApp(3, "", 0, uid, "", errorStateValue);
				}
			}
		});
	}
	
	/**
	 * A pending purchase row blocks new purchases. In that case the dialog offered reruns
	 * verification of the old row, and the requested item is not bought in this call.
	 */
	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) 
	{	
		LogI("BuyItem");

		if(!isSuccessInitialize) {
			LogI("initialize failed");
			InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");
			resultPostInApp(3, "", 0, uid, "", errorStateValue);
			return;
		}

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());		
		String[][] dbData = db.getPurchaseData();
		db.close();
		
		LogI("iapBuyItem, pid : " + pid);
		LogI("iapBuyItem, quantity : " + quantity);
		LogI("iapBuyItem, uid : " + uid);
		LogI("iapBuyItem, additionalInfo : " + additionalInfo);

		if(dbData != null && dbData.length > 0){
			LogI("Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {

				@Override
				public void run() {
					processPurchasedDataEx();					
				}				
			});
			return;
		}else {
			// The dialog is shown here and again in requestPurchaseItemEx; the second call returns
			// early if the first is already showing.
			ProgressDialogShow();
			activity.runOnUiThread(new Runnable () {
				public void run() {
		    		// Every value is stored as a string; error paths parse quantity back with
		    		// Integer.valueOf. For example, quantity 3 is stored as "3" and reported as 3.
		    		Bundle selectItem = new Bundle();
		    		selectItem.putString("pid", pid);
	    			selectItem.putString("quantity", String.valueOf(quantity));
	    			selectItem.putString("uid", uid);
	    			
	    			String addInfo = "";
	    			// Null or empty additionalInfo becomes "", so later reads of this key get ""
	    			// instead of null.
	    			if (TextUtils.isEmpty(additionalInfo)) {
						addInfo = "";
					} else {
						addInfo = additionalInfo;
					}
	    			selectItem.putString("additionalInfo", addInfo);
	    			
	    			requestPurchaseItemEx(selectItem);
				}
			});		
		}		
	}

	/**
	 * Validates the request and then launches the purchase activity. The listener reports every
	 * failure as code 11 with the Bundle's pid, quantity, uid and additionalInfo, and passes a
	 * success to consumeItem, so every bought item is consumed immediately.
	 */
	private void requestPurchaseItemEx(final Bundle selectedItem) {
    	LogI("requestPurchaseItemEx");
    	LogI("requestPurchaseItemEx, selectItem : " + selectedItem.toString());

    	// Without a client, error "15" is posted with the request fields and nothing is launched.
    	if (mPurchaseClient == null) {
    		LogI("PurchaseClient is not initialized");
    		InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");		    	
		    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
		    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);	    	
        	return;
        }
    	
		// checkValidation needs a non-empty appid and pid only; quantity and uid are not checked.
		if(!checkValidation(selectedItem)) {
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "Wrong request data.");		    	
		    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
		    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
			return;
		}

		ProgressDialogShow();

		// Passes the API version, the activity, the request code that activityResult routes back,
		// the product id, the in-app type and the JSON developer payload; two empty strings and
		// false fill the remaining arguments.
		boolean isSuccess = mPurchaseClient.launchPurchaseFlowAsync(
                        IAP_API_VERSION,
                        activity,
                        PURCHASE_REQUEST_CODE,
                        selectedItem.getString("pid"),
                        "",
                        IapEnum.ProductType.IN_APP.getType(),
                        getDeveloperPayload(selectedItem),
                        "",
                        false, 
			new PurchaseClient.PurchaseFlowListener() {
				/**
				 * 결제 요청이 성공했을 경우 호출된다.
				 */
				@Override
				public void onSuccess(PurchaseData paramPurchaseData) {
					ProgressDialogDismiss();
					LogI("launchPurchaseFlowAsync onSuccess, paramPurchaseData : " + paramPurchaseData.toString());
					consumeItem(paramPurchaseData, selectedItem);
				}

				/**
				 * 결제 요청이 실패했을 경우 호출된다.
				 *
				 * @param paramIapResult 실패 결과 정보
				 */
				@Override
				public void onError(IapResult paramIapResult) {
					LogI("launchPurchaseFlowAsync onError, paramIapResult : " + paramIapResult.toString());
					ProgressDialogDismiss();
					// Only a user cancel gets its own message; every other IapResult shares "Error
					// while purchasing".
					if (IapResult.RESULT_USER_CANCELED == paramIapResult) {
						InAppCallback.ErrorStateValue errorStateValue =
		                		new InAppCallback.ErrorStateValue("onestore", "11", "User Cancel");
		        	 	resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")).intValue() : 0,
		        	 			selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
					} else {
						InAppCallback.ErrorStateValue errorStateValue =
		                		new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");			    	
		    		    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
		    		    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
					}
				}

				/**
				 * 클라이언트가 원스토어 서비스 업데이트가 필요한 상태인 경우 호출된다.
				 */
				@Override
				public void onErrorNeedUpdateException() {
					LogI("launchPurchaseFlowAsync onErrorNeedUpdateException");

					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errorStateValue =
			                		new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");			    	
	    		    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
	    		    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue); 
				}

				/**
				 * SecurityException으로 결제 요청이 실패한 경우 호출된다.
				 */
				@Override
				public void onErrorSecurityException() {
					LogI("launchPurchaseFlowAsync onErrorSecurityException, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errorStateValue =
			                		new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");			    	
			    	resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
				}

				/**
				 * 원스토어 서비스와의 연결이 실패하여 결제 요청이 실패한 경우 호출된다.
				 */
				@Override
				public void onErrorRemoteException() {
					LogI("launchPurchaseFlowAsync onErrorRemoteException, " +
							"\uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");
		
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errorStateValue =
			                		new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");			    	
			    	resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);					
				}
			}
		);

		// A false return from launchPurchaseFlowAsync is reported here with its own message, using
		// the same request fields.
		if (!isSuccess) {
			LogI("launchPurchaseFlowAsync listener is null");
			InAppCallback.ErrorStateValue errorStateValue =
            				new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing, listener is null");			    	
			resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
		}
	}
	
	/**
	 * selectedItem is the buy-request Bundle for a fresh purchase, or null for a restored one. On
	 * success the purchase is saved with step "onConsumed" and verification starts; each error
	 * posts code 11.
	 */
	private void consumeItem(final PurchaseData paramPurchaseData, final Bundle selectedItem) {
		LogI("consumeItem() :: getProductId - " + paramPurchaseData.getProductId() + " getPurchaseId -" + paramPurchaseData.getPurchaseId());

		if (mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
			InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");			    	
		    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
		    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
		    return;
        }
		
		mPurchaseClient.consumeAsync(
				IAP_API_VERSION,
				paramPurchaseData,
				new PurchaseClient.ConsumeListener() {

		    /**
		     * 아이템 사용이 성공하였을 경우 호출된다.
		     *
		     * @param paramPurchaseData 사용한 결제 데이터
		     */
		    @Override
		    public void onSuccess (final PurchaseData paramPurchaseData) {
		        // For a fresh purchase, pid comes from the purchase data, while quantity, uid and
		        // additionalInfo are copied from the original request.
		        if(selectedItem != null) {
		        	LogI("consumeItem selectedItem is not null, paramPurchaseData : " + paramPurchaseData.toString());
        	   		
        	   		final Bundle selectItemTemp = new Bundle();
        	   		
        	   		selectItemTemp.putString("pid", paramPurchaseData.getProductId());
        	   		selectItemTemp.putString("quantity", selectedItem.getString("quantity"));
        	   		selectItemTemp.putString("uid", selectedItem.getString("uid"));
        	   		selectItemTemp.putString("additionalInfo", selectedItem.getString("additionalInfo"));        	   		
        	   		
        	   		setDB("onConsumed", selectItemTemp, getTransactionData(paramPurchaseData, selectItemTemp), "", "", "");        	   		
        	   		processPurchasedDataEx();		        	  
        	   		
        	   	} else if(selectedItem == null) {
        	   		
        	   		// For a restored purchase, quantity is fixed at "1" and uid and additionalInfo
        	   		// are read from the developer payload JSON. A missing key or an unparsable
        	   		// payload leaves them null.
        	   		LogI("consumeItem selectedItem is null, paramPurchaseData : " + paramPurchaseData.toString());
        	   		
        	   		final Bundle selectItemTemp = new Bundle();
        	   		
        	   		selectItemTemp.putString("pid", paramPurchaseData.getProductId());
        	   		selectItemTemp.putString("quantity", "1");
        	   		
        	   		try {
        	   			// Example: the payload {"price":1200,"uid":"u1"} gives uid "u1" and null
        	   			// additionalInfo.
        	   			JSONObject json = new JSONObject(paramPurchaseData.getDeveloperPayload());
        				String uid = null;
        				String additionalInfo = null;
        				
        				if (json.has("uid")) {
        					uid = json.optString("uid");
      					} else {
      						uid = null;
      					}
        				selectItemTemp.putString("uid", uid);
	        	   		if (json.has("additionalInfo")) {
	        	   			additionalInfo = json.optString("additionalInfo");
	      					} else {
	      						additionalInfo = null;
	      					}
	        			selectItemTemp.putString("additionalInfo", additionalInfo);
	        			
        				
        			} catch (JSONException e) {
        				e.printStackTrace();
        				LogI("ConsumeListener onSuccess JSONException");
        				selectItemTemp.putString("uid", null);
	        			selectItemTemp.putString("additionalInfo", null);
        			} catch (Exception e) {
        				e.printStackTrace();
        				LogI("ConsumeListener onSuccess Exception");
        				
        				selectItemTemp.putString("uid", null);
	        			selectItemTemp.putString("additionalInfo", null);
        			}        	   		
        	   		
        	   		// Each restored purchase writes its own row. processPurchasedDataEx handles
        	   		// only the first row per run and returns while a run is live, so the other
        	   		// rows wait for a later trigger such as store start, buy or resume.
        	   		setDB("onConsumed", selectItemTemp, getTransactionData(paramPurchaseData, selectItemTemp), "", "", "");        	   		
        	   		processPurchasedDataEx();
        	   	}
		    }

		    /**
		     * 아이템 사용이 실패하였을 경우 호출된다.
		     *
		     * @param paramIapResult 실패 결과 정보
		     */
		    @Override
		    public void onError (IapResult paramIapResult) {
		    	// The consume error handlers post "Error while consuming." using the request
		    	// fields; no database row is written.
		    	LogI("consumeAsync onError, " + paramIapResult.toString());

		    	InAppCallback.ErrorStateValue errorStateValue =
	            		new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");			    	
			    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
		    }

		    /**
		     * 클라이언트가 원스토어 서비스 업데이트가 필요한 상태인 경우 호출된다.
		     */
		    @Override
		    public void onErrorNeedUpdateException() {
		    	LogI("consumeAsync onErrorNeedUpdateException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC571\uC758 \uC5C5\uB370\uC774\uD2B8\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4");

		    	InAppCallback.ErrorStateValue errorStateValue =
	            		new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");			    	
			    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);

	            updateOrInstallOneStoreService();
		    }

		    /**
		     * SecurityException으로 아이템 사용이 실패한 경우 호출된다.
		     */
		    @Override
		    public void onErrorSecurityException() {
		    	LogI("consumeAsync onErrorSecurityException, \uBE44\uC815\uC0C1 \uC571\uC5D0\uC11C \uACB0\uC81C\uAC00 \uC694\uCCAD\uB418\uC5C8\uC2B5\uB2C8\uB2E4");

		    	InAppCallback.ErrorStateValue errorStateValue =
	            		new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");			    	
			    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
		    }

		    /**
		     * 원스토어 서비스와의 연결이 실패하여 아이템 사용이 실패한 경우 호출된다.
		     */
		    @Override
		    public void onErrorRemoteException() {
		    	LogI("consumeAsync onErrorRemoteException, \uC6D0\uC2A4\uD1A0\uC5B4 \uC11C\uBE44\uC2A4\uC640 \uC5F0\uACB0\uC744 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4");

		    	InAppCallback.ErrorStateValue errorStateValue =
	            		new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");			    	
			    resultPostInApp(3, selectedItem.getString("pid"),selectedItem.containsKey("quantity")?Integer.valueOf(selectedItem.getString("quantity")).intValue():0, 
			    		selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorStateValue);
		    }
		});
	}	
	
	/**
	 * Verifies and reports the oldest pending purchase row on a background thread, and only row 0
	 * is handled per run. The server's response is saved in column 9, so a later run reuses it
	 * instead of posting again. Result 0 reports success and keeps the row for iapBuyFinish;
	 * result 1 deletes the row; result 2, any other value or an unparsable response clears column
	 * 9 so the row is posted again next time.
	 */
	private void processPurchasedDataEx() {
		LogI("processPurchasedDataEx");
		if(sendThread != null) {
			if(sendThread.isAlive()){
				LogI("processPurchasedData - sendThread is Alive, return");
				return;
			}
		}		
		sendThread = new Thread(new Runnable() {
			public void run() {
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try{
					ProgressDialogShow();
					// Columns follow the order passed to updatePurchase in setDB: 0 key, 1 pid, 2
					// quantity, 3 uid, 4 transaction JSON, 5 step, 6 response, 7 price, 8 extra, 9
					// verification response, 10 additionalInfo.
					String[][] purchasedData = db.getPurchaseData();
					if(purchasedData!=null && purchasedData.length>0){
						LogI("processPurchasedData(buy) - autoVerify : "+autoVerify);
						
						// Logs columns 0 through 10 of every row, though only the first row is
						// processed below.
						for(int i=0; i<purchasedData.length; i++) {
							LogI("purchasedData["+i+"][0] : "+purchasedData[i][0]);
							LogI("purchasedData["+i+"][1] : "+purchasedData[i][1]);
							LogI("purchasedData["+i+"][2] : "+purchasedData[i][2]);
							LogI("purchasedData["+i+"][3] : "+purchasedData[i][3]);
							LogI("purchasedData["+i+"][4] : "+purchasedData[i][4]);
							LogI("purchasedData["+i+"][5] : "+purchasedData[i][5]);
							LogI("purchasedData["+i+"][6] : "+purchasedData[i][6]);
							LogI("purchasedData["+i+"][7] : "+purchasedData[i][7]);
							LogI("purchasedData["+i+"][8] : "+purchasedData[i][8]);
							LogI("purchasedData["+i+"][9] : "+purchasedData[i][9]);
							LogI("purchasedData["+i+"][10] : "+purchasedData[i][10]);
						}
						//1개씩 처리  0번째 처리
						if("onConsumed".compareTo(purchasedData[0][5]) == 0) {
							// Only rows whose step is "onConsumed" are verified; rows with any
							// other step go to the else branch, which deletes them.
							LogI("onConsumed");
							String responseStr = "";
							String url = "";
							// With autoVerify off, the row is reported as success without
							// contacting the server and stays in the database until iapBuyFinish.
							if(autoVerify){
								// A null column 9 means no response has been saved yet. The post
								// is sent and its response is written back before parsing, so the
								// next run reads it from the row.
								if(purchasedData[0][9] == null){
									if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
										url = Utility.getString(23);
									} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
										url = Utility.getString(4);
									} else {
										url = Utility.getString(3);
									}
									
									// The step 1 body adds uid, additionalInfo, apiver,
									// tstore_appid and the transaction parsed from column 4 to the
									// device fields.
									responseStr = sendToServer(strPostDataBuilder(1, purchasedData[0]), url);
									
									db.updatePurchase(purchasedData[0][0],
											purchasedData[0][1],
											purchasedData[0][2],
											purchasedData[0][3],
											purchasedData[0][4],
											purchasedData[0][5],
											purchasedData[0][6],
											purchasedData[0][7],
											purchasedData[0][8],
											responseStr,
											purchasedData[0][10]);
									
								}else{
									responseStr = purchasedData[0][9];
								}
							}else{
								// without server verification the consumed purchase is reported as successful
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
										purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
								return;
							}
							
							// A null response becomes "". That fails JSON parsing, so the catch
							// below clears column 9 and reports code 8.
							if(responseStr == null) responseStr = "";
														
							try {
								JSONObject json = new JSONObject(responseStr);
							    int state = json.getInt("result");							    
							    LogI("ErrorMsg : "+json.optString("errormsg"));			
							    switch(state) {
							    
							    // Success keeps the row; iapBuyFinish later moves it into the log
							    // table. Until then, each buy finds the pending row and is
							    // diverted.
							    case 0:
						    		db.close();
							    	ProgressDialogDismiss();
									resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
											purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));						    	
							    	break;
							    // Result 1 is final: the row is deleted so it is never verified
							    // again.
							    case 1:							    	
							    	db.deletePurchase(purchasedData[0][0]);
							    	db.close();
							    	ProgressDialogDismiss();
							    	InAppCallback.ErrorStateValue errorStateValue1 =
						                		new InAppCallback.ErrorStateValue("onestore", "1", "\uAC80\uC99D \uC2E4\uD328");			    	
								    resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
								    		purchasedData[0][10], errorStateValue1);	
								    break;
							    // Results 2 and default keep the row but null out the stored
							    // response, so the next run posts for verification again.
							    case 2:							    	
							    	db.updatePurchase(purchasedData[0][0],
											purchasedData[0][1],
											purchasedData[0][2],
											purchasedData[0][3],
											purchasedData[0][4],
											purchasedData[0][5],
											purchasedData[0][6],
											purchasedData[0][7],
											purchasedData[0][8],
											null,
											purchasedData[0][10]);
							    	db.close();
							    	ProgressDialogDismiss();
							    	InAppCallback.ErrorStateValue errorStateValue2 =
						                		new InAppCallback.ErrorStateValue("onestore", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");			    	
								    resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
								    		purchasedData[0][10], errorStateValue2);	
							    	break;
							    default:
							    	db.updatePurchase(purchasedData[0][0],
											purchasedData[0][1],
											purchasedData[0][2],
											purchasedData[0][3],
											purchasedData[0][4],
											purchasedData[0][5],
											purchasedData[0][6],
											purchasedData[0][7],
											purchasedData[0][8],
											null,
											purchasedData[0][10]);
									db.close();
									ProgressDialogDismiss();	
									InAppCallback.ErrorStateValue errorStateValue3 =
						                		new InAppCallback.ErrorStateValue("onestore", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
								    resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
								    		purchasedData[0][10], errorStateValue3);
							    }								
							} catch (JSONException e) {
								e.printStackTrace();														
								db.updatePurchase(purchasedData[0][0],
										purchasedData[0][1],
										purchasedData[0][2],
										purchasedData[0][3],
										purchasedData[0][4],
										purchasedData[0][5],
										purchasedData[0][6],
										purchasedData[0][7],
										purchasedData[0][8],
										null,
										purchasedData[0][10]);
								db.close();
								LogI("JSONObject Parse Failed : "+ responseStr);								
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue =
						                		new InAppCallback.ErrorStateValue("onestore", "8", "Wrong receive data. Please try again.");			    	
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), 
										purchasedData[0][3], purchasedData[0][10], errorStateValue);					
							}							
						}else {
							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], 
									purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
							db.close();
						}						
					}else{
						LogI("purchasedData is nothing");
					}					
				} catch (Exception e) {
					LogI("processPurchasedDataEx exception");
					e.printStackTrace();
				}							
				finally{
					// Runs on every path, including the early return, so the dialog is always
					// dismissed and the database closed when the thread ends.
					db.close();
					ProgressDialogDismiss();
				}			
			}
		});
		sendThread.start();
	}
	
	/**
	 * Finishes the oldest pending purchase: the row becomes a step 2 log body (the same fields as
	 * the verification post), the row is deleted and the logs are uploaded. An empty table does
	 * nothing, and an exception is only logged.
	 */
	@Override
	protected void iapBuyFinish() 
	{
		LogI("BuyFinish");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		if (purchasedData != null) {
			try {
				if (purchasedData.length > 0) {
					db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
					db.deletePurchase(purchasedData[0][0]);
					db.close();
					sendLogEx();
				}
			} catch (Exception e) {
				LogI("BuyFinish exception");
				e.printStackTrace();
			}
			finally{
				db.close();
			}
		}
		db.close();
	}
	
	@Override
	protected void pause() 
	{
		LogI("pause");
	}
	
	/**
	 * Verification is retried only if a purchase was written since the last resume; the flag is
	 * cleared whether or not rows were found.
	 */
	@Override
	protected void resume() 
	{
		LogI("resume");
		if(isCBSuccess){
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] pData = db.getPurchaseData();
			db.close();
			
			if(pData!=null&& pData.length > 0)
				processPurchasedDataEx();				
			
			isCBSuccess = false;
		}
	}
	
	@Override
	protected void iapUseTestServer() 
	{
		super.iapUseTestServer();
		activity.runOnUiThread(new Runnable() {	
			public void run() {
			}
		});		
	}

	/**
	 * Uses the appid saved by iapInitialize; after iapUninitialize sets it to "", every purchase
	 * fails this check.
	 */
	private boolean checkValidation(Bundle selectedItem) {
		boolean isValidation = false;
		String appid = OnestoreBilling.appid;
		String pid = selectedItem.getString("pid");
		
		if(!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(pid)){
			isValidation = true;
			LogI("checkValidation true");
		}else{
			LogI("checkValidation false");
		}
		
		return isValidation;		
	}

	/**
	 * Adds a new purchase row keyed by a hash of the current time in milliseconds. Column 9 is
	 * null, so processPurchasedDataEx will post the row for verification. The callers in this file
	 * pass "" for responseStr, price and extra.
	 */
	private void setDB(String step, Bundle selectItemTemp, String transactionData, String responseStr, String price,
			String extra) {
		isCBSuccess = true;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),
							selectItemTemp.getString("pid"), 
							selectItemTemp.getString("quantity"), 
							selectItemTemp.getString("uid"),
							transactionData, step, responseStr, price,
							extra, null, selectItemTemp.getString("additionalInfo"));
		db.close();		
		
		ProgressDialogDismiss();

	}

	/**
	 * Uploads every stored log body on a background thread, one upload thread at a time. A log is
	 * deleted when the server answers result 0 or 2. Any other result, a null response or
	 * unparsable JSON leaves code at -1, and the log is kept for the next call.
	 */
	private void sendLogEx() {
		LogI("sendLogEx");
		if(logThread != null){
			if(logThread.isAlive()){
				return;
			}
		}
				
		logThread = new Thread(new Runnable() {
			public void run() {
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				
				try{
					String[][] logData = db.getLogData();
					for(int i=0; i<logData.length; i++){
						LogI("logData["+i+"][0] : "+logData[i][0]);
					}
					
					if(logData!=null) {
						String url = "";
						if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
							url = Utility.getString(24);
						} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
							url = Utility.getString(6);
						} else {
							url = Utility.getString(5);
						}
						
						// Logs are posted one by one to the same URL; a failure on one entry does
						// not stop the rest.
						for(int i=0; i<logData.length; i++) {							
							String responseStr = sendToServer(logData[i][0], url);
							int code = -1;

							if(responseStr != null){
								try {
									JSONObject json = new JSONObject(responseStr);
								    code = json.getInt("result");
								    LogI("ErrorMsg : "+json.optString("errormsg"));
								} catch (JSONException e) {
									e.printStackTrace();							
								}
							}else {
								LogI("responseStr is null");
							}
							
							switch(code){
							case 0:
								db.deleteLogData(logData[i][0]);
								break;
							case 2:
								db.deleteLogData(logData[i][0]);							
								break;
							default:
								break;
							}
						}
					}
				}
				catch(Exception e) {
					LogI("sendLogEx exception");
					e.printStackTrace();
				}
				finally{
					db.close();
				}
			}
		});
		logThread.start();
		
	}

	/**
	 * A cancelable spinner; no cancel listener is set, so a user cancel changes no billing state.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("결제 정보를 확인하고 있습니다...");
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * synchronized covers only the isShowing check. The dialog is created later on the UI thread,
	 * and each new dialog replaces the static reference.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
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
	 * The dismiss is posted to the UI thread, so it runs after any show posted earlier; the null
	 * check makes a call before any show harmless.
	 */
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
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
	 * Builds a post body from the device and app fields. data is a purchase row (column order as
	 * in processPurchasedDataEx), or null for init. Step 0 adds apiver; steps 1 and 2 add apiver,
	 * tstore_appid and the transaction parsed from data[4]. An exception stops adding fields, but
	 * the partial body is still returned. For example, step 0 gives the device fields plus
	 * "apiver":5.
	 */
	private String strPostDataBuilder(int step, String[] data) 
	{
		LogI("strPostDataBuilder");
		JSONObject jsonObjectPostData = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		moduleData.getMacAddress();
		try {
			jsonObjectPostData.put("market", "tstore");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			if ( mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}                                
			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			if(data != null) {
				jsonObjectPostData.put("uid", data[3]);
			}
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			if(data != null) {
				jsonObjectPostData.put("additionalInfo", data[10]);
			}
			jsonObjectPostData = moduleData.addNetworkDataFromJson(jsonObjectPostData);
			jsonObjectPostData = moduleData.addCookiesTypeData(jsonObjectPostData);
			
			switch(step){
			case 0:	//Initialize
				jsonObjectPostData.put("apiver", IAP_API_VERSION);				
				break;
			case 1: //verifyData(buy)
			case 2:	//sendLog(buy)
				jsonObjectPostData.put("apiver", IAP_API_VERSION);
				jsonObjectPostData.put("tstore_appid", appid);
				JSONObject transaction = new JSONObject(data[4]);
				jsonObjectPostData.put("transaction", transaction);				
				break;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		return jsonObjectPostData.toString();
	}

	/**
	 * Builds a 46-slot array with only slot 0 ("2"), slot 1 ("Tstore") and slot 4 (the row's
	 * transaction JSON) filled; every other slot stays null.
	 */
	private String[] makeSuccessStateValue(String[] purchasedData) {
		String finishStep = String.valueOf(2);
		String package_name = "Tstore";
		
		String[] successUserData = new String[46];
		
		successUserData[0] = String.valueOf(finishStep);
		successUserData[1] = package_name;
		successUserData[4] = purchasedData[4];						 
		
	 	return successUserData;
	}
	
	/**
	 * Called after each NeedUpdate error, once the failure has been posted; without an activity it
	 * only logs.
	 */
	private void updateOrInstallOneStoreService() {
		if (activity != null) {
			LogI("launchUpdateOrInstallFlow");
			PurchaseClient.launchUpdateOrInstallFlow(activity);
		} else {
			LogI("updateOrInstallOneStoreService activity is null");
		}
	}
	
	/**
	 * Called once the connection is up; the outcome is handled by mBillingSupportedListener.
	 */
	private void checkBillingSupportedAndLoadProducts() {
    	LogI("checkBillingSupportedAndLoadProducts()");

    	if (mPurchaseClient == null) {
        	LogI("PurchaseClient is not initialized");
        	InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
    	    resultPostInApp(3, "", 0, "", "", errorStateValue);
        	return;
        }

        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
    }
	
	/**
	 * Only "yes" starts the login flow. "no" posts nothing, so initialization stays incomplete
	 * without any callback.
	 */
	private void loadLoginFlow() {
    	LogI("loadLoginFlow()");

    	if (mPurchaseClient == null) {
    		LogI("PurchaseClient is not initialized");
    		InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
    	    resultPostInApp(3, "", 0, "", "", errorStateValue);
        	return;
        }

        alertDecision("\uC6D0\uC2A4\uD1A0\uC5B4 \uACC4\uC815 \uC815\uBCF4\uB97C \uD655\uC778 \uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4. \uB85C\uADF8\uC778 \uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isSuccess = mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, activity, LOGIN_REQUEST_CODE, mLoginFlowListener);
                if (!isSuccess) {
                	LogI("mLoginFlowListener is null");
                	InAppCallback.ErrorStateValue errorStateValue =
                    		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            	    resultPostInApp(3, "", 0, "", "", errorStateValue);
                }
            }
        });
    }
	
	/**
	 * Builds and shows the dialog on the UI thread; a null negative listener just closes it.
	 */
	public void alertDecision(final String message, final DialogInterface.OnClickListener posListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("yes", posListener).setNegativeButton("no", null).create().show();
            }
        });
    }
	
	/**
	 * Copies the id array into a list in its original order; a null pids array makes the loop
	 * throw.
	 */
	private void loadAllProducts(String[] pids) {
    	ArrayList<String> productIdList = new ArrayList<String>();
    	int index = 0;
    	for(String pid : pids) {
    		productIdList.add(pids[index]);
    		index++;
    	}
    	loadProducts(IapEnum.ProductType.IN_APP, productIdList);
    }
	
	/**
	 * The query result is delivered to mQueryProductsListener, which completes init.
	 */
	private void loadProducts(IapEnum.ProductType productType, ArrayList<String> productIdList) {
    	LogI("loadProducts");

    	if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
    	    resultPostInApp(3, "", 0, "", "", errorStateValue);
        	return;
        }

        mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIdList, productType.getType(), mQueryProductsListener);
    }
	
	private void loadPurchase() {
    	LogI("loadPurchases()");
        loadPurchase(IapEnum.ProductType.IN_APP);
    }
	
	/**
	 * Shows the progress dialog, which mQueryPurchaseListener dismisses on every outcome.
	 */
	private void loadPurchase(IapEnum.ProductType productType) {
        LogI("loadPurchase() :: productType - " + productType.getType());

        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue =
            		new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
        	resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
        	return;
        }

        ProgressDialogShow();

        mPurchaseClient.queryPurchasesAsync(
                IAP_API_VERSION,
                productType.getType(),
                mQueryPurchaseListener
        );
    }

	/**
	 * Each owned purchase is consumed on its own with no request Bundle, so its uid and
	 * additionalInfo come from its developer payload.
	 */
	private void onLoadPurchaseInApp(List<PurchaseData> purchaseDataList) {
        LogI("onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
        
        for(PurchaseData data : purchaseDataList) {
        	consumeItem(data, null);
        }        
    }
	
	/**
	 * The int parameter named activity holds the request code. A login result is only logged. A
	 * successful purchase result passes the Intent to mPurchaseClient.handlePurchaseData, and a
	 * false return is only logged.
	 */
	@Override
	protected void activityResult(int activity, int resultCode, Intent data)
	{
		super.activityResult(activity, resultCode, data);		
		LogI("OneStore activityResult, resultCode : " + activity);
		ProgressDialogDismiss();

		switch (activity) {
            case LOGIN_REQUEST_CODE:
                LogI("OneStore activityResult user login");
                break;
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) { //purchase success
                	if (!mPurchaseClient.handlePurchaseData(data)) {
                        LogI("OneStore activityResult handlePurchaseData false");
                    }
                } else {
                    LogI("OneStore activityResult user cancled");
                }
                break;
        }
	}
	
	/**
	 * Returns the JSON stored in row column 4 and later posted as "transaction": the purchase's
	 * raw purchase data string and its signature. It returns "" if anything throws.
	 */
	private String getTransactionData(PurchaseData paramPurchaseData, Bundle selectedItem) {
    	LogI("getTransactionData");

    	JSONObject transaction = new JSONObject();
        JSONObject purchase_data = new JSONObject();
        JSONObject developerPayload = new JSONObject();

        try {
        	JSONObject jsonDeveloperPayload = new JSONObject();
        	if (paramPurchaseData.getDeveloperPayload() != null) {
        		jsonDeveloperPayload = new JSONObject(paramPurchaseData.getDeveloperPayload());
			} else {
				LogI("jsonDeveloperPayload is null");
			}

            purchase_data.put("orderId", paramPurchaseData.getOrderId());
            purchase_data.put("packageName", paramPurchaseData.getPackageName());
            purchase_data.put("productId", paramPurchaseData.getProductId());
            purchase_data.put("purchaseTime", paramPurchaseData.getPurchaseTime());
            purchase_data.put("purchaseId", paramPurchaseData.getPurchaseId());
            
            // optInt gives 0 when the payload has no price or was null.
            developerPayload.put("price", jsonDeveloperPayload.optInt("price"));
            
            // uid and additionalInfo come from the request Bundle for a fresh purchase and from
            // the purchase's own payload when the Bundle is null; empty values are left out.
            if(selectedItem != null) {
            	String sUid = selectedItem.getString("uid");
                if (!TextUtils.isEmpty(sUid)) {
                	developerPayload.put("uid", sUid);
                }
            } else {
            	if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("uid"))) {
            		developerPayload.put("uid", jsonDeveloperPayload.optString("uid"));
                }	
            }

            if(selectedItem != null) {
            	String sAdditionalInfo = selectedItem.getString("additionalInfo");
                if (!TextUtils.isEmpty(sAdditionalInfo)) {
                	developerPayload.put("additionalInfo", sAdditionalInfo);
                }	
            } else {
            	if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("additionalInfo"))) {
            		developerPayload.put("additionalInfo", jsonDeveloperPayload.optString("additionalInfo"));
                }
            }
            
        	byte[] payloadData = developerPayload.toString().getBytes();
        	LogI("getTransactionData developerPayload : " + developerPayload.toString() + ", payloadSize : " + payloadData.length);

            purchase_data.put("developerPayload", developerPayload.toString());           
            LogI("getTransactionData purchase_data : " + purchase_data.toString());
            
            transaction.put("purchase_data", paramPurchaseData.getPurchaseData());
            transaction.put("signature", paramPurchaseData.getSignature());
            LogI("getTransactionData transaction : " + transaction.toString());
            
            return transaction.toString();
        } catch (JSONException e) {
        	LogI("getTransactionData JSONException");
            e.printStackTrace();
        } catch (Exception e) {
        	LogI("getTransactionData Exception");
            e.printStackTrace();
        }
        return "";
    }
	
	/**
	 * Example: a cached price of "1200", uid "u1" and empty additionalInfo give
	 * {"price":1200,"uid":"u1"}. An empty or non-integer cached price makes Integer.valueOf throw,
	 * and the method then returns "".
	 */
	private String getDeveloperPayload(Bundle selectItem) {
    	LogI("getDeveloperPayload");

        JSONObject developerPayload = new JSONObject();

        try {
            developerPayload.put("price", Integer.valueOf(getPriceInItemList(selectItem.getString("pid"))));
            if (!TextUtils.isEmpty(selectItem.getString("uid"))) {
            	developerPayload.put("uid", selectItem.getString("uid"));
            }
            if (!TextUtils.isEmpty(selectItem.getString("additionalInfo"))) {
            	developerPayload.put("additionalInfo", selectItem.getString("additionalInfo"));
            }
            
            LogI("getDeveloperPayload data : " + developerPayload.toString());

            return developerPayload.toString();
        } catch (JSONException e) {
        	LogI("getDeveloperPayload JSONException");
            e.printStackTrace();
        } catch (Exception e) {
        	LogI("getDeveloperPayload exception");
            e.printStackTrace();
        } 
        return "";
    }
	
	/**
	 * Exact, case-sensitive match on productID; it returns "" when the cache is null or has no
	 * such product.
	 */
	private String getPriceInItemList(String productID) {
		if(allItemList != null) {
			
			for(int i=0; i<allItemList.length; i++) {
				if(allItemList[i].productID.equals(productID)) {
					
					return allItemList[i].formattedString;
				}
			}

		}

        return "";
    }
}
