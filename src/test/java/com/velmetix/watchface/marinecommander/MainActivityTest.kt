/*
 * Launches MainActivity under Robolectric and checks which of the two license states the screen
 * draws, what it stores, and how the buy, image and install-on-watch buttons respond. Before
 * launching or clicking, each test shapes the store through PlayStore's products and purchases,
 * and the watches through Wearable.connectedNodeIds. It then runs the main looper with idleUntil
 * until the asynchronous billing and coroutine work shows its effect.
 */
package com.velmetix.watchface.marinecommander

import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = resetStandIns()

    /** Launches the screen and waits until the license check has stored its answer and drawn. */
    private fun launch(drawn: (MainActivity) -> Boolean = { it.licenseDrawn() }): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { preferences(activity).contains("LICENSE MOBILE Premium") && drawn(activity) }
        return activity
    }

    /**
     * Exactly one state is visible: either the premium text, or the buy button together with the
     * price.
     */
    private fun MainActivity.assertPremiumShown(premium: Boolean) {
        assertEquals(premium, binding.textViewPremiumExist.isShown)
        assertEquals(!premium, binding.buttonBuyPremium.isShown)
        assertEquals(!premium, binding.textViewPremiumCost.isShown)
    }

    @Test
    fun unpaidScreenShowsInstallButtonBottomTextPriceAndBuyButton() {
        val activity = launch()
        assertTrue(activity.binding.buttonInstallOnWear.isShown)
        assertEquals(activity.getString(R.string.all_settings_managed), activity.binding.textViewBottomInfo.text.toString())
        assertEquals(PRICE, activity.binding.textViewPremiumCost.text.toString())
        activity.assertPremiumShown(false)
    }

    @Test
    fun purchasedPremiumIsShownStoredAndAcknowledged() {
        val purchase = premiumPurchase()
        PlayStore.purchases += purchase
        val activity = launch()
        activity.assertPremiumShown(true)
        assertTrue(preferences(activity).getBoolean("LICENSE MOBILE Premium", false))
        // isAcknowledged turns true on this same object, so the screen acknowledged the owned
        // purchase while launching.
        assertTrue(purchase.isAcknowledged)
    }

    @Test
    fun watchLicenseAloneCountsAsPremium() {
        // Only the watch's flag is set and nothing is owned, yet the screen draws premium.
        preferences(RuntimeEnvironment.getApplication()).edit().putBoolean("LICENSE WEAR Premium", true).commit()
        launch().assertPremiumShown(true)
    }

    @Test
    fun pendingPurchaseIsNotPremium() {
        PlayStore.purchases += premiumPurchase(Purchase.PurchaseState.PENDING)
        val activity = launch()
        activity.assertPremiumShown(false)
        // The default true lets this pass only if false was stored.
        assertFalse(preferences(activity).getBoolean("LICENSE MOBILE Premium", true))
    }

    @Test
    fun buyRunsTheStorePurchaseFlowWhichEndsUnpaid() {
        val activity = launch()
        activity.binding.buttonBuyPremium.performClick()
        // The cancelled flow is only logged, under "ContentValues" (the value of
        // ContentValues.TAG), and no toast appears.
        idleUntil { ShadowLog.getLogsForTag("ContentValues").any { "user cancelling the purchase flow" in it.msg } }
        assertEquals(0, ShadowToast.shownToastCount())
        activity.assertPremiumShown(false)
    }

    @Test
    fun buyingAnOwnedProductToastsTheStoreMessage() {
        val activity = launch()
        // The purchase is owned only after launch, so the buy button is still shown. The store
        // then refuses the flow with ITEM_ALREADY_OWNED, and its message is toasted.
        PlayStore.purchases += premiumPurchase()
        activity.binding.buttonBuyPremium.performClick()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.showedToast("Item is already owned."))
    }

    @Test
    fun buyingAProductTheStoreDoesNotListToastsNoInternet() {
        // With nothing listed the price is never drawn, so launch waits only for the stored
        // license.
        PlayStore.products.clear()
        val activity = launch { true }
        activity.binding.buttonBuyPremium.performClick()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.showedToast("No Internet"))
    }

    @Test
    fun purchaseUpdateAcknowledgesAndRedrawsAsPremium() {
        val activity = launch()
        val purchase = premiumPurchase()
        PlayStore.purchases += purchase
        activity.mBilling.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(purchase))
        idleUntil { activity.binding.textViewPremiumExist.isShown }
        activity.assertPremiumShown(true)
        assertTrue(purchase.isAcknowledged)
    }

    @Test
    fun fifthTapOnTheImageToastsEachOrderId() {
        PlayStore.purchases += listOf(premiumPurchase(orderId = "GPA.1"), premiumPurchase(orderId = "GPA.2"))
        val activity = launch()
        // Four taps show nothing within half a second. The fifth tap toasts once per owned
        // purchase, so two here.
        repeat(4) { activity.binding.imageView.performClick() }
        idleFor(500)
        assertEquals(0, ShadowToast.shownToastCount())
        activity.binding.imageView.performClick()
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.showedToast("GPA.1") && ShadowToast.showedToast("GPA.2"))
    }

    @Test
    fun installOnWatchOpensTheStorePageOnEachConnectedWatch() {
        val activity = launch()
        val remoteIntents = { shadowOf(activity.application).broadcastIntents.filter { it.action == "com.google.android.wearable.intent.action.REMOTE_INTENT" } }
        activity.binding.buttonInstallOnWear.performClick()
        // With no watch connected, the click sends nothing.
        idleFor(500)
        assertTrue(remoteIntents().isEmpty())

        Wearable.connectedNodeIds += listOf("watch-1", "watch-2")
        activity.binding.buttonInstallOnWear.performClick()
        idleUntil { remoteIntents().size == 2 }
        val intents = remoteIntents()
        // There is one remote intent per connected watch, each naming its node and carrying this
        // app's store page.
        assertEquals(setOf("watch-1", "watch-2"), intents.map { it.getStringExtra("com.google.android.wearable.intent.extra.NODE_ID") }.toSet())
        for (intent in intents) {
            @Suppress("DEPRECATION")
            val target = intent.getParcelableExtra<Intent>("com.google.android.wearable.intent.extra.INTENT")!!
            assertEquals("market://details?id=com.velmetix.watchface.marinecommander", target.dataString)
        }
    }
}
