/*
 * Runs the phone-side screen of a watch face app: it shows whether a premium in-app item is owned,
 * lets the user buy it through a Billing wrapper, and opens the watch face's store page on
 * connected Wear devices. onCreate inflates the view binding, creates the Billing instance and
 * wires three click handlers. onResume checks the license on an IO coroutine scope, then calls
 * updateUI, which checks again, reads two stored flags and fetches the price before switching
 * views on the main thread. Purchase updates reach updateUI through the inner listener, and the
 * scope is cancelled in onDestroy.
 */
package com.velmetix.watchface.marinecommander

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.velmetix.watchface.marinecommander.databinding.ActivityMainBinding
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity()  {
    /**
     * Created with the activity so it can be handed to Billing in onCreate; its callbacks route
     * purchase results back into updateUI.
     */
    private val mBillingUpdateListener = BillingUpdateListener()
    /**
     * Work launched here runs off the main thread, so every view change below first switches to
     * Dispatchers.Main with withContext.
     */
    private val mCoroutinesScope = CoroutineScope(Dispatchers.IO)
    lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate; onResume and the click handlers rely on that having happened first.
     */
    lateinit var mBilling: Billing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        @Suppress("DEPRECATION")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        mBilling = Billing(this, "MainActivity", mBillingUpdateListener)


        binding.buttonInstallOnWear.visibility = View.VISIBLE
        binding.textViewBottomInfo.text = resources.getString(R.string.all_settings_managed)

        binding.buttonBuyPremium.setOnClickListener {
            mCoroutinesScope.launch {
                try {
                    // The product id "premium" must match the id whose price updateUI shows; a
                    // failure is only logged, so the user sees no message.
                    mBilling.initiatePurchaseFlowAsync(this@MainActivity, BillingClient.SkuType.INAPP, "premium")
                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    Log.e(ContentValues.TAG, "EXCEPTION : $sw")
                }
            }
        }

        binding.buttonInstallOnWear.setOnClickListener {
            // A plain thread is used because Tasks.await blocks, and calling it on the main thread
            // throws.
            thread {
                try {
                    val remoteIntent = Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=com.velmetix.watchface.marinecommander"))

                    // Blocks until the connected nodes are known; with no watch connected the list
                    // is empty and nothing happens.
                    val nodes: List<Node> = Tasks.await(Wearable.getNodeClient(this).connectedNodes)
                    for (node in nodes) {
                        // Sends the same store intent once to each connected node.
                        RemoteActivityHelper(this)
                            .startRemoteActivity(
                                remoteIntent,
                                node.id
                            )
                    }

                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    Log.e(ContentValues.TAG, "EXCEPTION : $sw")
                }
            }
        }

        // Five taps on the image show the order ids of the existing purchases
        var flagOrderCount = 0
        // The counter lives in this lambda, so it keeps counting across taps: taps one to four
        // raise it to 4, and the fifth makes it 5, which passes the check, resets it to 0 and
        // starts the query.
        binding.imageView.setOnClickListener {
            flagOrderCount++
            if(flagOrderCount > 4) {
                flagOrderCount = 0
                mCoroutinesScope.launch {
                    try {
                        val result = mBilling.queryInAppPurchases()
                        when (result.billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                // Each order id gets its own long toast, so several purchases show
                                // one after another.
                                for (purchase in result.purchasesList) {
                                    withContext(Dispatchers.Main){
                                        Toast.makeText(this@MainActivity, purchase.orderId, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                            BillingClient.BillingResponseCode.USER_CANCELED -> {
                                withContext(Dispatchers.Main){
                                    Toast.makeText(this@MainActivity, "You've cancelled the Google play billing process...", Toast.LENGTH_LONG).show()
                                }
                            }
                            else -> {
                                withContext(Dispatchers.Main){
                                    Toast.makeText(this@MainActivity, "License not found or Google play billing error...", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        val sw = StringWriter()
                        val pw = PrintWriter(sw)
                        e.printStackTrace(pw)
                        Log.e(ContentValues.TAG, "EXCEPTION : $sw")
                    }
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        mCoroutinesScope.launch {
            try {
                // The launched work finishes before updateUI starts, and updateUI then runs the
                // same check again on its own coroutine.
                val result = checkPremiumLicense(this@MainActivity, mBilling)
                result.await()
                withContext(Dispatchers.Main){
                    updateUI()
                }
            } catch (e: Exception) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                Log.e(ContentValues.TAG, "EXCEPTION : $sw")
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // After this, coroutines still running are cancelled, and anything launched on the scope
        // later is cancelled rather than run.
        mCoroutinesScope.cancel()
    }

    fun updateUI() {
        mCoroutinesScope.launch {
            try {
                val result = checkPremiumLicense(this@MainActivity, mBilling)
                result.await()
                // check if user is not premium...
                val preference = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                // A missing key reads as false, so with neither key stored the buy button and
                // price are shown.
                val isPremiumWear = preference.getBoolean("LICENSE WEAR Premium", false)
                val isPremiumPhone = preference.getBoolean("LICENSE MOBILE Premium", false)

                // Fetched on the IO thread before switching to main, so the price is ready when
                // the views change.
                val skuDetailsResult = mBilling.queryInAppSkuDetails()
                withContext(Dispatchers.Main){
                    if (!isPremiumWear && !isPremiumPhone) {
                        val skuDetList = skuDetailsResult.skuDetailsList
                        // When the list is null, the cost view is still made visible but keeps its
                        // earlier text.
                        skuDetList?.let {
                            // Only the first entry's price is used; an empty list throws here, and
                            // the catch below logs it and leaves the views as they were.
                            binding.textViewPremiumCost.text = skuDetList[0].price
                        }
                        binding.buttonBuyPremium.visibility = View.VISIBLE
                        binding.textViewPremiumCost.visibility = View.VISIBLE
                        binding.textViewPremiumExist.visibility = View.GONE
                    }
                    else {
                        binding.buttonBuyPremium.visibility = View.GONE
                        binding.textViewPremiumCost.visibility = View.GONE
                        binding.textViewPremiumExist.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                Log.e(ContentValues.TAG, "EXCEPTION : $sw")
            }
        }
    }


    private inner class BillingUpdateListener: Billing.BillingUpdatesListener {
        /**
         * Every result, including errors and cancellations, refreshes the screen, because updateUI
         * rereads the license state instead of reading these purchases.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            updateUI()
        }

        override fun onBillingServiceDisconnected() {
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
        }
    }

}
