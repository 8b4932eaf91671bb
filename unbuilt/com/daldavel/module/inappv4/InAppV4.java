/*
 * Connects native code to the IAPV4 in-app purchase API. Each public request method takes an
 * opaque cbRef handle and starts the matching IAPV4 call with an anonymous listener. When the
 * listener reports back, the result is turned into an int array, ProductInfo objects or
 * ReceiptInfo objects and handed to a static native callback. A callback is delivered only when
 * cbRef is nonzero and the static glView is set; it is posted to glView through queueEvent, and
 * otherwise the result is only logged. glView is set by the wrapper constructor, which also passes
 * the instance to native code through jniInAppV4Initialize, so that constructor must run before
 * any result can reach native code. Successful results carry converted data, while failures carry
 * a null payload together with the error code and message.
 */
package com.daldavel.module.inappv4;

import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Logger;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;
import java.util.Collections;

public class InAppV4 {
    /**
     * Lazily created by getInstance. Neither constructor assigns it, so an InAppV4 built directly
     * with new never becomes the singleton.
     */
    private static InAppV4 instance = null;
    /**
     * Static, so it is shared by every instance and set only by the wrapper constructor. Every
     * callback path checks it for null before calling queueEvent, so while it is null all results
     * are only logged.
     */
    private static SurfaceViewWrapper glView = null;

    /**
     * Non-static inner class, so each object needs an enclosing InAppV4; it is built only in
     * sendProductInfo. After construction and conversion none of its string fields is null, so the
     * receiver of a ProductInfo array never has to handle null strings.
     */
    public class ProductInfo {
        public String productType;
        public String marketPid;
        public String currency;
        public double price;
        public String displayPrice;
        public String title;
        public String description;
        public String originalJson;
        public String displayOriginalPrice;
        public double originalPrice;
        public String iconUrl;
        /**
         * Package-private, unlike the public fields around it. It has no initializer, so it starts
         * at 0 until sendProductInfo copies getCoinsReward into it.
         */
        int coinsReward;
        public String originalMarketJson;

        /**
         * Sets every string to "" and both prices to zero before conversion overwrites them one
         * field at a time.
         */
        public ProductInfo() {
            productType = "";
            marketPid = "";
            currency = "";
            // The float literal 0.0f widens to the double 0.0.
            price = 0.0f;
            displayPrice = "";
            title = "";
            description = "";
            originalJson = "";
            displayOriginalPrice = "";
            originalPrice = 0.0f;
            iconUrl = "";
            originalMarketJson = "";
        }
    }

    /**
     * Flattens one IAPV4Receipt and its product into a single object. sendReceipt fills one per
     * purchase, and sendReceiptList fills one per restored receipt.
     */
    public class ReceiptInfo {
        public int type;
        public String iapPayload;
        public int quantity;
        public String bypassInfo;
        public String hiveiapReceipt;
        public String productType;
        public String marketPid;
        public String currency;
        public double price;
        public String displayPrice;
        public String title;
        public String description;
        public String originalJson;
        public String displayOriginalPrice;
        public double originalPrice;
        public String iconUrl;
        int coinsReward;
        public String originalMarketJson;

        public ReceiptInfo() {
            type = 0;
            iapPayload = "";
            // Both converters overwrite this with getQuantity, so the default of 1 only remains on
            // an object that was never converted.
            quantity = 1;
            bypassInfo = "";
            hiveiapReceipt = "";
            productType = "";
            marketPid = "";
            currency = "";
            price = 0.0f;
            displayPrice = "";
            title = "";
            description = "";
            originalJson = "";
            displayOriginalPrice = "";
            originalPrice = 0.0f;
            iconUrl = "";
            originalMarketJson = "";
        }
    }

