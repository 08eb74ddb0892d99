/*
 * Calls MWearableListenerService's callbacks directly, as Play services would on a watch message
 * or a data change. It checks what the service writes to the default preferences and what it sends
 * back, read from Wearable.sentMessages. Each test starts from resetStandIns: premium on sale,
 * nothing owned and no watch connected. Sends happen off the test thread, so tests that expect
 * answers run the main looper with idleUntil until the expected number of messages has arrived.
 */
package com.velmetix.watchface.marinecommander

import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MWearableListenerServiceTest {
    private lateinit var service: MWearableListenerService

    @Before
    fun setUp() {
        resetStandIns()
        service = Robolectric.buildService(MWearableListenerService::class.java).create().get()
    }

    /** What Play services hands the service when the watch sends a message. */
    private fun receive(json: String) = service.onMessageReceived(
        MessageEvent("/com.velmetix.watchface.marinecommander/Wear/Messages", json.toByteArray())
    )

    /** One data change notification, with an event that sets the watch's flag for each path. */
    private fun dataChanged(wearPremium: Boolean, vararg paths: String) {
        val events = paths.map { path ->
            val dataMap = DataMap()
            dataMap.putBoolean("LICENSE WEAR Premium", wearPremium)
            // The URI path after the host, here the path passed in, is what decides whether the
            // service keeps the flag.
            DataEvent(DataEvent.TYPE_CHANGED, DataItem(Uri.parse("wear://watch-1$path"), dataMap))
        }
        service.onDataChanged(DataEventBuffer(events))
    }

    /** The answers sent to each watch, as (node id, text) at the mobile messages path. */
    private fun answers() = Wearable.sentMessages.map {
        // An answer on any other path fails the test as soon as answers() is read.
        assertEquals("/com.velmetix.watchface.marinecommander/Mobile/Messages", it.path)
        it.nodeId to String(it.data)
    }

    @Test
    fun watchLicenseDataItemIsStoredOnlyFromTheAppPath() {
        dataChanged(true, "/some.other.app")
        // This uses contains, not getBoolean, so a stored false would fail here too.
        assertFalse(preferences(service).contains("LICENSE WEAR Premium"))
        dataChanged(true, "/com.velmetix.watchface.marinecommander")
        assertTrue(preferences(service).getBoolean("LICENSE WEAR Premium", false))
        // Every event of a notification is read, not only the first.
        dataChanged(false, "/some.other.app", "/com.velmetix.watchface.marinecommander")
        // The default true lets this pass only if false was really written.
        assertFalse(preferences(service).getBoolean("LICENSE WEAR Premium", true))
    }

    @Test
    fun batteryRequestAnswersEachWatchWithTheLevel() {
        // The service reads the level from this sticky ACTION_BATTERY_CHANGED, and the level 57
        // comes back as the string "57".
        @Suppress("DEPRECATION")
        service.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57))
        Wearable.connectedNodeIds += listOf("watch-1", "watch-2")
        receive("""{"Request":"Battery level of mobile"}""")
        idleUntil { Wearable.sentMessages.size == 2 }
        val answer = """{"Answer":"Battery level of mobile","Value":"57"}"""
        // The answers are compared as sets, so the order of sending does not matter.
        assertEquals(setOf("watch-1" to answer, "watch-2" to answer), answers().toSet())
    }

    @Test
    fun licenseRequestStoresTheFlagAndAnswersEachWatch() {
        PlayStore.purchases += premiumPurchase()
        Wearable.connectedNodeIds += listOf("watch-1", "watch-2")
        receive("""{"Request":"LICENSE MOBILE Premium"}""")
        idleUntil { Wearable.sentMessages.size == 2 }
        val answer = """{"Answer":"LICENSE MOBILE Premium","Value":"true"}"""
        assertEquals(setOf("watch-1" to answer, "watch-2" to answer), answers().toSet())
        assertTrue(preferences(service).getBoolean("LICENSE MOBILE Premium", false))
    }

    @Test
    fun licenseRequestWhileTheStoreFailsKeepsTheFlagAndSendsNothing() {
        // The flag starts at true, so a false written on failure would show up below.
        preferences(service).edit().putBoolean("LICENSE MOBILE Premium", true).commit()
        Wearable.connectedNodeIds += "watch-1"
        receive("""{"Request":"LICENSE MOBILE Premium"}""")
        // The main looper is not run, so the billing connection never completes: Billing gives
        // up after seven seconds and the store answers SERVICE_DISCONNECTED.
        Thread.sleep(8_500)
        assertTrue(preferences(service).getBoolean("LICENSE MOBILE Premium", false))
        assertTrue(Wearable.sentMessages.isEmpty())
    }

    @Test
    fun openAppCommandStartsMainActivityInANewTask() {
        receive("""{"Command":"Open app"}""")
        // This is null if the service started nothing, which fails the test on the next line.
        val started = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, and Android
        // rejects the start without it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun purchaseUpdateChecksTheLicenseAgain() {
        val purchase = premiumPurchase()
        PlayStore.purchases += purchase
        // Calls the listener as the billing client would after a purchase. The test passes once
        // the license check that follows has stored true.
        service.mBilling.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(purchase))
        idleUntil { preferences(service).getBoolean("LICENSE MOBILE Premium", false) }
    }
}
