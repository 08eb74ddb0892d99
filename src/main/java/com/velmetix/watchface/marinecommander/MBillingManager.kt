/*
 * Wraps the Play Billing client for the single in-app product "premium" and passes connection and
 * purchase events on to a caller-supplied listener. Construction builds the client with this
 * object as its purchase listener and starts the connection at once, so queries and purchase flows
 * should wait until the listener's onBillingSetupFinished reports success. A purchase flow fetches
 * product details first and then launches billing. Results come back through onPurchasesUpdated,
 * which forwards them and acknowledges each completed purchase on a background coroutine.
 */
package com.velmetix.watchface.marinecommander

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.android.billingclient.api.queryPurchaseHistory

import java.io.PrintWriter
import java.io.StringWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MBillingManager(
    context: Context,
    updatesListener: BillingUpdatesListener
) : PurchasesUpdatedListener {

    /**
     * The only product id used here; both detail queries build a one-element list from it.
     */
    val SKU_PREMIUM = "premium"

    private val TAG = "ContentValues"

    private var mBillingUpdatesListener: MBillingManager.BillingUpdatesListener

    internal var mBillingClient: BillingClient


    init {
        mBillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Assigned before startConnection so the setup callbacks below can reach the listener.
        mBillingUpdatesListener = updatesListener

        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                mBillingUpdatesListener.onBillingSetupFinished(billingResult)

            }

            override fun onBillingServiceDisconnected() {
                mBillingUpdatesListener.onBillingServiceDisconnected()
            }
        })
    }

    interface BillingUpdatesListener {
        fun onBillingSetupFinished(billingResult: BillingResult)
        fun onBillingServiceDisconnected()
        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)


    }

    /**
     * Forwards first, so the caller sees every result, including cancels and errors, before any
     * acknowledgement starts.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        //收到交易更新，传递交易结果到主页
        mBillingUpdatesListener.onPurchasesUpdated(billingResult, purchases)

        // OK with a null list fails both tests and is logged as an other error with code 0.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(
                TAG,
                "onPurchasesUpdated : WARNING : Handle an error caused by a user cancelling the purchase flow : " + billingResult.responseCode
            )
        } else {
            Log.e(
                TAG,
                "onPurchasesUpdated : WARNING : Handle any other error codes : " + billingResult.responseCode
            )
        }

    }

    //处理交易
    private fun handlePurchase(purchase: Purchase) {

        // Pending purchases, which enablePendingPurchases allows, are ignored here; only the
        // PURCHASED state leads to acknowledgement.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // Runs in GlobalScope, tied to no lifecycle; the acknowledge result is never
            // inspected.
            GlobalScope.launch {

                // The check stops a repeated update for the same purchase from being acknowledged
                // twice.
                if (!purchase.isAcknowledged) {

                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)

                    withContext(Dispatchers.IO) {
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build())

                    }
                }

            }

        }

    }

    /**
     * Returns the raw result; the caller must check its response code and detail list.
     */
    suspend fun querySkuDetailsAsync(): SkuDetailsResult {

        val skuList: MutableList<String> = mutableListOf<String>()

        skuList.add(SKU_PREMIUM)

        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        return withContext(Dispatchers.IO) {
            mBillingClient.querySkuDetails(params.build())
        }

    }

    suspend fun queryPurchases(): Purchase.PurchasesResult {

        // Reads the in-app purchases the client knows of; unlike the detail queries, it is not
        // moved to Dispatchers.IO.
        return mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)

    }

    suspend fun queryPurchaseHistory(): PurchaseHistoryResult {

        return mBillingClient.queryPurchaseHistory(BillingClient.SkuType.INAPP)

    }

    suspend fun initiatePurchaseFlowAsync(activity: Activity) {

        try {

            var skuList = mutableListOf<String>()

            skuList.add(SKU_PREMIUM)

            val params = SkuDetailsParams.newBuilder()

            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            val skuDetailsResult = withContext(Dispatchers.IO) {
                mBillingClient.querySkuDetails(params.build())
            }

            // A null detail list throws NullPointerException and an empty one throws
            // IndexOutOfBoundsException; both land in the catch below and show "No Internet".
            val skuDetails = skuDetailsResult.skuDetailsList!!.get(0)

            var billingFlowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

            // This result only tells whether the flow started; the final purchase arrives through
            // onPurchasesUpdated.
            val result = mBillingClient.launchBillingFlow(activity, billingFlowParams)

            // ITEM_ALREADY_OWNED is the only launch result shown to the user, and its toast is
            // shown on the main thread.
            if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        activity.applicationContext,
                        result.getDebugMessage(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {

            // The catch may run off the main thread, so the toast is posted through runOnUiThread.
            activity.runOnUiThread {
                val displayToast = Toast.makeText(
                    activity,
                    "No Internet",
                    Toast.LENGTH_SHORT
                )

                displayToast.setGravity(Gravity.CENTER, 0, 0)

                displayToast.show()

            }

            val sw = StringWriter()

            e.printStackTrace(PrintWriter(sw))

            Log.e(TAG, "EXCEPTION : " + sw)

        }

    }

    /**
     * Consumes by purchase token; orderId only appears in the success log line.
     */
    suspend fun consumeAsync(orderId: String, purchaseToken: String) {

        try {

            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            // consumeAsync returns at once and its result comes to this callback, so the try only
            // covers building the parameters and the call itself. Non-OK results are not logged,
            // and the returned token is unused.
            mBillingClient.consumeAsync(consumeParams) { billingResult, outToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    Log.e(TAG, "LICENSE VOIDED " + orderId)

                }
            }

        } catch (e: Exception) {

            val sw = StringWriter()

            e.printStackTrace(PrintWriter(sw))

            Log.e(TAG, "EXCEPTION : " + sw)

        }

    }

}