    /**
     * Hands this object to native code. It is called only from the wrapper constructor.
     */
    public native static void jniInAppV4Initialize(InAppV4 inApp);
    /**
     * All cs*CB methods except the last two share one layout: cbRef is echoed back, deviceCode
     * receives ResultAPI.getErrorCode, responseCode receives getCode().getValue(), then come the
     * message and the payload. The Object payload is an int array for markets, a ProductInfo array
     * for products, a ReceiptInfo array for purchase and restore, or null.
     */
    public native static void csMarketListCB(long cbRef, int deviceCode, int responseCode, String errorMessage, Object marketIdList);
    public native static void csGetProductInfoCB(long cbRef, int deviceCode, int responseCode, String errorMessage, Object responseArray);
    public native static void csPurchaseCB(long cbRef, int deviceCode, int responseCode, String errorMessage, Object responseArray);
    public native static void csRestoreCB(long cbRef, int deviceCode, int responseCode, String errorMessage, Object responseArray);
    public native static void csTransactionFinishCB(long cbRef, int deviceCode, int responseCode, String errorMessage, String pid);
    /**
     * balance is a plain int, so this callback has no null-payload case; the balance from the
     * listener is sent on failure too.
     */
    public native static void csGetBalanceInfoCB(long cbRef,  int deviceCode, int responseCode, String errorMessage, int balance);
    public native static void csCheckPromotePurchaseCB(long cbRef, int deviceCode, int responseCode, String errorMessage, String pid);
    /**
     * Receives only cbRef and the raw response code from showInAppMessages; no ResultAPI is
     * involved.
     */
    public native static void csIapV4ShowInAppMessagesCB(long cbRef, int responseCode);

    /**
     * eventType is always 4 when this is called from onProcessUri, the only caller here.
     */
    public native static void csIapV4LifecycleCB(long cbRef, int eventType, String uri);

    /**
     * Returns the same object on every call once it exists. It is not synchronized, and the branch
     * taken depends on whether glView was already set.
     */
    public static InAppV4 getInstance() {
        if (instance == null) {
            // glView is non-null only if the wrapper constructor has already run. In that case the
            // singleton is built through that same constructor, which calls jniInAppV4Initialize
            // again with the new object.
            if (glView != null) {
                instance = new InAppV4(glView);
            } else {
                // Without a view, native initialization never happens here, and every later result
                // only reaches the logs until a view is supplied.
                instance = new InAppV4();
            }
        }

        return instance;
    }

