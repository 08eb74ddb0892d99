/*
 * Shared setup and waits for the Robolectric tests. resetStandIns puts the store and the watches
 * into a known state, and premiumPurchase builds owned purchases. idleUntil and idleFor run the
 * main looper, so posted billing callbacks and Dispatchers.Main work keep moving while a test
 * waits.
 */
package com.velmetix.watchface.marinecommander

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.wearable.Wearable
import org.robolectric.Shadows.shadowOf

const val PRICE = "\$1.99"

/** The Play Store lists "premium" at PRICE; nothing is owned and no watch is connected. */
fun resetStandIns() {
    PlayStore.products.clear()
    PlayStore.purchases.clear()
    PlayStore.products += SkuDetails("premium", BillingClient.SkuType.INAPP, PRICE)
    Wearable.connectedNodeIds.clear()
    Wearable.sentMessages.clear()
}

/**
 * The token is made from the order id, so "GPA.1" gives "token-GPA.1", and purchases with
 * different order ids never share a token.
 */
fun premiumPurchase(state: Int = Purchase.PurchaseState.PURCHASED, orderId: String = "GPA.0001") =
    Purchase(orderId, "token-$orderId", listOf("premium"), state)

/** updateUI has drawn the license state: the store's price, or the premium text. */
fun MainActivity.licenseDrawn() = binding.textViewPremiumCost.text.isNotEmpty() || binding.textViewPremiumExist.isShown

fun preferences(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

/** Runs the main looper, where Dispatchers.Main and the billing callbacks run, until done. */
fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // Fails with IllegalStateException "timed out" once the timeout passes, 20 seconds by
        // default.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets work on other threads move on between looper runs.
        Thread.sleep(20)
    }
}

/** Runs the main looper for a while, for checks that nothing happens. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() >= end }
}
