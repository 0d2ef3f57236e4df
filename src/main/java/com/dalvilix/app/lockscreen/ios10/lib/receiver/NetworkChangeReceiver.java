package com.dalvilix.app.lockscreen.ios10.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

/*
    [ NetworkChangeReceiver ]

    Broadcast receiver which is triggered when the network connectivity changes
 */

public class NetworkChangeReceiver extends BroadcastReceiver implements BillingProcessor.IBillingHandler {

    private String TAG = "NetworkChangeReceiver";
    public BillingProcessor billingProcessor;

    private Context mContext;


    // Setting up client for google play in-app purchases
    @Override
    public void onReceive(Context context, Intent intent) {

        // Get connectivity manager
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get WI-FI status helper
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Get mobile data status helper
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // We can register our service to google play only if internet connection is available
        if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {

            // Network is available

            // Logging action
            Log.i(TAG, "Network available");

            // Initializing BILLING PROCESSOR
            billingProcessor = new BillingProcessor(context, "YOUR_LICENSE_KEY", this);
            mContext = context;
        } else {

            // Network not available

            // Logging action
            Log.i(TAG, "No network available");
        }

    }

    // Implementing BillingProcessor.IBillingHandler

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        // Error occurred
        Log.i(TAG, "onBillingError: ERROR " + errorCode);
    }

    @Override
    public void onBillingInitialized() {


        // Called after client connected to google cloud (google play)

        // Load purchases made by the user
        billingProcessor.loadOwnedPurchasesFromGoogle();

        // Check for our premium purchase
        boolean isPurchased = billingProcessor.isPurchased("com.dalvilix.app.lockscreen.ios10.premium");

        Log.i(TAG, "onBillingInitialized: Initialized");
        Log.i(TAG, "onBillingInitialized: Is purchased " + isPurchased);

        // Get purchase details
        TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails("com.dalvilix.app.lockscreen.ios10.premium");


        // Checking was refunded purchase
        if (transactionDetails != null) {
            PurchaseState purchaseState = transactionDetails.purchaseInfo.purchaseData.purchaseState;
            Log.i(TAG, "onBillingInitialized: Purchase state " + purchaseState.toString());

            if (purchaseState == PurchaseState.PurchasedSuccessfully) {
                // Ok something bought so..
                Utils.setPremiumStatus(mContext, true);

            } else if (purchaseState == PurchaseState.Refunded || purchaseState == PurchaseState.Canceled) {
                // Yes something bought but was refunded
                Utils.setPremiumStatus(mContext, false);
            }

        } else if (isPurchased) { // No transaction details, rely on the purchase flag
            Utils.setPremiumStatus(mContext, true);

        } else { // We find out that app is not PURCHASED
            Utils.setPremiumStatus(mContext, false);
        }

    }
}