    /**
     * Leaves glView untouched and does not register with native code.
     */
    public InAppV4() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor");
    }

    public InAppV4(SurfaceViewWrapper glView) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor with _glView");

        // Overwrites the view for all instances, so the most recently constructed wrapper decides
        // where every callback is queued.
        InAppV4.glView = glView;
        // glView is already stored when the native side receives this object.
        InAppV4.jniInAppV4Initialize(this);
    }

    /**
     * Static and synchronous. It reads the module version from ConfigurationImpl and involves no
     * callback or cbRef.
     */
    public static String getVersion(){
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getVersion");
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }


    /**
     * synchronized only covers issuing the request. The listener may run later, after the lock is
     * released.
     */
    public synchronized void marketConnect(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect");

        // Calls setWechatPay on InAppV4Util before the connect request is issued, so that setup
        // always comes first.
        InAppV4Util.getInstance().setWechatPay();

        // The result goes through sendConnectableMarket, which showMarketSelection also uses, so
        // both report through csMarketListCB.
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect, onIAPV4MarketInfo");
                sendConnectableMarket(cbRef, resultAPI, arrayList);
            }
        });
    }

    /**
     * Chooses among three outcomes. Success with a null list sends a null payload, success with a
     * list sends an int array from getMarketList, and any other code sends null with the error
     * details.
     */
    private void sendConnectableMarket(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Type> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket");

        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (arrayList == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, c plugin callback ready");
                    // queueEvent posts the native call onto the view's queue instead of running it
                    // on whatever thread delivered the listener result.
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });

                } else {
                    // With cbRef 0 or no view the result is dropped after this log line; no
                    // Java-side listener is called.
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList");
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            // The conversion runs inside the runnable, so arrayList is captured by
                            // reference and only read when the queued event runs.
                            int[] callbackResponseArray = getMarketList(arrayList);
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), callbackResponseArray);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, java plugin callback ready");
                }
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Copies each market's getValue code in list order. For example, two entries whose values are
     * 1 and 3 give {1, 3}. An empty list gives a zero-length array, which is still sent as an
     * array and not as null.
     */
    private int[] getMarketList(ArrayList<IAPV4.IAPV4Type> arrayList){
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketList");

        int[] marketIdList = new int[arrayList.size()];

        for (int index = 0; index < arrayList.size(); index++) {
            marketIdList[index] = arrayList.get(index).getValue();
        }

        return marketIdList;
    }

    /**
     * getProductInfo, getSubscriptionProductInfo and getMarketProductInfo all funnel into
     * sendProductInfo and csGetProductInfoCB, so the native side cannot tell them apart by
     * callback.
     */
    public synchronized void getProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo");
        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int productVersion) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo, onIAPV4ProductInfo");
                // productVersion is passed to sendProductInfo, but the native callback never
                // receives it.
                sendProductInfo(cbRef, resultAPI, arrayList, productVersion);
            }
        });
    }

    public synchronized void getSubscriptionProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo");

        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int productVersion) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, productVersion);
            }
        });
    }

    /**
     * A null or empty id array becomes a null list for IAPV4, and what that means is left to
     * IAPV4. Otherwise the ids are copied in order, duplicates included.
     */
    public synchronized void getMarketProductInfo(final String[] marketProductId, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketProductInfo");

        ArrayList<String> marketPidArrayList = null;

        if (marketProductId != null && marketProductId.length > 0) {
            marketPidArrayList = new ArrayList<>();

            // Collections.addAll appends every element in array order; an explicit type witness is
            // given on the call.
            Collections.<String>addAll(marketPidArrayList, marketProductId);
        }

        IAPV4.INSTANCE.getMarketProductInfo(marketPidArrayList, new IAPV4.IAPV4ProductInfoListener() {
            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int productVersion) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketProductInfo, onIAPV4ProductInfo");
                sendProductInfo(cbRef, resultAPI, arrayList, productVersion);
            }
        });
    }

    /**
     * Unlike getMarketList, the conversion here runs on the listener's thread before anything is
     * queued, and only the finished array is captured.
     */
    private void sendProductInfo(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Product> arrayList, final int productVersion) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo");

        // The same three outcomes as sendConnectableMarket: null list, converted list, or failure,
        // each ending in csGetProductInfoCB.
        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (arrayList == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList");

                ProductInfo[] callbackResponseArray;
                try {
                    // An empty list yields a zero-length array, which the native side receives
                    // instead of null.
                    callbackResponseArray = new ProductInfo[arrayList.size()];
                    for (int index = 0; index < arrayList.size(); index++) {
                        callbackResponseArray[index] = new ProductInfo();
                        // TextUtils.isEmpty is true for both null and "", so a null getter result
                        // is stored as "". Each getter is called twice when the value is
                        // non-empty.
                        callbackResponseArray[index].productType      = TextUtils.isEmpty(arrayList.get(index).getProductType())                        ? "" : arrayList.get(index).getProductType();
                        callbackResponseArray[index].marketPid        = TextUtils.isEmpty(arrayList.get(index).getMarketPid())                          ? "" : arrayList.get(index).getMarketPid();
                        callbackResponseArray[index].currency         = TextUtils.isEmpty(arrayList.get(index).getCurrency())                           ? "" : arrayList.get(index).getCurrency();
                        // Numeric fields are copied as they are and are never substituted.
                        callbackResponseArray[index].price            = arrayList.get(index).getPrice();
                        callbackResponseArray[index].displayPrice     = TextUtils.isEmpty(arrayList.get(index).getDisplayPrice())                       ? "" : arrayList.get(index).getDisplayPrice();
                        callbackResponseArray[index].title            = TextUtils.isEmpty(arrayList.get(index).getTitle())                              ? "" : arrayList.get(index).getTitle();
                        callbackResponseArray[index].description      = TextUtils.isEmpty(arrayList.get(index).getDescription())                        ? "" : arrayList.get(index).getDescription();
                        callbackResponseArray[index].originalJson     = TextUtils.isEmpty(arrayList.get(index).getOriginalJson())                       ? "" : arrayList.get(index).getOriginalJson();
                        callbackResponseArray[index].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(index).getDisplayOriginalPrice())                ? "" : arrayList.get(index).getDisplayOriginalPrice();
                        callbackResponseArray[index].originalPrice    = arrayList.get(index).getOriginalPrice();
                        callbackResponseArray[index].iconUrl          = TextUtils.isEmpty(arrayList.get(index).getIconURL())                            ? "" : arrayList.get(index).getIconURL();
                        callbackResponseArray[index].coinsReward      = arrayList.get(index).getCoinsReward();
                        callbackResponseArray[index].originalMarketJson = TextUtils.isEmpty(arrayList.get(index).getOriginalMarketJson())      ? "" : arrayList.get(index).getOriginalMarketJson();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    callbackResponseArray = null;
                }
                // A final copy is needed because callbackResponseArray is assigned in two places
                // and cannot itself be captured by the anonymous Runnable.
                final ProductInfo[] _callbackResponseArray = callbackResponseArray;
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), _callbackResponseArray);
                        }
                    });

                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, java plugin callback ready");
                }
            }
        } else {
            // On failure, any list the listener delivered is ignored and null is sent with the
            // error code and message.
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(),null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Both purchase methods end in sendReceipt, so they share csPurchaseCB.
     */
    public synchronized void purchase(final String marketPid, final String iapPayload, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase");
        IAPV4.INSTANCE.purchase(marketPid, iapPayload, new IAPV4.IAPV4PurchaseListener() {
            public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    /**
     * Wraps the three strings in an IAPV4PurchaseParam built through its Builder; oldMarketPid is
     * passed through unchanged, even if it is null.
     */
    public synchronized void purchaseSubscription(final String marketPid, final String oldMarketPid, final String iapPayload, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription");

        IAPV4.IAPV4PurchaseParam purchaseParam = new IAPV4.IAPV4PurchaseParam.Builder()
                .setMarketPid(marketPid)
                .setOldMarketPid(oldMarketPid)
                .setIapPayload(iapPayload)
                .build();

        IAPV4.INSTANCE.purchaseSubscription(purchaseParam, new IAPV4.IAPV4PurchaseListener() {
            public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription, onIAPV4Purchase");
                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    /**
     * Converts a single receipt but always sends it to native code as an array, so the payload
     * shape matches the restore path.
     */
    private void sendReceipt(final long cbRef, final ResultAPI resultAPI, final IAPV4.IAPV4Receipt receipt) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");

        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            // A Success result with a null receipt still produces a callback, with a null payload.
            if (receipt == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");
                ReceiptInfo callbackResponse;
                try {
                    callbackResponse = new ReceiptInfo();
                    // Stores the receipt type as its integer code from getValue.
                    callbackResponse.type     = receipt.getType().getValue();
                    callbackResponse.iapPayload = TextUtils.isEmpty(receipt.getIapPayload())     ? "" : receipt.getIapPayload();
                    callbackResponse.quantity = receipt.getQuantity();
                    callbackResponse.bypassInfo = TextUtils.isEmpty(receipt.getBypassInfo())     ? "" : receipt.getBypassInfo();
                    callbackResponse.hiveiapReceipt = TextUtils.isEmpty(receipt.getHiveiapReceipt())         ? "" : receipt.getHiveiapReceipt();

                    // getProduct() is dereferenced here with no null check. If it returns null,
                    // the resulting exception is caught below and the whole receipt is lost,
                    // whereas sendReceiptList keeps the receipt fields.
                    callbackResponse.productType = TextUtils.isEmpty(receipt.getProduct().getProductType())     ? "" : receipt.getProduct().getProductType();
                    callbackResponse.marketPid = TextUtils.isEmpty(receipt.getProduct().getMarketPid())     ? "" : receipt.getProduct().getMarketPid();
                    callbackResponse.currency = TextUtils.isEmpty(receipt.getProduct().getCurrency())     ? "" : receipt.getProduct().getCurrency();
                    callbackResponse.price = receipt.getProduct().getPrice();
                    callbackResponse.displayPrice = TextUtils.isEmpty(receipt.getProduct().getDisplayPrice())     ? "" : receipt.getProduct().getDisplayPrice();
                    callbackResponse.title = TextUtils.isEmpty(receipt.getProduct().getTitle())     ? "" : receipt.getProduct().getTitle();
                    callbackResponse.description = TextUtils.isEmpty(receipt.getProduct().getDescription())     ? "" : receipt.getProduct().getDescription();
                    callbackResponse.originalJson = TextUtils.isEmpty(receipt.getProduct().getOriginalJson())     ? "" : receipt.getProduct().getOriginalJson();
                    callbackResponse.displayOriginalPrice = TextUtils.isEmpty(receipt.getProduct().getDisplayOriginalPrice())     ? "" : receipt.getProduct().getDisplayOriginalPrice();
                    callbackResponse.originalPrice = receipt.getProduct().getOriginalPrice();
                    callbackResponse.iconUrl = TextUtils.isEmpty(receipt.getProduct().getIconURL())     ? "" : receipt.getProduct().getIconURL();
                    callbackResponse.coinsReward = receipt.getProduct().getCoinsReward();
                    callbackResponse.originalMarketJson = TextUtils.isEmpty(receipt.getProduct().getOriginalMarketJson())     ? "" : receipt.getProduct().getOriginalMarketJson();
                } catch (Exception e){
                    e.printStackTrace();
                    callbackResponse = null;
                }
                // Always a one-element array. After a conversion failure that element is null, so
                // the native side gets an array of length 1 holding null, unlike the null array
                // that sendProductInfo and sendReceiptList send in the same situation.
                final ReceiptInfo[] _callbackResponseArray = {callbackResponse};
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), _callbackResponseArray);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * restore and restoreSubscription both go through sendReceiptList and report through
     * csRestoreCB, not csPurchaseCB.
     */
    public synchronized void restore(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore");
        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore, onIAPV4Restore");
                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        });
    }

    public synchronized void restoreSubscription(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription");

        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription, onIAPV4Restore");

                sendReceiptList(cbRef, resultAPI, arrayList);
            }
        });
    }

    /**
     * The log tags say sendReceipt even though this is the list version; searching the logs for
     * that tag finds both paths.
     */
    private void sendReceiptList(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4.IAPV4Receipt> arrayList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");

        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (arrayList == null) {
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");

                ReceiptInfo[] callbackResponseArray;
                try {
                    // An empty receipt list gives a zero-length array, not null.
                    callbackResponseArray = new ReceiptInfo[arrayList.size()];
                    for (int i = 0; i < arrayList.size(); i++) {
                        callbackResponseArray[i] = new ReceiptInfo();
                        callbackResponseArray[i].type     = arrayList.get(i).getType().getValue();
                        callbackResponseArray[i].iapPayload = TextUtils.isEmpty(arrayList.get(i).getIapPayload())     ? "" : arrayList.get(i).getIapPayload();
                        callbackResponseArray[i].quantity = arrayList.get(i).getQuantity();
                        callbackResponseArray[i].bypassInfo = TextUtils.isEmpty(arrayList.get(i).getBypassInfo())     ? "" : arrayList.get(i).getBypassInfo();
                        callbackResponseArray[i].hiveiapReceipt = TextUtils.isEmpty(arrayList.get(i).getHiveiapReceipt())         ? "" : arrayList.get(i).getHiveiapReceipt();
                        // A receipt without a product keeps the ReceiptInfo defaults: empty
                        // strings, both prices 0.0 and coinsReward 0. Its receipt-level fields are
                        // still filled in.
                        if (arrayList.get(i).getProduct() != null){
                            callbackResponseArray[i].productType = TextUtils.isEmpty(arrayList.get(i).getProduct().getProductType())     ? "" : arrayList.get(i).getProduct().getProductType();
                            callbackResponseArray[i].marketPid = TextUtils.isEmpty(arrayList.get(i).getProduct().getMarketPid())     ? "" : arrayList.get(i).getProduct().getMarketPid();
                            callbackResponseArray[i].currency = TextUtils.isEmpty(arrayList.get(i).getProduct().getCurrency())     ? "" : arrayList.get(i).getProduct().getCurrency();
                            callbackResponseArray[i].price = arrayList.get(i).getProduct().getPrice();
                            callbackResponseArray[i].displayPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayPrice())     ? "" : arrayList.get(i).getProduct().getDisplayPrice();
                            callbackResponseArray[i].title = TextUtils.isEmpty(arrayList.get(i).getProduct().getTitle())     ? "" : arrayList.get(i).getProduct().getTitle();
                            callbackResponseArray[i].description = TextUtils.isEmpty(arrayList.get(i).getProduct().getDescription())     ? "" : arrayList.get(i).getProduct().getDescription();
                            callbackResponseArray[i].originalJson = TextUtils.isEmpty(arrayList.get(i).getProduct().getOriginalJson())     ? "" : arrayList.get(i).getProduct().getOriginalJson();
                            callbackResponseArray[i].displayOriginalPrice = TextUtils.isEmpty(arrayList.get(i).getProduct().getDisplayOriginalPrice())     ? "" : arrayList.get(i).getProduct().getDisplayOriginalPrice();
                            callbackResponseArray[i].originalPrice = arrayList.get(i).getProduct().getOriginalPrice();
                            callbackResponseArray[i].iconUrl = TextUtils.isEmpty(arrayList.get(i).getProduct().getIconURL())     ? "" : arrayList.get(i).getProduct().getIconURL();
                            callbackResponseArray[i].coinsReward = arrayList.get(i).getProduct().getCoinsReward();
                            callbackResponseArray[i].originalMarketJson = TextUtils.isEmpty(arrayList.get(i).getProduct().getOriginalMarketJson())     ? "" : arrayList.get(i).getProduct().getOriginalMarketJson();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    callbackResponseArray = null;
                }
                final ReceiptInfo[] _callbackResponseArray = callbackResponseArray;
                if (cbRef != 0 && glView != null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), _callbackResponseArray);
                        }
                    });

                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
        }
    }


    /**
     * Both branches send requestPid with the same callback and differ only in their log text, so
     * the native side must read responseCode to tell success from failure.
     */
    public synchronized void transactionFinish(final String marketPid, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish");
        IAPV4.INSTANCE.transactionFinish(marketPid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultAPI, String requestPid) {
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, java callback ready");
                    }
                } else {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, java plugin callback ready");
                    }
                }
            }
        });
    }

    /**
     * Only logs. arrayList is unused and cbRef is never called back, so the native caller gets no
     * response.
     */
    public synchronized void transactionMultiFinish(final ArrayList<String> arrayList, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionMultiFinish, not supported");
    }

    /**
     * Posts the IAPV4 call onto the UI thread of the activity returned by getRecentActivity. The
     * result then takes the same path as marketConnect.
     */
    public synchronized void showMarketSelection(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection, onIAPV4MarketInfo");
                        sendConnectableMarket(cbRef, resultAPI, arrayList);
                    }
                });
            }
        });
    }

    /**
     * getBalanceInfo and showCharge both end in sendBalance and csGetBalanceInfoCB.
     */
    public synchronized void getBalanceInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo");
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo, onIAPV4MarketInfo");
                sendBalance(cbRef, resultAPI, balance);
            }
        });
    }

    /**
     * Like showMarketSelection, the request itself is started on the recent activity's UI thread,
     * and only the queued callback is sent to glView.
     */
    public synchronized void showCharge(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge, onIAPV4MarketInfo");
                        sendBalance(cbRef, resultAPI, balance);
                    }
                });
            }
        });
    }

    /**
     * The branches differ only in their log text. Both forward the balance the listener supplied,
     * so on failure native code still receives whatever balance value came with it.
     */
    private void sendBalance(final long cbRef, final ResultAPI resultAPI, final int balance){
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance");

        if (resultAPI.getCode() == ResultAPI.Code.Success) {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, java callback ready");
            }
        } else {
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, java plugin callback ready");
            }
        }
    }

    /**
     * Does no conversion. marketPid is forwarded as received on both success and failure.
     */
    public synchronized void checkPromotePurchase(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase");
        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
            public void onIAPV4CheckPromotePurchase(ResultAPI resultAPI, final String marketPid) {

                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), marketPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, java callback ready");
                    }
                } else {
                    if (cbRef != 0 && glView != null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, c plugin callback ready");
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), marketPid);
                            }
                        });
                    } else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, java plugin callback ready");
                    }
                }
            }
        });
    }

    /**
     * Synchronous, with no callback. getSelectedMarket is called twice, once for the log and once
     * for the result. If it throws, or returns null so that getValue throws, the method returns 0.
     */
    public int getSelectedMarket() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSelectedMarket");

        try{
            Logger.INSTANCE.d("[IAPV4 Plugin] selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());
            return IAPV4.INSTANCE.getSelectedMarket().getValue();
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Synchronous. It returns null when IAPV4 throws, so callers cannot tell that case apart from
     * a genuinely null id.
     */
    public String getAccountUuid() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getAccountUuid");

        try{
            Logger.INSTANCE.d("[IAPV4 Plugin] getAccountUuid : " + IAPV4.INSTANCE.getAccountUuid());
            return IAPV4.INSTANCE.getAccountUuid();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Not synchronized, unlike the other request methods. The raw responseCode is forwarded with
     * no ResultAPI wrapping.
     */
    public void showInAppMessages(final int messageType, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages");
        IAPV4.INSTANCE.showInAppMessages(messageType, responseCode -> {
            Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages responseCode: " + responseCode);
            if (cbRef != 0 && glView != null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages, c plugin callback ready");
                glView.queueEvent(new Runnable() {
                    public void run() {
                        csIapV4ShowInAppMessagesCB(cbRef, responseCode);
                    }
                });
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages, java callback ready");
            }
            // The listener is a lambda that must return a value, so it returns null after
            // scheduling the callback.
            return null;
        });
    }

    /**
     * Each call registers a new listener object with HiveLifecycle. Only onProcessUri ever reaches
     * native code; the other events are just logged or ignored.
     */
    public void setIapV4LifecycleListener(final long cbRef){
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener");
        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onSetupFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSetupFinished");
            }
            @Override
            public void onInitializeFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onInitializeFinished");
            }
            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignIn");
            }
            @Override
            public void onSignOut() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignOut");
            }
            // Network availability changes are ignored entirely.
            @Override
            public void onNetworkAvailable(boolean isAvailable) {

            }

            @Override
            public void onProcessUri(String uri) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onProcessUri, uri : " + uri);
                // An exact string match against the constant below. Any other uri is only logged.
                if(uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)){
                    if (cbRef != 0 && glView != null) {
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                // Sends the fixed event type 4 together with the matched uri.
                                csIapV4LifecycleCB(cbRef, 4, uri);
                            }
                        });
                    }
                }
            }

            @Override
            public void onReset() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onReset");
            }
        });
    }

    /**
     * Compared with equals, so a uri that differs in any character, such as an added query, does
     * not trigger the lifecycle callback.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";
}
