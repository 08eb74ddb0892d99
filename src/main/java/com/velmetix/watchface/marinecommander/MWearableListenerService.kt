/*
 * Handles data items and messages sent to this device over the Wearable Data Layer. A changed data
 * item on the package path copies its "LICENSE WEAR Premium" boolean into default shared
 * preferences. A message on the Wear/Messages path carries JSON with a "Request" or a "Command". A
 * battery request sends this device's battery level back to every connected node. A license
 * request starts checkPremiumLicense on the IO scope. "Open app" starts MainActivity. Billing is
 * built in onCreate with the inner listener, so every purchase update also runs the license check.
 */
package com.velmetix.watchface.marinecommander

import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.preference.PreferenceManager
import android.util.Log

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

import java.nio.charset.Charset

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class MWearableListenerService : WearableListenerService() {
    /**
     * Assigned in onCreate, which the service lifecycle runs before any callback, so the message
     * and purchase handlers can read it.
     */
    lateinit var mBilling: Billing
    private val mBillingUpdateListener = BillingUpdateListener()
    /**
     * Uses the IO dispatcher, so the awaited license checks run off the main thread.
     */
    val mCoroutinesScope = CoroutineScope(Dispatchers.IO)
    override fun onCreate() {
        super.onCreate()
        mBilling = Billing(this, "MWearableListenerService", mBillingUpdateListener)
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        try {
            for (event in dataEvents) {
                if (event.type == DataEvent.TYPE_CHANGED) {
                    val item = event.dataItem
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    // Items on any other path are ignored.
                    if (item.uri.path == "/com.velmetix.watchface.marinecommander") {
                        val dataMap = DataMapItem.fromDataItem(item).dataMap
                        // If the key is absent, the stored preference keeps its previous value.
                        if (dataMap.containsKey("LICENSE WEAR Premium")) {
                            val wear_premium_value = dataMap.getBoolean("LICENSE WEAR Premium")
                            val edit = sharedPref.edit()
                            edit.putBoolean("LICENSE WEAR Premium", wear_premium_value)
                            // apply writes asynchronously and does not block this callback.
                            edit.apply()
                        }
                    }
                }
            }
            // Release is reached only when the loop finishes; an exception in the loop goes to the
            // catch below.
            dataEvents.release()
        } catch (e: Exception) {
            val sw = java.io.StringWriter()
            e.printStackTrace( java.io.PrintWriter(sw) )
            Log.e(TAG, "EXCEPTION : $sw")
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        try {
            // The payload is decoded as UTF-8 before the path is checked.
            val decoded = String(messageEvent.data, Charset.forName("UTF-8"))
            if (messageEvent.path == "/com.velmetix.watchface.marinecommander/Wear/Messages") {
                // Malformed JSON throws here, and the outer catch logs it.
                val command_json = JSONObject(decoded)
                if (command_json.has("Request")) {
                    // get returns Any, and == uses String equality, so only an exact match
                    // triggers. The checks are separate ifs, so one message can carry both a
                    // Request and a Command.
                    if (command_json.get("Request") == "Battery level of mobile") {
                        sendBatteryLevelOfMobile(applicationContext)
                    }
                    if (command_json.get("Request") == "LICENSE MOBILE Premium") {
                        // The outer try cannot catch failures inside the coroutine, so it has its
                        // own catch.
                        mCoroutinesScope.launch {
                            try {
                                checkPremiumLicense(this@MWearableListenerService, mBilling).await()
                            } catch (e: Exception) {
                                val sw = java.io.StringWriter()
                                e.printStackTrace( java.io.PrintWriter(sw) )
                                Log.e(TAG, "EXCEPTION : $sw")
                            }
                        }
                    }
                }
                if (command_json.has("Command")) {
                    if (command_json.get("Command") == "Open app") {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        // This flag is needed to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            val sw = java.io.StringWriter()
            e.printStackTrace( java.io.PrintWriter(sw) )
            Log.e(TAG, "EXCEPTION : $sw")
        }
    }

    private fun sendBatteryLevelOfMobile(pContext: Context) {

        try {

            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

            // Passing a null receiver returns the sticky battery intent and registers nothing.
            val batteryStatus: Intent? = this.registerReceiver(null, ifilter)

            // The raw EXTRA_LEVEL is used and is not divided by EXTRA_SCALE. -1 marks a missing
            // extra; for example, a level of 57 is sent as Value "57".
            val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)

            // No reply is sent when the level is unknown.
            if (level == null || level == -1) {
            }
            else {
                // Tasks.await blocks, and it throws if called on the main thread, so the send runs
                // on its own thread.
                thread(start = true) {
                    try {
                        val json = JSONObject()
                        json.put("Answer", "Battery level of mobile")
                        json.put("Value", "$level")
                        val message = json.toString().toByteArray(Charset.forName("UTF-8"))
                        // Each connected node gets the message, and none is sent if no node is
                        // connected. Sends are not awaited, and only failures are logged, once per
                        // node.
                        Tasks.await(Wearable.getNodeClient(pContext).getConnectedNodes()).forEach { node ->
                            Wearable.getMessageClient(pContext)
                                .sendMessage(
                                    node.id,
                                    "/com.velmetix.watchface.marinecommander/Mobile/Messages",
                                    message
                                )
                                .addOnFailureListener {
                                    Log.e(TAG, "FAILED SEND TO WEAR $json")
                                }
                        }
                    } catch (e: Exception) {
                        val sw = java.io.StringWriter()
                        e.printStackTrace( java.io.PrintWriter(sw) )
                        Log.e(TAG, "EXCEPTION : $sw")
                    }
                }
            }

        } catch (e: Exception) {
            val sw = java.io.StringWriter()
            e.printStackTrace( java.io.PrintWriter(sw) )
            Log.e(TAG, "EXCEPTION : $sw")
        }
    }

    /**
     * An inner class, so it can reach mBilling and the coroutine scope.
     */
    inner class BillingUpdateListener : Billing.BillingUpdatesListener {
        /**
         * The result and the purchase list are ignored; any update triggers a new license check.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            mCoroutinesScope.launch {
                try {
                    checkPremiumLicense(this@MWearableListenerService, mBilling).await()
                } catch (e: Exception) {
                    val sw = java.io.StringWriter()
                    e.printStackTrace( java.io.PrintWriter(sw) )
                    Log.e(TAG, "EXCEPTION : $sw")
                }
            }
        }
        /**
         * Disconnects and setup completion trigger no action here.
         */
        override fun onBillingServiceDisconnected() {
        }
        override fun onBillingSetupFinished(billingResult: BillingResult) {
        }

    }

}
