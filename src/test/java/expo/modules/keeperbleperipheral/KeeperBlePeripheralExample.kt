/*
 * Replays a text script against the module under Robolectric and logs every outcome through
 * Recorder. Host builds the module, resets Recorder's global state and routes the module's events
 * into it, so only one Host should be live at a time. step passes a line whose first word names a
 * definition function to that function, with the other words as string arguments. Any other line
 * goes to playOutside, which plays a central through the shadow GATT server's callback. Each line
 * ends by idling the main looper, so posted work runs before the next line.
 */
package expo.modules.keeperbleperipheral

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Plays what runs around the module in the app: the Expo host, which creates it, attaches its app
 * context, calls its functions by name and hears its events; the phone's Bluetooth; and the
 * centrals. [step] takes one line of a script; everything that happens is recorded by [Recorder].
 */
class Host(reactContext: Context? = RuntimeEnvironment.getApplication()) {
  /**
   * Taken from the application, not from reactContext, so Bluetooth still works when a test passes
   * a null context.
   */
  val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
  private val module = KeeperBlePeripheralModule()
  val definition = module.definition()
  private var requestId = 0

  init {
    Recorder.lines.clear()
    Recorder.refuse = 0
    Recorder.advertiseFailure = 0
    module.appContext = AppContext(reactContext) { name, body -> Recorder.record("event $name $body") }
    shadowOf(adapter).setEnabled(true)
  }

  // What JavaScript hears of a call: its result or the error it was rejected with.
  private val javaScript = object : Promise {
    // Unit and null both read as "ok"; any other value is recorded by its toString, for example "=
    // 185" for an MTU.
    override fun resolve(value: Any?) = Recorder.record("= ${if (value == Unit || value == null) "ok" else value}")

    override fun reject(code: String, message: String?, cause: Throwable?) = Recorder.record("! $message")
  }

  fun step(line: String) {
    if (line.isBlank() || line.startsWith("#")) return
    Recorder.record("> $line")
    val words = line.trim().split(Regex("\\s+"))
    try {
      val function = definition.functions[words[0]]
      if (function != null) {
        function(words.drop(1), javaScript)
      } else {
        playOutside(words)
      }
    } catch (e: Exception) {
      // An error from a function or from playOutside is logged like a rejection, and the script
      // goes on; that includes an unknown step and a GATT step before any server exists.
      Recorder.record("! ${e.message}")
    }
    // idle runs only the tasks that are already due; delayed ones such as timers need a "wait"
    // step.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun playOutside(words: List<String>) {
    val server = RecordingGattServer.current
    // Lazy, so steps like "bluetooth on" never parse their second word as an address.
    val device by lazy { adapter.getRemoteDevice(words[1]) }
    when (words[0]) {
      "bluetooth" -> shadowOf(adapter).setEnabled(words[1] == "on")
      "connect" -> server!!.notifyConnection(device)
      "disconnect" -> server!!.notifyDisconnection(device)
      "subscribe", "unsubscribe" -> {
        val cccd = server!!.characteristic(BluetoothGattCharacteristic.PROPERTY_NOTIFY).descriptors[0]
        // The notification-enable value {1, 0} for subscribe, or {0, 0} for unsubscribe, written
        // to the TX characteristic's only descriptor, the CCCD.
        val value = byteArrayOf(if (words[0] == "subscribe") 1 else 0, 0)
        server.gattServerCallback.onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0, value)
      }
      "mtu" -> server!!.gattServerCallback.onMtuChanged(device, words[2].toInt())
      "write" -> server!!.gattServerCallback.onCharacteristicWriteRequest(device, ++requestId,
        server.characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE), false, true, 0,
        Base64.decode(words[2], Base64.NO_WRAP))
      "ack" -> server!!.gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
      "refuse" -> Recorder.refuse = words[1].toInt()
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
      else -> throw IllegalArgumentException("unknown step")
    }
  }
}

/** Runs the script that -Dscript names: mvn -q test -Dtest=KeeperBlePeripheralExample -Dscript=FILE */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class, RecordingAdvertiser::class])
class KeeperBlePeripheralExample {
  @Test
  fun run() {
    Recorder.echo = true
    val host = Host()
    println("module ${host.definition.name}, events ${host.definition.events}")
    // System.getProperty returns null when -Dscript is missing, and File then throws.
    File(System.getProperty("script")).forEachLine { host.step(it) }
  }
}
