/*
 * Wraps the Play Billing client for a single "premium" product and connects on demand before each
 * query, purchase launch or consume. Every public entry point first awaits a connection attempt on
 * the shared IO scope, then calls the client's suspending extensions. Purchases are acknowledged
 * only when they are purchased and not yet acknowledged, whether they arrive through the client's
 * listener or through the in-app query. Connection and purchase events go on to the
 * BillingUpdatesListener supplied by the owner. The client is built in init, so an instance can be
 * used right after construction, and parentSource only tags log lines.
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
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.google.common.collect.ImmutableList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registers itself as the client's purchases listener, so the outcome of each purchase flow comes
 * back through onPurchasesUpdated here.
 */
class Billing(private val context: Context, val parentSource:String, updatesListener : BillingUpdatesListener)  : PurchasesUpdatedListener
{
    private var mBillingClient : BillingClient
    // The anonymous setup listener reads this field when its callback fires, so reassigning it
    // also redirects callbacks from a connection that is already under way.
    var mBillingUpdatesListener = updatesListener

    // The only product id used by the detail queries; initiatePurchaseFlowAsync takes its id from
    // the caller instead.
    val SKU_LIST = ImmutableList.of("premium")

    // onPurchasesUpdated is forwarded for success, cancellation and other errors alike, so
    // implementers must check the response code themselves.
    interface BillingUpdatesListener
    {
        fun onBillingSetupFinished(billingResult: BillingResult)
        fun onBillingServiceDisconnected()
        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
    }

    // Starts the connection if needed and waits up to 7 seconds for it
    private suspend fun isBillingConnected(): Boolean
    {
        // Set from the client's setup callback and read by the polling loop below; any setup
        // callback sets it to true, because its result code is not examined.
        var connected=false;

        try
        {
            // In CONNECTING or CLOSED neither branch sets the flag, so the loop below waits the
            // full seven seconds and returns false.
            if (mBillingClient.connectionState==BillingClient.ConnectionState.DISCONNECTED)
            {
                mBillingClient.startConnection(object : BillingClientStateListener
                {
                    override fun onBillingSetupFinished(billingResult: BillingResult)
                    {
                        connected = true
                        mBillingUpdatesListener.onBillingSetupFinished(billingResult)
                    }

                    override fun onBillingServiceDisconnected()
                    {
                        connected = false
                        mBillingUpdatesListener.onBillingServiceDisconnected()
                    }
                })
            } else
            if (mBillingClient.connectionState==BillingClient.ConnectionState.CONNECTED)
                connected = true

        } catch (e: Exception)
        {
            return connected
        }

        var sec=0
        try
        {
            // Polls once a second, so a connection is noticed up to a second late: if setup
            // finishes at 2.3 s, true is returned after the third delay, at 3 s.
            while (!connected && sec<7)
            {
                delay(1000)
                sec+=1
            }
        } catch (e: Exception)
        {
        }

        return connected

    }

    suspend fun querySubsSkuDetails(): SkuDetailsResult
    {
        // Suspends until the connection attempt ends; the query below runs whatever that attempt
        // returned.
        mCoroutinesScope.async { isBillingConnected() }.await()

        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(SKU_LIST)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // This suspending extension returns the response code together with a details list that
        // may be null.
        return mBillingClient.querySkuDetails(params)
    }

    suspend fun querySubsPurchases(): PurchasesResult
    {
        mCoroutinesScope.async { isBillingConnected() }.await()

        // Subscription purchases are returned as they are, without the acknowledgement pass that
        // queryInAppPurchases performs.
        return mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
    }

    suspend fun queryInAppSkuDetails() : SkuDetailsResult
    {
        mCoroutinesScope.async { isBillingConnected() }.await()

        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(SKU_LIST)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        return mBillingClient.querySkuDetails(params)
    }

    // Acknowledges every returned in-app purchase
    suspend fun queryInAppPurchases() : PurchasesResult
    {
        mCoroutinesScope.async { isBillingConnected() }.await()

        val purchasesResult = mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
        // Each acknowledgement is awaited in turn before the result is returned.
        for (purchase in purchasesResult.purchasesList)
        {
            purchaseAcknowledge(purchase)
        }
        return purchasesResult
    }

