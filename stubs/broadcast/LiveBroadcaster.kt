// Stand-in for the device's camera and the live broadcast libraries (the IVS broadcast SDK for IVS rooms, an RTMP
// publisher for RTMP rooms), none of which runs here: there is no camera, no video and no stream. The preview is a
// plain view; "streaming" records where the stream would go. The network it measures is a setting that tests and
// the launcher change.
package broadcast

import android.content.Context
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

class LiveBroadcaster(context: Context, val platform: String) {

    /** The network as a broadcast measures it. */
    enum class Network { GOOD, POOR, LOST }

    /** The camera's preview. */
    val previewView: View = View(context)

    /** Where it streams ("endpoint/key"), null while it does not. */
    @Volatile
    var target: String? = null
        private set

    val network: Network
        get() = Companion.network

    init {
        open.add(this)
    }

    /** Streams the camera to [endpoint] with the stream [key]. */
    fun start(endpoint: String, key: String) {
        target = "$endpoint/$key"
        streams.add("$platform $endpoint/$key")
    }

    fun stop() {
        target = null
    }

    /** Stops and gives the camera back. */
    fun release() {
        stop()
        open.remove(this)
    }

    companion object {
        @Volatile
        var network = Network.GOOD

        /** Every stream started: "PLATFORM endpoint/key". */
        val streams = CopyOnWriteArrayList<String>()

        /** The broadcasters holding the camera (not released). */
        val open = CopyOnWriteArrayList<LiveBroadcaster>()

        fun reset() {
            network = Network.GOOD
            streams.clear()
            open.clear()
        }
    }
}
