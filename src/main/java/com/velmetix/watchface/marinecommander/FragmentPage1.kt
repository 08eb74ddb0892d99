/*
 * Shows a premium-purchase page whose buy button, price text and "premium exists" text switch on
 * two license flags kept in default shared preferences. An MBillingManager is built with this
 * fragment's inner listener, and its callbacks drive the flow: once billing setup succeeds, the
 * license is rechecked, the UI is refreshed and the price is fetched. Purchase updates and each
 * resume also trigger a recheck and refresh. All billing work runs in GlobalScope coroutines and
 * switches to the main dispatcher for any view or Toast work; exceptions are logged with their
 * full stack trace.
 */
package com.velmetix.watchface.marinecommander

import android.content.ContentValues.TAG
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentPage1 : Fragment() {

    /**
     * Assigned in onCreateView, so the click handlers, onResume and listener callbacks all rely on
     * that having run first.
     */
    internal lateinit var mBillingManager: MBillingManager

    /**
     * Inner class instance, so its callbacks can reach this fragment's context, views and
     * updateUI.
     */
    private val mBillingUpdateListener = BillingUpdateListener()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new manager is built on each view creation, and the setup outcome comes back through
        // BillingUpdateListener.onBillingSetupFinished.
        mBillingManager = MBillingManager(requireContext(), mBillingUpdateListener)
        return inflater.inflate(R.layout.fragment_page1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first render uses only the stored flags, before any billing answer arrives.
        updateUI()

        //Buy Premium button
        view.findViewById<Button>(R.id.button_buy_premium).setOnClickListener {
            // The purchase flow is started off the main thread, and any exception is logged
            // instead of being thrown to the caller.
            GlobalScope.launch {
                try {
                   mBillingManager.initiatePurchaseFlowAsync(activity!!)
                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    Log.e(TAG, "EXCEPTION : $sw")
                }
            }

        }

        //after five taps on the image show the order ids of existing purchases
        var flagOrderCount = 0
        // The tap counter lives in the listener's closure and is not saved with the fragment
        // state.
        view.findViewById<ImageView>(R.id.imageView).setOnClickListener{
            // Taps one to four only count; the fifth makes the count 5, which passes the check and
            // resets it to 0.
            flagOrderCount++
            if (flagOrderCount > 4) {
                flagOrderCount = 0

                GlobalScope.launch {
                    try {
                        val purchasesResult = mBillingManager.queryPurchases()
                        // The list is walked only when the response is OK and the list is
                        // non-null; an empty list shows nothing.
                        if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesResult.purchasesList != null) {
                            for (purchase in purchasesResult.purchasesList!!) {

                                // Toasts must run on the main thread, so each order id switches
                                // context and gets its own Toast.
                                withContext(Main) {
                                    Toast.makeText(context, purchase.orderId, Toast.LENGTH_SHORT).show()
                                }

                            }
                        } else if (purchasesResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // A cancelled response gets its own message.
                            withContext(Main) {
                                Toast.makeText(context, "You've cancelled the Google play billing process...", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Any other response code, or OK with a null list, gets the generic
                            // error message.
                            withContext(Main) {
                                Toast.makeText(context, "License not found or Google play billing error...", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        val sw = StringWriter()
                        val pw = PrintWriter(sw)
                        e.printStackTrace(pw)
                        Log.e(TAG, "EXCEPTION : $sw")
                    }
                }
            }
        }

    }

    //on resume recheck the premium license and refresh the UI
    override fun onResume() {
        super.onResume()

        // The UI is refreshed only after the awaited license check finishes, so it reads the
        // preferences as they stand after the check.
        GlobalScope.launch {
           try {
               checkPremiumLicense(context!!, mBillingManager).await()
               withContext(Main) {
                   updateUI()
               }
           } catch (e: Exception) {
               val sw = StringWriter()
               val pw = PrintWriter(sw)
               e.printStackTrace(pw)
               Log.e(TAG, "EXCEPTION : $sw")
           }
       }
    }

    /**
     * The page counts as premium if either flag is true: wear false with mobile true hides the
     * button and cost and shows the exists text. Only both false shows the buy controls. This
     * needs the view to exist, because requireView throws otherwise.
     */
    internal fun updateUI() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val isPremiumWear = prefs.getBoolean("LICENSE WEAR Premium", false)
        val isPremiumMobile = prefs.getBoolean("LICENSE MOBILE Premium", false)
        if (!isPremiumWear && !isPremiumMobile) {
            requireView().findViewById<Button>(R.id.button_buy_premium).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_premium_cost).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_premium_exist).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.button_buy_premium).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView_premium_cost).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView_premium_exist).visibility = View.VISIBLE
        }
    }

    internal inner class BillingUpdateListener : MBillingManager.BillingUpdatesListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Any setup result other than OK leaves the UI as it already is.
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                GlobalScope.launch {
                    try{
                        //Manual check licenses!
                        checkPremiumLicense(context!!, mBillingManager).await()
                        withContext(Main) {
                            updateUI()
                        }

                        //get Cost
                        val skuDetailsResult = mBillingManager.querySkuDetailsAsync()
                        if (skuDetailsResult != null) {
                            withContext(Main) {
                                // Only the first SKU's price is shown, and a null list leaves the
                                // text unchanged.
                                skuDetailsResult.skuDetailsList?.apply {
                                    requireView().findViewById<TextView>(R.id.textView_premium_cost).text = this[0].price
                                }
                            }
                        }
                    } catch (e: Exception) {
                        val sw = StringWriter()
                        val pw = PrintWriter(sw)
                        e.printStackTrace(pw)
                        Log.e(TAG, "EXCEPTION : $sw")
                    }
                }
            }
        }

        /**
         * A disconnect triggers nothing here.
         */
        override fun onBillingServiceDisconnected() {
        }

        /**
         * The recheck runs whatever the response code or purchase list is.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            //ON PURCHASES UPDATED Recheck the license
            GlobalScope.launch {
                try {
                    checkPremiumLicense(context!!, mBillingManager).await()
                    withContext(Main) {
                        updateUI()
                    }
                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    Log.e(TAG, "EXCEPTION : $sw")
                }
            }

        }
    }
}
