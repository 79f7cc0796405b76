/*
 * Keeps the purchases the Play billing client reports, launches new purchases and acknowledges
 * completed ones. The constructor connects, and a successful setup triggers refreshPurchases,
 * which runs one query per product type and fills one static list for each. A completed purchase
 * flow triggers a fresh query rather than reading its result. The static helpers read both lists,
 * so they answer even before any instance exists, and they see empty lists until the client has
 * answered. getPurchasesDict packs those lists for the server, while the driver-mode flag lives
 * only in local storage and is written by whoever calls enableDriverMode.
 */
package il.co.ralvirex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Billing: the purchases the billing client reports are cached (empty until it has
 * answered), purchases are launched on the resumed activity and acknowledged. The driver-mode
 * entitlement is the server's verdict, kept in local storage.
 */
public class CRalvirexBillingImpl implements PurchasesUpdatedListener {
    private static final String TAG = "CRalvirexBillingImpl";
    /**
     * Product IDs starting with this prefix are driver-mode products, which hasAdFreePurchase
     * skips.
     */
    private static final String DRIVER_MODE_PREFIX = "driver_mode_";
    private static final String DRIVER_MODE_KEY = "driverModeEnabled";

    private static CRalvirexBillingImpl m_pInstance;
    /**
     * Both lists are replaced whole and never changed after they are assigned, so readers can
     * iterate the one they read without locking.
     */
    private static volatile List<Purchase> m_pSubscriptions = Collections.emptyList();
    private static volatile List<Purchase> m_pInAppPurchases = Collections.emptyList();

    private final Context m_pContext;
    private final BillingClient m_pClient;
    private final Handler m_pMainHandler = new Handler(Looper.getMainLooper());

    private CRalvirexBillingImpl(Context pContext) {
        // Prefers the application context so the instance, which outlives activities, does not
        // hold one; it falls back to the given context when there is none.
        m_pContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
        // Pending one-time purchases are allowed here, but refreshPurchases drops them until they
        // reach PURCHASED.
        m_pClient = BillingClient.newBuilder(m_pContext).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        // Setup is asynchronous, so the lists stay as create left them, empty, until
        // onBillingSetupFinished runs.
        connect();
    }

    /** Makes the instance for a (new) application; an earlier instance is disconnected. */
    static synchronized void create(Context pContext) {
        // Ending the old connection and clearing the lists before building the new instance means
        // purchases from the earlier client are never mixed in. If the constructor throws,
        // m_pInstance stays null, so getInstance callers must handle null.
        if (m_pInstance != null)
            m_pInstance.m_pClient.endConnection();
        m_pInstance = null;
        m_pSubscriptions = Collections.emptyList();
        m_pInAppPurchases = Collections.emptyList();
        try {
            m_pInstance = new CRalvirexBillingImpl(pContext);
        } catch (RuntimeException e) {
            Log.w(TAG, "billing unavailable: " + e);
        }
    }

    public static synchronized CRalvirexBillingImpl getInstance() { return m_pInstance; }

    /**
     * False until setup has finished with OK, and false again after the service disconnects.
     */
    public boolean isReady() { return m_pClient.isReady(); }