    suspend fun initiatePurchaseFlowAsync(activity: Activity, skuType: String, skuName: String)
    {
        try
        {
            mCoroutinesScope.async { isBillingConnected() }.await()

            val params = SkuDetailsParams.newBuilder()
            // For a type other than INAPP or SUBS, neither branch sets the product list or the
            // type.
            if (skuType == BillingClient.SkuType.INAPP) {
                params.setSkusList(
                    arrayListOf(skuName)
                ).setType(BillingClient.SkuType.INAPP)
            }
            if (skuType == BillingClient.SkuType.SUBS){
                params.setSkusList(
                    arrayListOf(skuName)
                ).setType(BillingClient.SkuType.SUBS)
            }

            val skuDetailsResult = mBillingClient.querySkuDetails(params.build())

            // A null list throws here and an empty one throws at index 0; both reach the catch
            // below and show the "No Internet" toast, as a connection failure does.
            val skuDetails = skuDetailsResult.skuDetailsList!!
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails[0]).build()
            // This only opens the purchase UI; the final outcome arrives later through
            // onPurchasesUpdated.
            val billingResult = mBillingClient.launchBillingFlow(activity, flowParams)

            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                // The suspending caller may be off the main thread, so the toast is posted to the
                // UI thread and shows the client's debug message.
                activity.runOnUiThread { Toast.makeText(activity.applicationContext, billingResult.debugMessage, Toast.LENGTH_SHORT).show() }
            }

            // Returning here skips the fallback toast, which is reached only when a step above
            // threw.
            return

        } catch (e: Exception)
        {
        }
        activity.runOnUiThread(
                                {
                                    val toast= Toast.makeText(activity, "No Internet", Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                })
    }

    init
    {
        // enablePendingPurchases lets pending purchases be reported; purchaseAcknowledge leaves
        // them alone until their state becomes PURCHASED.
        mBillingClient = BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()



    }

    //In-App Billing
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
    {
        // Work moves to the shared IO scope so the suspending acknowledgements can run, which
        // means the owner's listener is called on an IO thread.
        mCoroutinesScope.launch {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for (purchase in purchases)
                {
                    purchaseAcknowledge(purchase)
                }
                // The owner is notified only after every acknowledgement in the batch has
                // completed.
                with(mBillingUpdatesListener) { onPurchasesUpdated(billingResult, purchases) }

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.e("ContentValues","Billing.kt[" + parentSource + "] : onPurchasesUpdated() : WARNING : Handle an error caused by a user cancelling the purchase flow : " + billingResult.responseCode)
                with(mBillingUpdatesListener) {  onPurchasesUpdated(billingResult, purchases) }

            } else
            {
                // Handle any other error codes.
                Log.e("ContentValues","Billing.kt[" + parentSource + "] : onPurchasesUpdated() : WARNING : Handle any other error codes : " + billingResult.responseCode)
                with(mBillingUpdatesListener) {  onPurchasesUpdated(billingResult, purchases) }

            }
        }
    }

    suspend fun purchaseAcknowledge(purchase: Purchase)
    {
        // Pending purchases and purchases already marked as acknowledged are skipped, so this
        // sends a request only for a completed, unacknowledged purchase.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged)
        {
            var acknowledgePurchaseParams: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Suspends until the client returns the acknowledgement result.
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams)
        }
    }

    suspend fun  consumeAsync(orderId:String, purchaseToken:String)
    {
        mCoroutinesScope.async { isBillingConnected() }.await()

        try
        {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()


            // Consumption is callback based here, so this method returns before it completes; only
            // a successful consume is logged, with the order id.
            mBillingClient.consumeAsync(consumeParams) { billingResult: BillingResult, outToken: String ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                {
                    Log.e("ContentValues","Billing.kt[" + parentSource + "] : LICENSE VOIDED : " + orderId)
                }
            }
        } catch (e: Exception) { //Для всех остальных exception
        }
    }



    companion object {
        /**
         * A single IO scope shared by every instance and never cancelled here, so work launched
         * from onPurchasesUpdated can outlive its owner.
         */
        val mCoroutinesScope = CoroutineScope(Dispatchers.IO)
        const val Dbg = false
    }

}
