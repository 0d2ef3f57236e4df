/*
 * Base settings screen that connects to in-app billing and keeps a stored premium flag in step
 * with the premium product. onCreate builds the billing processor with this activity as its
 * handler. The library then calls back into onBillingInitialized, onProductPurchased and
 * onBillingError. On initialization, the owned purchase for the premium product decides the flag.
 * A fresh purchase sets the flag and shows a success dialog, and a billing error shows an error
 * dialog only while a purchase is under way.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

public class BaseActivitySettings extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static String TAG = "BaseActivitySettings";

    private Context mContext;
    public AppCompatActivity mThis;
    /**
     * Static, so every instance of this class and its subclasses shares it; onCreate resets it to
     * false and an error dialog clears it.
     */
    public static boolean isPurchasing;

    public BillingProcessor billingProcessor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mThis = this;

        String licenseKey = "YOUR_LICENSE_KEY";
        billingProcessor = new BillingProcessor(this, licenseKey, this);
        isPurchasing = false;
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) billingProcessor.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first look at each activity result, and only results it
        // does not claim reach the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (productId.equals("com.dalvilix.app.lockscreen.ios10.premium")) {
            Utils.setPremiumStatus(mContext, true);
            ViewHelper.displayAlertDialog(mThis, R.string.purchase_pro_title, R.string.purchase_pro_success, R.drawable.dialog_status_success);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.i(TAG, "onBillingError: ERROR " + errorCode);
        // Codes 0 and 1 are only logged, and a higher code shows the dialog only while a purchase
        // is in progress; otherwise errors are only logged.
        if (isPurchasing && errorCode > 1) {
            String msg = String.format(mContext.getString(R.string.purchase_pro_error), "" + errorCode);
            ViewHelper.displayAlertDialog(mThis, R.string.purchase_pro_title, msg, R.drawable.dialog_status_error);
            isPurchasing = false;
        }
    }

    @Override
    public void onBillingInitialized() {

        // Refreshes the library's record of owned purchases before the two lookups below read it.
        billingProcessor.loadOwnedPurchasesFromGoogle();

        boolean isPurchased = billingProcessor.isPurchased("com.dalvilix.app.lockscreen.ios10.premium");
        Log.i(TAG, "onBillingInitialized: Initialized");
        Log.i(TAG, "onBillingInitialized: Is purchased " + isPurchased);

        TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails("com.dalvilix.app.lockscreen.ios10.premium");
        // Transaction details win when present: a successful state grants premium, refunded or
        // canceled revokes it, and any other state leaves the stored flag as it was. Without
        // details, the isPurchased result decides.
        if (transactionDetails != null) {
            PurchaseState purchaseState = transactionDetails.purchaseInfo.purchaseData.purchaseState;
            Log.i(TAG, "onBillingInitialized: Purchase state " + purchaseState.toString());
            if (purchaseState == PurchaseState.PurchasedSuccessfully) {
                Utils.setPremiumStatus(mContext, true);
                Toast.makeText(mContext, getString(R.string.toast_message_pro_purchased), Toast.LENGTH_SHORT).show();
            } else if (purchaseState == PurchaseState.Refunded || purchaseState == PurchaseState.Canceled) {
                Utils.setPremiumStatus(mContext, false);
            }
        } else if (isPurchased) {
            Utils.setPremiumStatus(mContext, true);
            Toast.makeText(mContext, getString(R.string.toast_message_pro_purchased), Toast.LENGTH_SHORT).show();
        } else {
            Utils.setPremiumStatus(mContext, false);
        }
    }
}
