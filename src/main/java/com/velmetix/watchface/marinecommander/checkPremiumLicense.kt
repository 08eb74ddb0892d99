/*
 * Both checkPremiumLicense overloads start an async job on Billing.mCoroutinesScope. One queries
 * the owned in-app purchases through Billing and the other through MBillingManager. Each hands the
 * response code and the purchase list to storePremiumLicense, so callers of either get the same
 * Deferred result, preference write and watch messages.
 */
package com.velmetix.watchface.marinecommander

import android.content.ContentValues.TAG
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import java.nio.charset.Charset
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Reads the in-app purchases: the license is found when the store answers, and premium when a
 * "premium" purchase is PURCHASED (a pending one is not). A found license is stored as
 * "LICENSE MOBILE Premium", the key updateUI reads, and sent to every connected watch; when the
 * store fails, the stored flag stays as it is and nothing is sent.
 */
fun checkPremiumLicense(context: Context, billing: Billing): Deferred<DC_checkPremiumLicense> =
    Billing.mCoroutinesScope.async {
        val result = billing.queryInAppPurchases()
        storePremiumLicense(context, result.billingResult.responseCode, result.purchasesList)
    }

fun checkPremiumLicense(context: Context, billingManager: MBillingManager): Deferred<DC_checkPremiumLicense> =
    Billing.mCoroutinesScope.async {
        val result = billingManager.queryPurchases()
        storePremiumLicense(context, result.responseCode, result.purchasesList)
    }

private fun storePremiumLicense(context: Context, responseCode: Int, purchases: List<Purchase>?): DC_checkPremiumLicense {
    // A null purchase list counts as empty, and one matching purchase is enough. So a lone PENDING
    // "premium" purchase gives premium false, while the license is still found.
    val license = DC_checkPremiumLicense(
        responseCode == BillingClient.BillingResponseCode.OK,
        purchases.orEmpty().any { "premium" in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED }
    )
    if (license.is_licenses_found) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("LICENSE MOBILE Premium", license.premium)
            .apply()
        val json = JSONObject()
        json.put("Answer", "LICENSE MOBILE Premium")
        // The value goes out as the string "true" or "false", not as a JSON boolean.
        json.put("Value", "${license.premium}")
        val message = json.toString().toByteArray(Charset.forName("UTF-8"))
        // Tasks.await blocks this job's thread until the node list arrives, and Play services
        // throws if it is called on the main thread.
        Tasks.await(Wearable.getNodeClient(context).getConnectedNodes()).forEach { node ->
            Wearable.getMessageClient(context)
                .sendMessage(node.id, "/com.velmetix.watchface.marinecommander/Mobile/Messages", message)
                .addOnFailureListener {
                    // A failed send is only logged: the other watches still get theirs and the
                    // license is still returned.
                    Log.e(TAG, "FAILED SEND TO WEAR $json")
                }
        }
    }
    return license
}
