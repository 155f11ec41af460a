/*
 * Wraps the Play Billing client for a Unity game. The game calls these methods and then polls the
 * int getters, because every billing result arrives asynchronously. playConnect must run first: it
 * builds the client and records the setup outcome in mnConnectState and mnConnectResult. Each
 * later query sets a state field to pending, and its callback stores the result (SKU details,
 * purchase history or owned pass) and sets the field to a finished value. Purchases started by
 * testBillingFlow come back through onPurchasesUpdated, which acknowledges them, with this object
 * acting as the listener for both.
 */
package ralrarex.android.plugin.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class BillingChecker implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Created by playConnect and cleared by onDestroy; every query method dereferences it, so
     * playConnect must have run first.
     */
    private BillingClient billingClient;

    public void playConnect() {
        // BILLING SDK クライアントの生成
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Setup is asynchronous: until a callback fires, mnConnectState stays at its default 0
        // (STATE_CONNECTING), which the caller polls through getState.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                // A non-OK setup code changes neither field, so the state stays STATE_CONNECTING
                // and the caller keeps waiting.
                if (response == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "BillingOK");
                    mnConnectState = STATE_CONNECTED;
                    mnConnectResult = RESULT_CONNECT;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "BillingNG");
                // STATE_CONNECTED here only means the attempt is over; the outcome is given by
                // mnConnectResult, RESULT_NOTCONNECT (2) rather than RESULT_CONNECT (1).
                mnConnectState = STATE_CONNECTED;
                mnConnectResult = RESULT_NOTCONNECT;
            }

        });
    }


    public int getConnectResult() {
        return mnConnectResult;
    }

    public int getState() {
        return mnConnectState;
    }

    public void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // Nulled after ending, so any further query needs a fresh playConnect.
        billingClient = null;
        Log.d(TAG, "onDestroy");
    }

    public int getQueryState() {
        return mnQueryState;
    }

    public int getQueryStateOffline() {
        return mnQueryStateOffline;
    }

    public void getSkuList() {

        List<String> skuIdList = new ArrayList<String>();
        // Only the single pass SKU is requested, as an in-app product rather than a subscription.
        skuIdList.add(GOOGLEPASS_SKU);

        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuIdList)
                .setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> sukList) {
                        int response = billingResult.getResponseCode();

                        if (response == BillingClient.BillingResponseCode.OK && sukList != null) {
                            for (SkuDetails sukDetail : sukList) {
                                String sku = sukDetail.getSku();
                                String price = sukDetail.getPrice();
                                String jsonDetail = sukDetail.getOriginalJson();
                                Log.d(TAG, "sku:" + sku);
                                Log.d(TAG, "price:" + price);
                                Log.d(TAG, "json:" + jsonDetail);

                                // Each returned entry overwrites skuDetails_, so with several
                                // entries the last one wins; testBillingFlow launches whatever is
                                // stored here.
                                skuDetails_ = sukDetail;
                                // Set only on an OK response with a list; on failure getTestState
                                // keeps returning STATE_SKU_TEST.
                                mnTestState = STATE_SKU_TESTEND;
                            }
                        }

                    }


                });

    }

    public void getPurchaseHistoryList() {
        Log.d(TAG, "getPurchaseHistoryList");
        // Marked pending before the call; the callback moves it to STATE_CALLEDQUERY or
        // STATE_OFFLINE.
        mnQueryState = STATE_CALLQUERY;
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                          List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        int response = billingResult.getResponseCode();
                        if (response == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                            purchaseHistoryRecordList_ = purchaseHistoryRecordList;
                            mnQueryState = STATE_CALLEDQUERY;
                        } else if (response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            // STATE_OFFLINE is 2, a value shared with the connection constants, so
                            // the caller compares against that number.
                            mnQueryState = STATE_OFFLINE;

                        }
                    }
                }
        );
    }

    /**
     * Scans the history stored by the last successful getPurchaseHistoryList. Before that call the
     * list is empty, so the result is RESULT_NOT_GOOGLEPASS (-1). It returns RESULT_GOOGLEPASS (0)
     * if any record lists the given sku.
     */
    public int googlePassItemCheck(final String sku) {
        Log.d(TAG, "googlePassItemCheck");
        int passcheck = RESULT_NOT_GOOGLEPASS;

        for (PurchaseHistoryRecord record : purchaseHistoryRecordList_) {
            Log.d(TAG, "購入アイテム" + record.toString());
            List<String> items = record.getSkus();
            for (String item : items) {
                if (sku.equals(item)) {
                    passcheck = RESULT_GOOGLEPASS;
                    // break leaves only the inner loop; the outer loop still visits later records,
                    // but once passcheck is set nothing resets it.
                    break;
                }
            }
        }
        Log.d(TAG,"passcheck:"+passcheck);

        return passcheck;
    }

    public int getGooglePassItem () {
        Log.d(TAG, "mnGooglePassItem:" + mnGooglePassItem);
        return mnGooglePassItem;
    }

    public void purchaseCheck(){
        Log.d(TAG, "purchaseCheck");
        // Both fields show the query is in flight: mnGooglePassItem reads RESULT_QUERY_GOOGLEPASS
        // (1) until the callback overwrites it.
        mnQueryStateOffline = STATE_CALLQUERY;
        mnGooglePassItem = RESULT_QUERY_GOOGLEPASS;

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                // Reset to not-owned first, so a non-OK response or a list without the pass yields
                // -1.
                mnGooglePassItem = RESULT_NOT_GOOGLEPASS;
                Log.d(TAG,"purchaseCheck-billingResult-purchasesSize:"+ billingResult.getResponseCode()+":"+purchasesList.size());
                int state = billingResult.getResponseCode();
                if(state == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchasesList) {
                        Log.d(TAG,"purchase:"+purchase.getOriginalJson());
                        // Pending purchases don't count; only a PURCHASED entry listing
                        // GOOGLEPASS_SKU sets the result to 0.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            List<String> skuArray;
                            skuArray = purchase.getSkus();
                            for(String sku:skuArray) {
                                if (GOOGLEPASS_SKU.equals(sku)){
                                    mnGooglePassItem = RESULT_GOOGLEPASS;
                                    break;
                                }
                            }
                        }
                    }

                }

                // Marked done whatever the response code was, so callers read getGooglePassItem
                // once this shows STATE_CALLEDQUERY.
                mnQueryStateOffline = STATE_CALLEDQUERY;

            }
        });
    }





    public int getTestState() {
        return mnTestState;
    }

    /**
     * Needs getSkuList to have finished (getTestState returning STATE_SKU_TESTEND) so that
     * skuDetails_ holds the product; the purchase outcome arrives later in onPurchasesUpdated.
     */
    public void testBillingFlow() {

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails_)
                .build();
        BillingResult launchResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
        Log.d(TAG, "launchResult:" + launchResult.getResponseCode());

    }

    /**
     * The client calls this for purchase changes because playConnect registered this object as its
     * listener; null lists or non-OK results are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onpurchasesupdated");
        Log.d(TAG, "responsecode:" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }


    public void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handle");
        // Pending purchases and already acknowledged ones are skipped; the acknowledgement answer
        // comes back to onAcknowledgePurchaseResponse on this same object.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int result = billingResult.getResponseCode();
        Log.d(TAG, "承認結果:" + result);
    }


    /**
     * All int state fields start at 0, which equals STATE_CONNECTING and STATE_CALLQUERY, so a
     * query that has not yet been answered reads as pending.
     */
    private int mnConnectState;
    private int mnQueryState;
    private int mnQueryStateOffline;

    private int mnConnectResult;
    private int mnTestState = STATE_SKU_TEST;

    private List<PurchaseHistoryRecord> purchaseHistoryRecordList_ = new ArrayList<PurchaseHistoryRecord>();
    private String msErrorCode;
    public String getErrorCode() {
        return msErrorCode;
    }

    /**
     * Starts at 0, which equals RESULT_GOOGLEPASS, so its value means nothing until purchaseCheck
     * has run.
     */
    private int mnGooglePassItem;

    /**
     * Several constant groups reuse the same numbers (0, 1, 2), so a value only has meaning
     * alongside the getter it came from.
     */
    public static final int STATE_CONNECTING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_OFFLINE = 2;

    public static final int STATE_CALLQUERY = 0;
    public static final int STATE_CALLEDQUERY = 1;

    public static final int RESULT_CONNECT = 1;
    public static final int RESULT_NOTCONNECT = 2;
    public static final int STATE_SKU_TEST = 0;
    public static final int STATE_SKU_TESTEND = 1;

    /**
     * purchaseCheck and googlePassItemCheck report 0 for owned and -1 for not owned; purchaseCheck
     * also reports 1 while it is still waiting.
     */
    public static final int RESULT_GOOGLEPASS = 0;
    public static final int RESULT_NOT_GOOGLEPASS = -1;
    public static final int RESULT_QUERY_GOOGLEPASS = 1;
    public static final String GOOGLEPASS_SKU = "googlepass_on_case0";


    private String TAG = "BillingChecker";
    private SkuDetails skuDetails_;


}
