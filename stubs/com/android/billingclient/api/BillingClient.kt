// Stand-in for Play billing (com.android.billingclient:billing 4 and its Kotlin extensions), with
// only the members that the app calls. The real client talks to the Play Store app's billing
// service, which is not here; PlayStore below keeps that side: the products on sale and the
// purchases owned, both empty until a test (or the start, for the product) sets them, so it
// answers unpaid. A purchase flow never takes payment: it ends with USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** The store's side: what is on sale and what this user owns. */
object PlayStore {
    @JvmField val products: MutableList<SkuDetails> = CopyOnWriteArrayList()
    @JvmField val purchases: MutableList<Purchase> = CopyOnWriteArrayList()

    internal fun products(type: String, skus: List<String>) =
        products.filter { it.type == type && it.sku in skus }

    internal fun owned(type: String, skus: List<String>? = null) = purchases.filter { purchase ->
        purchase.skus.any { sku -> products.any { it.sku == sku && it.type == type } && (skus == null || sku in skus) }
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var connectionState = ConnectionState.DISCONNECTED
        private set

    /** Reports OK on the main thread, as the real client does; only then is it CONNECTED. */
    fun startConnection(stateListener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTING
        // Setup here always succeeds on the next main-looper turn, and
        // onBillingServiceDisconnected is never called. The real client can report errors such as
        // BILLING_UNAVAILABLE, or lose the connection later.
        mainHandler.post {
            connectionState = ConnectionState.CONNECTED
            stateListener.onBillingSetupFinished(ok())
        }
    }

    /**
     * The activity is ignored and no purchase screen is shown, whereas the real client opens the
     * Play purchase dialog over it.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.skuDetails
        return when {
            !isConnected() -> disconnected()
            PlayStore.owned(product.type, listOf(product.sku)).isNotEmpty() ->
                BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
            else -> {
                mainHandler.post {
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow closed unpaid."), null)
                }
                ok()
            }
        }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (isConnected()) Purchase.PurchasesResult(ok(), PlayStore.owned(skuType))
        else Purchase.PurchasesResult(disconnected(), null)

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        val result = when {
            !isConnected() -> disconnected()
            PlayStore.purchases.removeIf { it.purchaseToken == params.purchaseToken } -> ok()
            else -> BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")
        }
        mainHandler.post { consumeListener.onConsumeResponse(result, params.purchaseToken) }
    }

    internal fun isConnected() = connectionState == ConnectionState.CONNECTED

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * This does nothing here. On the real builder it is required, and build throws without it.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(checkNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        /**
         * The context is ignored here.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

internal fun ok() = BillingResult(BillingClient.BillingResponseCode.OK, "")

internal fun disconnected() =
    BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class SkuDetails(val sku: String, val type: String, val price: String)

class Purchase(
    val orderId: String,
    val purchaseToken: String,
    val skus: List<String>,
    val purchaseState: Int,
    isAcknowledged: Boolean = false
) {
    /**
     * Acknowledging changes this same object, so a purchase a test already holds turns
     * acknowledged. A real Purchase keeps the state it was read with.
     */
    @Volatile
    var isAcknowledged = isAcknowledged
        internal set

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode get() = billingResult.responseCode
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skusList = listOf<String>()
        private var skuType = ""

        fun setSkusList(skusList: List<String>) = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String) = apply { skuType = type }

        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(checkNotNull(skuDetails) { "SkuDetails are required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

// The Kotlin extensions (billing-ktx) and their results.

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<Purchase>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    if (isConnected()) SkuDetailsResult(ok(), PlayStore.products(params.skuType, params.skusList))
    else SkuDetailsResult(disconnected(), null)

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult =
    if (isConnected()) PurchasesResult(ok(), PlayStore.owned(skuType)) else PurchasesResult(disconnected(), emptyList())

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult =
    if (isConnected()) PurchaseHistoryResult(ok(), PlayStore.owned(skuType)) else PurchaseHistoryResult(disconnected(), null)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    if (!isConnected()) return disconnected()
    val purchase = PlayStore.purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")
    purchase.isAcknowledged = true
    return ok()
}
