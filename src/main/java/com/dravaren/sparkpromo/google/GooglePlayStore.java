/*
 * Bridges Google Play in-app billing (API version 3, "inapp" products) to native code. The
 * constructor binds the billing service, and each public request (product query, purchase,
 * restore) runs its service call on an AsyncTask and reports through a matching handle* method
 * that logs, updates state and calls a native notify* method. One token field per request kind is
 * set when a request starts and cleared by its final handler, so only one request of each kind
 * runs at a time. A purchase finishes only when the hosting activity forwards its result to
 * onActivityResult. Owned products are recorded in private shared preferences with key and value
 * Blowfish-encrypted, and isPurchased reads them back.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.kernel.Security;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Store event hander.
 */
public class GooglePlayStore implements
    IStoreEventListener
{
    /**
     * Algorithm used to sign message (SHA1 with RSA).
     */
    private final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Algorithm to crypt local data.
     */
    private final String CRYPT_ALGORITM = "Blowfish";

    /**
     * Secret key used to encrypt and decrypt local data.
     */
    private final String CRYPT_KEY;

    /**
     * Name of shared preferences holding local data.
     */
    private final String PREFERENCES_KEY = "GOOGLE_PLAY_STORE_PREFERENCES";

    /**
     * Tag used to identify messages in android log.
     */
    private final String TAG = "GooglePlayStore";

    /**
     * In-app billing API designator.
     */
    private final int IAP_API = 3;

    /**
     * In-app billing designator.
     */
    private final String IAP_TYPE = "inapp";

    /**
     * Request code for to intent service callback.
     */
    private final int IAP_PURCHASE_REQUEST_CODE = 4201;

    /**
     * Constant indicating successful response code.
     */
    private final int RESULT_OK = 0;

    /**
     * Constant indicating user cancelled purchase.
     */
    private final int RESULT_USER_CANCELED = 1;

    /**
     * Constant indicating play service is not available.
     */
    private final int RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Constant indicating product is not available for purchase.
     */
    private final int RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Constant indicating developer specified incorrect app ID or products.
     */
    private final int RESULT_DEVELOPER_ERROR = 5;

    /**
     * Oher errors.
     */
    private final int RESULT_ERROR = 6;

    /**
     * Constant indicating user already own product.
     */
    private final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Constant indicating item is not owned.
     */
    private final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Parent activity.
     */
    private final Activity m_Activity;

    /**
     * Billing service.
     */
    private IInAppBillingService m_Service = null;

    /**
     * Billing service connection.
     */
    private ServiceConnection m_ServiceConnection = null;

    /**
     * Flag indicating first connection to service.
     */
    private boolean m_IsFirstRun = true;

    /**
     * Current purchase token. Used to check if purchase is still in progress.
     */
    private String m_PurchaseToken = null;

    /**
     * Current restore token. Used to check if restore is still in progress.
     */
    private Object m_RestoreToken = null;

    /**
     * Current query token. Used to check if query is still in progress.
     */
    private Object m_QueryToken = null;

    /**
     * Construct object.
     *
     * @param activity
     */
    public GooglePlayStore(Activity activity)
    {
        m_Activity = activity;
        // The cipher key is whatever Security.getUniqueDeviceId returns for this activity and the
        // fixed string; stored entries can be found again only while it returns the same value,
        // because isPurchased looks them up by encrypting the product id again.
        CRYPT_KEY = Security.getUniqueDeviceId(m_Activity, "{BAC0DEB9-4FAF-49E1-BDC6-FB99B9361EF4}");
        // Connection callbacks arrive after bindService returns; until onServiceConnected sets
        // m_Service, every public request fails with "Billing service is not ready.".
        m_ServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Asks whether API version 3 with "inapp" items is supported for this package;
                    // only a 0 response marks the service ready, and any other code is passed on
                    // unchanged to native code as not supported.
                    int isBillingSupportedResult = m_Service.isBillingSupported(
                            IAP_API,
                            m_Activity.getPackageName(),
                            IAP_TYPE
                    );

                    if (isBillingSupportedResult == RESULT_OK) {
                        handlServiceReady();
                    } else {
                        handleServiceNotSupported(isBillingSupportedResult, "Billing verion or type is not supported.");
                    }
                } catch (RemoteException exception) {
                    handleServiceNotSupported(RESULT_ITEM_ALREADY_OWNED, "Failed to invoke 'isBillingSupported'.");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Native code is told before m_Service is cleared; once it is null, new requests
                // fail at once and destroy no longer unbinds.
                handlServiceNotReady();
                m_Service = null;
            }
        };

        // Naming the Play Store package makes the intent explicit; when bindService returns false,
        // the service is reported unavailable with code 3 right away.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        if (!m_Activity.bindService(intent, m_ServiceConnection, Context.BIND_AUTO_CREATE)) {
            handleServiceNotSupported(RESULT_BILLING_UNAVAILABLE, "Failed to bind to IAP service.");
        }
    }

    /**
     * Decrypt string.
     *
     * @return String
     * @throws GeneralSecurityException
     */
    private String decryptText(String data) throws GeneralSecurityException
    {
        // Reverses encryptText: Base64 text without line breaks back to bytes, Blowfish decryption
        // with the key's bytes, then a String in the platform default charset, the same one
        // encryptText uses for getBytes. A wrong key or damaged text throws
        // GeneralSecurityException, which the callers catch.
        SecretKey key = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        bytes = cipher.doFinal(bytes);

        return new String(bytes);
    }

    /**
     * Encrypt string.
     *
     * @return String
     * @throws GeneralSecurityException
     */
    private String encryptText(String data) throws GeneralSecurityException
    {
        // isPurchased relies on encrypting the same product id twice giving the same text, because
        // the result of this method is used as the preference key.
        SecretKey key = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] bytes = data.getBytes();
        bytes = cipher.doFinal(bytes);

        // NO_WRAP keeps the Base64 output on one line, so the text can serve as a preference key
        // and decryptText decodes it with the same flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Get shared preferences.
     *
     * @return SharedPreferences
     */
    private SharedPreferences getPreferences()
    {
        // MODE_PRIVATE keeps the file to this app, and every call names the same preferences, so
        // setIsPurchased and isPurchased share one store.
        return m_Activity.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
    }

    /**
     * Callback on service not ready.
     *
     * @return void
     */
    private void handlServiceNotReady()
    {
        Log.d(TAG, "Service connection lost.");
        notifyServiceNotReady();
    }

    /**
     * Callback on service ready.
     *
     * @return void
     */
    private void handlServiceReady()
    {
        // m_IsFirstRun only chooses the log message, telling the first connection from a later
        // reconnection after onServiceDisconnected.
        if (m_IsFirstRun)
            Log.d(TAG, "Service ready.");
        else
            Log.d(TAG, "Service connected restored.");

        m_IsFirstRun = false;
        notifyServiceReady();
    }

    /**
     * Callback on purchased cancelled by user.
     *
     * @return void
     */
    private synchronized void handlePurchaseCancelled(Object purchaseToken, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
        // Each handle* method that ends a request clears its token before the native notify* call,
        // so a request of the same kind started during that callback is not refused as already in
        // progress.
        m_PurchaseToken = null;
        notifyPurchaseCancelled(purchaseToken, productId);
    }

    /**
     * Callback on purchased failed.
     *
     * @return void
     */
    private synchronized void handlePurchaseFailed(Object purchaseToken, String productId, int resultCode, String errorMessage)
    {
        // resultToString turns the code into a constant name for the log, while native code
        // receives the raw number.
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(resultCode), errorMessage));
        m_PurchaseToken = null;
        notifyPurchaseFailed(purchaseToken, productId, resultCode, errorMessage);
    }

    /**
     * Callback on purchase restored.
     *
     * @return void
     */
    private synchronized void handlePurchaseRestored(Object restoreToken, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));
        // A purchase of a product already owned is recorded as owned just like a successful one
        // before native code hears of it.
        setIsPurchased(productId, true);
        m_PurchaseToken = null;
        notifyPurchaseRestored(restoreToken, productId);
    }

    /**
     * Callback on purchase result.
     *
     * @return void
     */
    private synchronized void handlePurchaseResult(int resultCode, Intent data)
    {
        // Activity.RESULT_OK (-1) only says the purchase screen returned normally; the billing
        // outcome is the RESPONSE_CODE extra, compared with this class's RESULT_OK (0). If the
        // extra is missing, getIntExtra falls back to -1, which is not 0, so the purchase fails
        // with code -1, logged as "Unknown result code -1.".
        if (resultCode == Activity.RESULT_OK)
        {
            resultCode = data.getIntExtra("RESPONSE_CODE", resultCode);

            if (resultCode == RESULT_OK)
            {
                // The purchase data is parsed as JSON; its productId must equal m_PurchaseToken,
                // which purchase set to the requested product id, so an answer for another product
                // is rejected.
                String iapData = data.getStringExtra("INAPP_PURCHASE_DATA");

                try {
                    JSONObject object = new JSONObject(iapData);
                    String productId = object.getString("productId");
                    int purchaseState = object.getInt("purchaseState");

                    if (!m_PurchaseToken.equals(productId))
                    {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Store response does not match to the request made.");
                        return;
                    }

                    // Only purchaseState 0 counts as success; 1 and 2 are reported as failures
                    // with RESULT_ITEM_NOT_OWNED, and any other value falls through to the
                    // unknown-state failure.
                    if (0 == purchaseState) {
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken);
                        return;
                    }

                    if (1 == purchaseState) {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Purchase was cancelled");
                        return;
                    }

                    if (2 == purchaseState) {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Purchase was refunded.");
                        return;
                    }

                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Unknown product state.");
                }
                catch (JSONException exception) {
                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Failed to parse purchase data.");
                }
                catch (Exception exception) {
                    // Any other exception is reported with its message or, when that is null, with
                    // its class name, e.g. "java.lang.NullPointerException exception was thrown.".
                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, exception.getMessage() == null ? exception.getClass().getName() + " exception was thrown." : exception.getMessage());
                }

                return;
            }

            // The screen returned OK but the store answered with a non-zero code, which is passed
            // on as the result, e.g. 7 is logged as RESULT_ITEM_ALREADY_OWNED.
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, resultCode, "Failed to purchase product.");
            return;
        }

        // RESULT_CANCELED (0) from the purchase screen is taken as a user cancel; any other
        // activity result is an unknown failure.
        if (resultCode == Activity.RESULT_CANCELED) {
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
            return;
        }

        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown activity response.");
    }

    /**
     * Callback on purchase succeeded.
     *
     * @return void
     */
    private synchronized void handlePurchaseSucceeded(Object purchaseToken, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase succeded.", productId));
        // The product is marked owned before native code is told, so isPurchased already returns
        // true during the callback, since apply updates the in-memory preferences at once.
        setIsPurchased(productId, true);
        m_PurchaseToken = null;
        notifyPurchaseSucceeded(purchaseToken, productId);
    }

    /**
     * Callback on query failed.
     *
     * @return void
     */
    private synchronized void handleQueryFailed(Object queryToken, int resultCode, String errorMessage)
    {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(resultCode), errorMessage));
        m_QueryToken = null;
        notifyQueryFailed(queryToken, resultCode, errorMessage);
    }

    /**
     * Callback on query succeeded.
     *
     * @return void
     */
    private synchronized void handleQuerySucceeded(Object queryToken, String[] details)
    {
        Log.i(TAG, String.format("Query succeded."));
        // Clearing m_QueryToken ends the running query, so getProductDetails accepts a new one.
        m_QueryToken = null;
        notifyQuerySucceeded(queryToken, details);
    }

    /**
     * Callback on restore failed.
     *
     * @return void
     */
    private synchronized void handleRestoreFailed(Object restoreToken, int resultCode, String errorMessage)
    {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(resultCode), errorMessage));
        m_RestoreToken = null;
        notifyRestoreFailed(restoreToken, resultCode, errorMessage);
    }

    /**
     * Callback on restore product maybe called to restore each product.
     *
     * @return void
     */
    private synchronized void handleRestoreProduct(Object restoreToken, String productId)
    {
        // Unlike the other handlers this one leaves m_RestoreToken set, because more products and
        // a final success or failure follow for the same restore.
        Log.i(TAG, String.format("Product restored: %s", productId));
        setIsPurchased(productId, true);
        notifyRestoreProduct(restoreToken, productId);
    }

    /**
     * Callback on restore succeeded.
     *
     * @return void
     */
    private synchronized void handleRestoreSucceeded(Object restoreToken)
    {
        Log.i(TAG, String.format("Restore succeded."));
        // Clearing the token only after all pages were reported keeps restoreProducts refusing a
        // second restore until this one is done.
        m_RestoreToken = null;
        notifyRestoreSucceeded(restoreToken);
    }

    /**
     * Callback on services not suppoerted.
     *
     * @return void
     */
    private void handleServiceNotSupported(int resultCode, String errorMessage)
    {
        // m_Service is left as it is; the log says the service is not ready while native code
        // receives the store's code and message.
        Log.d(TAG, "Service not ready.");
        notifyServiceNotSupported(resultCode, errorMessage);
    }

    /**
     * Callback on purchase cancelled by user.
     *
     * Call format: Callback(Object purchaseToken, String productId)
     *
     * @return void
     */
    private native void notifyPurchaseCancelled(Object purchaseToken, String productId);

    /**
     * Callback on purchase failed.
     *
     * Call format: Callback(Object purchaseToken, String productId, int resultCode, String errorMessage)
     *
     * @return void
     */
    private native void notifyPurchaseFailed(Object purchaseToken, String productId, int resultCode, String errorMessage);

    /**
     * Callback on purchase restored.
     *
     * Call format: Callback(Object purchaseToken, String productId)
     *
     * @return void
     */
    private native void notifyPurchaseRestored(Object purchaseToken, String productId);

    /**
     * Callback on purchase succeeded.
     *
     * Call format: Callback(Object purchaseToken, String productId)
     *
     * @return void
     */
    private native void notifyPurchaseSucceeded(Object purchaseToken, String productId);

    /**
     * Callback on query failed.
     *
     * Call format: Callback(Object queryToken, int resultCode, String errorMessage)
     *
     * @return void
     */
    private native void notifyQueryFailed(Object queryToken, int resultCode, String erroMessage);

    /**
     * Callback on query succeeded.
     *
     * Call format: Callback(Object queryToken, String[] details)
     *
     * @return void
     */
    private native void notifyQuerySucceeded(Object queryToken, String[] details);

    /**
     * Callback on restore failed.
     *
     * Call format: Callback(Object restoreToken, int resultCode, String errorMessage)
     *
     * @return void
     */
    private native void notifyRestoreFailed(Object restoreToken, int resultCode, String errorMessage);

    /**
     * Callback on restore product maybe called to restore each product.
     *
     * Call format: Callback(Object restoreToken, String productId)
     *
     * @return void
     */
    private native void notifyRestoreProduct(Object restoreToken, String productId);

    /**
     * Callback on restore succeeded.
     *
     * Call format: Callback(Object restoreToken)
     *
     * @return void
     */
    private native void notifyRestoreSucceeded(Object restoreToken);

    /**
     * Callback on service connection lost.
     *
     * Call format: Callback()
     *
     * @return void
     */
    private native void notifyServiceNotReady();

    /**
     * Callback on service not supported or not available on device.
     *
     * Call format: Callback(int resultCode, String errorMessage)
     *
     * @return void
     */
    private native void notifyServiceNotSupported(int resultCode, String errorMessage);

    /**
     * Callback on service ready.
     *
     * Call format: Callback()
     *
     * @return void
     */
    private native void notifyServiceReady();

    /**
     * Return a string representation of respone code.
     *
     * @return String
     */
    private String resultToString(int code)
    {
        // Maps the response-code constants to their names for logs; any other value, e.g. 2,
        // becomes "Unknown result code 2.".
        String result = null;

        switch (code)
        {
            case RESULT_OK: result = "RESULT_OK";
                break;
            case RESULT_USER_CANCELED: result = "RESULT_USER_CANCELED";
                break;
            case RESULT_BILLING_UNAVAILABLE: result = "RESULT_BILLING_UNAVAILABLE";
                break;
            case RESULT_ITEM_UNAVAILABLE: result = "RESULT_ITEM_UNAVAILABLE";
                break;
            case RESULT_DEVELOPER_ERROR: result = "RESULT_DEVELOPER_ERROR";
                break;
            case RESULT_ERROR: result = "RESULT_ERROR";
                break;
            case RESULT_ITEM_ALREADY_OWNED: result = "RESULT_ITEM_ALREADY_OWNED";
                break;
            case RESULT_ITEM_NOT_OWNED: result = "RESULT_ITEM_NOT_OWNED";
                break;
            default: result = String.format("Unknown result code %d.", code);
                break;
        }

        return result;
    }

    /**
     * Encrypt and set if product is purchased.
     *
     * @return void
     */
    private synchronized void setIsPurchased(String productId, boolean isPurchased)
    {
        // Writes one entry whose key is the encrypted product id and whose value is the encrypted
        // "true" or "false"; apply writes to disk in the background. Any failure, e.g. in the
        // cipher, is printed and dropped, so the product is then not recorded.
        try
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            String encryptedProductId = encryptText(productId);
            String encryptedIsPurchased = encryptText(Boolean.toString(isPurchased));
            editor.putString(encryptedProductId, encryptedIsPurchased);
            editor.apply();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Destroy event handler and release elements.
     *
     * @return void
     */
    public void destroy()
    {
        // Unbinds only while m_Service is set, that is after a connection and before a disconnect.
        if (m_Service != null) {
            m_Activity.unbindService(m_ServiceConnection);
        }
    }

    /**
     * Get product detail for specified product identifiers.
     *
     * @return Object
     */
    public synchronized Object getProductDetails(
        final String[] productIds
    )
    {
        // Each call gets a fresh Object as its token, so native code can match callbacks by
        // identity; the token is returned even when the request is refused, and the refusal
        // arrives through notifyQueryFailed with it.
        final Object queryToken = new Object();

        if (m_Service == null)
        {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleQueryFailed(queryToken, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return queryToken;
        }

        // Only one query runs at a time; a second call while m_QueryToken is set is refused with
        // its own token.
        if (m_QueryToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The refusal leaves the token of the running request as it was.
                    synchronized (GooglePlayStore.this) {
                        // handleQueryFailed always clears m_QueryToken, so it is saved and put
                        // back under the same lock the synchronized handlers use, and no other
                        // handler runs between the two steps.
                        Object runningToken = m_QueryToken;
                        handleQueryFailed(queryToken, RESULT_ERROR, "Query already in progress.");
                        m_QueryToken = runningToken;
                    }
                }
            });
            return queryToken;
        }

        m_QueryToken = queryToken;

        // The remote call runs on the AsyncTask's background thread, and its handle* callbacks run
        // on that thread too, unlike refusals, which are posted to the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    Bundle bundle = new Bundle();
                    // The product ids go to getSkuDetails as the ITEM_ID_LIST array list; on code
                    // 0 the DETAILS_LIST strings are passed on as a String array.
                    bundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIds)));

                    Bundle buyIntentBundle = m_Service.getSkuDetails(IAP_API, m_Activity.getPackageName(), IAP_TYPE, bundle);
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

                    if (responseCode == RESULT_OK)
                    {
                        ArrayList<String> details = buyIntentBundle.getStringArrayList("DETAILS_LIST");
                        // m_QueryToken still holds this request's token here, because new queries
                        // are refused until a handler clears it.
                        handleQuerySucceeded(m_QueryToken, details.toArray(new String[0]) );
                    }
                    else {
                        handleQueryFailed(m_QueryToken, responseCode, "Failed to query product details.");
                    }

                } catch (RemoteException exception) {
                    handleQueryFailed(m_QueryToken, RESULT_ERROR, exception.getMessage());
                }

                return (null);
            }
        }.execute();

        return queryToken;
    }

    /**
     * Check if product is purcahsed.
     *
     * @return boolean
     */
    public synchronized boolean isPurchased(String productId)
    {
        // Looks up the encrypted product id; a missing entry or any exception gives false, so only
        // a stored value that decrypts to "true" gives true.
        boolean result = false;

        try
        {
            String encryptedProductId = encryptText(productId);
            String encryptedIsPurchased = getPreferences().getString(encryptedProductId, null);

            if (encryptedIsPurchased != null)
                result = Boolean.parseBoolean(decryptText(encryptedIsPurchased));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Forward result of activity to service.
     *
     * @return void
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The hosting activity must forward its results here; only code 4201, the one purchase
        // uses, is handled.
        if (requestCode == IAP_PURCHASE_REQUEST_CODE)
        {
            handlePurchaseResult(resultCode, data);
        }
    }

    /**
     * Start purchase process.
     *
     * @return Object
     */
    public synchronized Object purchase(final String productId)
    {
        // The token of a purchase is the product id string itself, not a new object, so
        // handlePurchaseResult can compare it with the productId in the store's answer, and two
        // purchases of one product carry equal tokens.
        if (m_Service == null)
        {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseFailed(productId, productId, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return productId;
        }

        if (m_PurchaseToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (GooglePlayStore.this) {
                        String runningToken = m_PurchaseToken;
                        // handlePurchaseFailed clears m_PurchaseToken, so the running purchase's
                        // token is saved and put back under the lock, and the refusal leaves that
                        // purchase in progress.
                        handlePurchaseFailed(productId, productId, RESULT_ERROR, "Purchase already in progress.");
                        m_PurchaseToken = runningToken;
                    }
                }
            });
            return productId;
        }

        m_PurchaseToken = productId;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // With code 0 the Play purchase screen is started for request 4201 and
                    // m_PurchaseToken stays set; the outcome arrives later through
                    // onActivityResult. Code 7 (already owned) is reported as a restore, and any
                    // other code as a failure.
                    Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_API, m_Activity.getPackageName(), productId, IAP_TYPE, null);
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

                    if (responseCode == RESULT_OK) {
                        PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        m_Activity.startIntentSenderForResult(buyIntent.getIntentSender(), IAP_PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    }
                    else if (responseCode == RESULT_ITEM_ALREADY_OWNED) {
                        handlePurchaseRestored(m_PurchaseToken, productId);
                    }
                    else {
                        handlePurchaseFailed(m_PurchaseToken, productId, responseCode, "Failed to get buy intent.");
                    }

                } catch (IntentSender.SendIntentException exception) {
                    handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, exception.getMessage());
                } catch (RemoteException exception) {
                    handlePurchaseFailed(m_PurchaseToken, productId, RESULT_ERROR, exception.getMessage());
                }

                return (null);
            }
        }.execute();

        return m_PurchaseToken;
    }

    /**
     * Restore purchased products.
     *
     * @return Object
     */
    public Object restoreProducts()
    {
        // Restore uses a fresh Object as token and follows the same refusal rules as
        // getProductDetails: no service, or a restore already running, is reported on the UI
        // thread with the new token.
        final Object restoreToken = new Object();

        if (m_Service == null)
        {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRestoreFailed(restoreToken, RESULT_ERROR, "Billing service is not ready.");
                }
            });

            return restoreToken;
        }

        if (m_RestoreToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (GooglePlayStore.this) {
                        // handleRestoreFailed clears m_RestoreToken, so it is saved and put back
                        // under the lock, leaving the running restore's token in place.
                        Object runningToken = m_RestoreToken;
                        handleRestoreFailed(restoreToken, RESULT_ERROR, "Restore already in progress.");
                        m_RestoreToken = runningToken;
                    }
                }
            });

            return restoreToken;
        }

        m_RestoreToken = restoreToken;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    String continuationToken = null;

                    // Pages through owned items, passing the previous page's continuation token
                    // and starting with null. E.g. a first page of 3 items with a token gives
                    // three handleRestoreProduct calls and another request; a page with a null or
                    // empty token ends with handleRestoreSucceeded.
                    do {
                        Bundle ownedItems = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), IAP_TYPE, continuationToken);
                        int responseCode = ownedItems.getInt("RESPONSE_CODE");

                        if (responseCode == RESULT_OK)
                        {
                            ArrayList<String> productIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            // Ids are read from the item list by the index of the purchase data
                            // list, so both lists are expected to be equally long; each id is
                            // stored as owned and reported to native code.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String productId = productIds.get(i);
                                handleRestoreProduct(m_RestoreToken, productId);
                            }

                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            if (continuationToken == null || continuationToken.isEmpty()) {
                                handleRestoreSucceeded(m_RestoreToken);
                                break;
                            }
                        }
                        else {
                            // A non-zero code on any page ends the restore with that code;
                            // products reported from earlier pages stay recorded as owned.
                            handleRestoreFailed(m_RestoreToken, responseCode, "Failed to get purchases.");
                            break;
                        }
                    }
                    while(continuationToken != null);

                } catch (RemoteException exception) {
                    handleRestoreFailed(m_RestoreToken, RESULT_ERROR, exception.getMessage());
                }

                return (null);

            }
        }.execute();

        return restoreToken;
    }
}
