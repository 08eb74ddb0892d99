// Stand-in for the Wearable data layer (com.google.android.gms:play-services-wearable), with only
// the members that the app and RemoteActivityHelper call. The real one works through the Google
// Play services app and a paired watch, neither of which is here: the connected watches are the
// node ids a test sets (none by default), and what is sent to them is kept for a test to read.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object Wearable {
    /** Ids of the watches connected now. */
    @JvmField val connectedNodeIds: MutableList<String> = CopyOnWriteArrayList()

    /** Every message that reached a connected watch. */
    @JvmField val sentMessages: MutableList<SentMessage> = CopyOnWriteArrayList()

    /**
     * The context is ignored here.
     */
    @JvmStatic
    fun getNodeClient(context: Context) = NodeClient()

    @JvmStatic
    fun getMessageClient(context: Context) = MessageClient()
}

class SentMessage(val nodeId: String, val path: String, val data: ByteArray)

interface Node {
    val id: String
}

class MessageClient internal constructor() {
    /** Answers the request id, or fails for a node that is not connected. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        if (nodeId !in Wearable.connectedNodeIds) {
            // This fails at once with IllegalStateException, where the real client's Task fails
            // with an ApiException.
            return Tasks.forException(IllegalStateException("Node $nodeId is not connected"))
        }
        Wearable.sentMessages += SentMessage(nodeId, path, data)
        return Tasks.forResult(requestIds.incrementAndGet())
    }

    private companion object {
        val requestIds = AtomicInteger()
    }
}

/** Play services binds to it and hands it what the watch sends; here a test does. */
abstract class WearableListenerService : Service() {
    /**
     * Returns no binder here, so nothing can bind to the service; the real service hands Play
     * services a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onDataChanged(dataEvents: DataEventBuffer) {}

    open fun onMessageReceived(messageEvent: MessageEvent) {}
}

class MessageEvent(val path: String, val data: ByteArray)

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> {
    private val events = events.toMutableList()

    override fun iterator() = events.iterator()

    /** Frees the events, as the real buffer frees its shared memory: reading on fails. */
    fun release() = events.clear()
}

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataItem(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.dataMap)
    }
}

class DataMap {
    private val values = HashMap<String, Any>()

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun containsKey(key: String) = key in values

    fun getBoolean(key: String) = values[key] as? Boolean ?: false
}
