/*
 * Robolectric shadows that log what the module asks of the Bluetooth stack into Recorder, a
 * process-wide object that Host resets on creation. RecordingGattServer sets itself as current
 * when created. It logs each notify and response with its value in base64, and it refuses notifies
 * while Recorder.refuse is above zero. RecordingAdvertiser logs each start and stop, and it ends a
 * start through its callback according to advertiseFailure.
 */
package expo.modules.keeperbleperipheral

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

/** What the shadows below saw the module do, a line each, in order. */
object Recorder {
  val lines = mutableListOf<String>()
  /**
   * When true, every recorded line is also printed, indented.
   */
  var echo = false
  // How many of the next notifications the stack refuses.
  var refuse = 0
  // The error code with which advertising fails to start; 0 lets it start.
  var advertiseFailure = 0

  fun record(line: String) {
    lines += line
    if (echo) println("  $line")
  }

  /**
   * Null bytes are logged as an empty string.
   */
  fun base64(bytes: ByteArray?): String = Base64.encodeToString(bytes ?: ByteArray(0), Base64.NO_WRAP)
}

/** Robolectric's GATT server, which also records notifications and responses, and may refuse a notify. */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
  init {
    // A restart opens a new server, which replaces this reference; an earlier server stays
    // reachable only if a test kept it.
    current = this
  }

  @Implementation
  protected fun notifyCharacteristicChanged(
    device: BluetoothDevice,
    characteristic: BluetoothGattCharacteristic,
    confirm: Boolean
  ): Boolean {
    val accepted = Recorder.refuse == 0
    // Counts down: refuse 3 refuses the next three notifies, and later ones are accepted again.
    if (!accepted) Recorder.refuse--
    Recorder.record("${if (accepted) "notified" else "refused"} ${device.address} ${Recorder.base64(characteristic.value)}")
    // False tells the module that the stack did not take the notification.
    return accepted
  }

  @Implementation
  override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
    Recorder.record("response ${device.address} ${Recorder.base64(value)}")
    // Logged first, then handled by Robolectric's own server.
    return super.sendResponse(device, requestId, status, offset, value)
  }

  /** The served characteristic that has [property]: TX has notify, RX has write. */
  fun characteristic(property: Int): BluetoothGattCharacteristic =
    services.flatMap { it.characteristics }.first { it.properties and property != 0 }

  companion object {
    // The GATT server that the module opened last.
    var current: RecordingGattServer? = null
  }
}

/** Robolectric's LE advertiser, which also records what the four-argument startAdvertising advertises. */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {
  @Implementation
  protected fun startAdvertising(
    settings: AdvertiseSettings,
    advertiseData: AdvertiseData,
    scanResponse: AdvertiseData,
    callback: AdvertiseCallback
  ) {
    // The room is each service-data value of the scan response read as a string, with several
    // joined by ", ".
    val room = scanResponse.serviceData.values.joinToString { String(it) }
    Recorder.record("advertising ${advertiseData.serviceUuids} connectable=${settings.isConnectable} room=$room")
    // The callback runs before startAdvertising returns.
    if (Recorder.advertiseFailure != 0) callback.onStartFailure(Recorder.advertiseFailure) else callback.onStartSuccess(settings)
  }

  @Implementation
  protected fun stopAdvertising(callback: AdvertiseCallback) = Recorder.record("advertising stopped")
}