    private void connect() {
        m_pClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult pResult) {
                if (pResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    refreshPurchases();
                else
                    Log.i(TAG, "billing setup: " + pResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * Each of the two queries answers on its own and replaces only its own list, so one list may
     * be updated before the other. A failed query leaves the previous list in place.
     */
    private void refreshPurchases() {
        for (String pType : new String[] { BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP }) {
            m_pClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(pType).build(), (pResult, pPurchases) -> {
                if (pResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                List<Purchase> pList = new ArrayList<>();
                for (Purchase pPurchase : pPurchases) {
                    // Pending and other states are dropped, and every kept purchase goes through
                    // acknowledge.
                    if (pPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        pList.add(pPurchase);
                        acknowledge(pPurchase);
                    }
                }
                if (BillingClient.ProductType.SUBS.equals(pType))
                    m_pSubscriptions = pList;
                else
                    m_pInAppPurchases = pList;
            });
        }
    }

    /**
     * Already acknowledged purchases are skipped. A failed acknowledgement is only logged; the
     * next refresh tries again because isAcknowledged is still false.
     */
    private void acknowledge(Purchase pPurchase) {
        if (pPurchase.isAcknowledged())
            return;
        m_pClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(pPurchase.getPurchaseToken()).build(),
                pResult -> Log.i(TAG, "acknowledge " + pPurchase.getProducts() + ": " + pResult.getResponseCode()));
    }

    @Override
    public void onPurchasesUpdated(BillingResult pResult, List<Purchase> pPurchases) {
        if (pResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            refreshPurchases();
        else
            Log.i(TAG, "purchase not completed: " + pResult.getResponseCode() + " " + pResult.getDebugMessage());
    }

    /** Launches the purchase of productId (a subscription, else a one-time product) on the resumed activity. */
    public void purchaseProductV2(String pProductId, String pBasePlanId) {
        // Starts with the subscription type; queryProduct falls back to the one-time type.
        queryProduct(pProductId, pBasePlanId, BillingClient.ProductType.SUBS);
    }

    /**
     * A failed or empty subscription query retries once as INAPP, and an INAPP failure only logs,
     * so it recurses at most one level. The launch is posted to the main thread because
     * launchBillingFlow needs an activity and runs from the callback.
     */
    private void queryProduct(String pProductId, String pBasePlanId, String pType) {
        QueryProductDetailsParams pParams = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(pProductId).setProductType(pType).build())).build();
        m_pClient.queryProductDetailsAsync(pParams, (pResult, pDetailsList) -> {
            if (pResult.getResponseCode() != BillingClient.BillingResponseCode.OK || pDetailsList.isEmpty()) {
                if (BillingClient.ProductType.SUBS.equals(pType))
                    queryProduct(pProductId, pBasePlanId, BillingClient.ProductType.INAPP);
                else
                    Log.w(TAG, "product " + pProductId + " not found");
                return;
            }
            m_pMainHandler.post(() -> launch(pDetailsList.get(0), pBasePlanId));
        });
    }

    private void launch(ProductDetails pDetails, String pBasePlanId) {
        // With no current activity the purchase is dropped, and the caller gets no callback.
        Activity pActivity = CRalvirexApp.getCurrentActivity();
        if (pActivity == null) {
            Log.w(TAG, "no activity to purchase from");
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder pParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pDetails);
        // One-time products have no subscription offers, so they launch without an offer token.
        List<ProductDetails.SubscriptionOfferDetails> pOffers = pDetails.getSubscriptionOfferDetails();
        if (pOffers != null && !pOffers.isEmpty()) {
            ProductDetails.SubscriptionOfferDetails pOffer = pOffers.get(0);
            // The first offer is the default, and the first offer whose base plan matches replaces
            // it. For example, offers [monthly, yearly] with pBasePlanId "yearly" use the second
            // token; a null or unknown ID uses "monthly".
            for (ProductDetails.SubscriptionOfferDetails pCandidate : pOffers) {
                if (pBasePlanId != null && pBasePlanId.equals(pCandidate.getBasePlanId())) {
                    pOffer = pCandidate;
                    break;
                }
            }
            pParams.setOfferToken(pOffer.getOfferToken());
        }
        m_pClient.launchBillingFlow(pActivity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pParams.build())).build());
    }

    /** Opens Play's subscription page of productId. */
    public void showProductV2(String pProductId) {
        Uri pUri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + Uri.encode(pProductId)
                + "&package=" + Uri.encode(m_pContext.getPackageName()));
        // NEW_TASK is needed because the activity is started from the application context.
        m_pContext.startActivity(new Intent(Intent.ACTION_VIEW, pUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static List<Purchase> allPurchases() {
        // Subscriptions come first, then one-time purchases. Each list is read once, so a refresh
        // running at the same time may mix old and new lists.
        List<Purchase> pAll = new ArrayList<>(m_pSubscriptions);
        pAll.addAll(m_pInAppPurchases);
        return pAll;
    }

    /**
     * Returns the first purchase listing pProductId among its products, or null when none does,
     * which is also the answer before the client has answered.
     */
    public static Purchase findPurchase(String pProductId) {
        for (Purchase pPurchase : allPurchases()) {
            if (pPurchase.getProducts().contains(pProductId))
                return pPurchase;
        }
        return null;
    }

    /** True when the billing client reports an active purchase of a product other than driver mode. */
    static boolean hasAdFreePurchase() {
        // A purchase counts as soon as any one of its products lacks the prefix, so one holding
        // both a driver-mode product and another product returns true. Empty lists return false.
        for (Purchase pPurchase : allPurchases()) {
            for (String pProduct : pPurchase.getProducts()) {
                if (!pProduct.startsWith(DRIVER_MODE_PREFIX))
                    return true;
            }
        }
        return false;
    }

    public static boolean isDriverModeEnabled() {
        // Returns the stored verdict and false when nothing is stored; it does not look at the
        // purchase lists.
        return CRalvirexApp.localStorageGetItem(DRIVER_MODE_KEY, false);
    }

    public static void enableDriverMode(boolean bEnable) {
        // Stored as the text "true" or "false".
        CRalvirexApp.localStorageStoreItem(DRIVER_MODE_KEY, bEnable ? "true" : "false");
    }

    /** The purchases as JSON for the server: {"packageName":…, "purchases":[{productIds, purchaseToken, orderId, …}]}. */
    public static CDictionary getPurchasesDict() {
        CDictionary pDict = new CDictionary();
        try {
            JSONArray pArray = new JSONArray();
            for (Purchase pPurchase : allPurchases()) {
                JSONObject pEntry = new JSONObject();
                pEntry.put("productIds", new JSONArray(pPurchase.getProducts()));
                pEntry.put("purchaseToken", pPurchase.getPurchaseToken());
                // JSONObject.put with a null value leaves the key out, so orderId is absent when
                // the purchase has none.
                pEntry.put("orderId", pPurchase.getOrderId());
                pEntry.put("purchaseState", pPurchase.getPurchaseState());
                pEntry.put("purchaseTime", pPurchase.getPurchaseTime());
                pEntry.put("autoRenewing", pPurchase.isAutoRenewing());
                pEntry.put("acknowledged", pPurchase.isAcknowledged());
                pArray.put(pEntry);
            }
            if (m_pInstance != null)
                pDict.put("packageName", m_pInstance.m_pContext.getPackageName());
            pDict.put("purchases", pArray);
        } catch (JSONException e) {
            Log.e(TAG, "purchases dictionary", e);
        }
        return pDict;
    }
}
