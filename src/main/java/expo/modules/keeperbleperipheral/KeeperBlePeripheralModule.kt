/*
 * Turns the Android device into a BLE GATT peripheral for an Expo app. startAdvertising builds a
 * primary service with a notify-only TX characteristic (plus CCCD) and a writable RX
 * characteristic, opens the GATT server and advertises, with the room code in the scan response.
 * Writes to RX reach JavaScript as Base64 onRxWrite events, while notifyTx queues one copy of a
 * Base64 payload per subscribed central. bombear sends these one at a time, released by
 * onNotificationSent or a 400 ms watchdog. Callbacks and stopAll share the subscriber set, MTU map
 * and queue state.
 */
package expo.modules.keeperbleperipheral

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Collections
import java.util.UUID

class KeeperBlePeripheralModule : Module() {

  /**
   * Resolved on every access; requireNotNull throws IllegalArgumentException with this message
   * once the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context indisponível" }

  private val bluetoothManager: BluetoothManager
    get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

  /**
   * Null until startAdvertising opens it and again after stopAll; notifyTx and bombear check it
   * before sending.
   */
  private var gattServer: BluetoothGattServer? = null
  private var txChar: BluetoothGattCharacteristic? = null
  private var rxChar: BluetoothGattCharacteristic? = null
  private var advertiser: BluetoothLeAdvertiser? = null
  private var advertiseCallback: AdvertiseCallback? = null

  // Dispositivos que ativaram notificações no CCCD da característica TX. Mudam na thread do binder
  // enquanto notifyTx os copia em outra, por isso o conjunto é sincronizado.
  private val subscribers = Collections.synchronizedSet(mutableSetOf<BluetoothDevice>())
  // MTU negociado por endereço do dispositivo.
  private val mtus = mutableMapOf<String, Int>()

  /**
   * The queue of pending notifications, guarded by locking on fila itself. aEnviar marks one
   * notification awaiting its completion, and emTransito holds that notification.
   */
  private val fila = ArrayDeque<Envio>()
  private var aEnviar = false
  private var emTransito: Envio? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A notify sent at t=0 with no onNotificationSent frees the queue at t=400 ms; that frame is not
   * resent.
   */
  private val ACK_TIMEOUT_MS = 400L
  /**
   * Counts only immediate false returns from notifyCharacteristicChanged: failures one and two
   * requeue the frame, and the third drops it.
   */
  private val MAX_TENTATIVAS_FRAME = 3
  // Client Characteristic Configuration: onde o central liga e desliga as notificações do TX.
  private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  /**
   * Runs when no completion arrived in time: it clears the in-flight state without requeueing, so
   * the next frame goes out.
   */
  private val watchdog = Runnable {
    synchronized(fila) {
      aEnviar = false
      emTransito = null
    }
    bombear()
  }

  /**
   * tentativas is mutable so the same instance can go back into the queue carrying its failure
   * count.
   */
  private data class Envio(val device: BluetoothDevice, val bytes: ByteArray, var tentativas: Int = 0)

  override fun definition() = ModuleDefinition {
    Name("KeeperBlePeripheral")
    Events("onRxWrite")

    AsyncFunction("startAdvertising") { serviceUuid: String, roomCode: String, txUuid: String, rxUuid: String, promise: Promise ->
      val adapter = bluetoothManager.adapter
        ?: throw IllegalStateException("Bluetooth indisponível")
      // These checks and the UUID parsing below throw before stopAll, so a failed call leaves any
      // previous session running.
      if (!adapter.isEnabled) throw IllegalStateException("Bluetooth desligado")

      val serviceUuidObj = UUID.fromString(serviceUuid)
      val txUuidObj = UUID.fromString(txUuid)
      val rxUuidObj = UUID.fromString(rxUuid)

      // Um novo start substitui o anterior: para o advertise e fecha o servidor que ficaram abertos.
      stopAll()
      // gattCallback receives every server event handled below.
      gattServer = bluetoothManager.openGattServer(context, gattCallback)

      // TX has no read property, so centrals get its data only by subscribing through the CCCD.
      val txProperties = BluetoothGattCharacteristic.PROPERTY_NOTIFY
      val txPermissions = BluetoothGattCharacteristic.PERMISSION_READ
      val tx = BluetoothGattCharacteristic(txUuidObj, txProperties, txPermissions)
      val cccd = BluetoothGattDescriptor(
        CCCD_UUID,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
      )
      tx.addDescriptor(cccd)

      // Both write types are accepted; onCharacteristicWriteRequest replies only when the central
      // asked for a response.
      val rxProperties = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
      val rxPermissions = BluetoothGattCharacteristic.PERMISSION_WRITE
      val rx = BluetoothGattCharacteristic(rxUuidObj, rxProperties, rxPermissions)

      val service = BluetoothGattService(serviceUuidObj, BluetoothGattService.SERVICE_TYPE_PRIMARY)
      service.addCharacteristic(tx)
      service.addCharacteristic(rx)
      // The characteristics are stored after being added so bombear can set the TX value and
      // callbacks can match RX by UUID.
      gattServer!!.addService(service)
      txChar = tx
      rxChar = rx

      advertiser = adapter.bluetoothLeAdvertiser
        ?: throw IllegalStateException("Advertiser BLE indisponível")

      val settings = AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .setConnectable(true)
        .build()

      // Only the service UUID goes in the main packet; the room code follows in the scan response
      // as UTF-8 bytes from toByteArray.
      val data = AdvertiseData.Builder()
        .addServiceUuid(ParcelUuid(serviceUuidObj))
        .build()

      // O roomCode vai como service data na resposta de scan
      val responseData = AdvertiseData.Builder()
        .addServiceData(ParcelUuid(serviceUuidObj), roomCode.toByteArray())
        .build()

      // A promise só se resolve quando o advertise de fato começa.
      val callback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
          promise.resolve(null)
        }

        override fun onStartFailure(errorCode: Int) {
          promise.reject("ERR_ADVERTISE", "Falha ao iniciar o advertise: $errorCode", null)
        }
      }
      // Stored so stopAll can pass the same callback instance to stopAdvertising.
      advertiseCallback = callback
      advertiser!!.startAdvertising(settings, data, responseData, callback)
    }

    // Enfileira os bytes para cada inscrito e bombeia a fila.
    AsyncFunction("notifyTx") { base64: String ->
      gattServer ?: throw IllegalStateException("GATT server não iniciado")
      txChar ?: throw IllegalStateException("Característica TX não pronta")
      // Android's Base64.decode throws IllegalArgumentException on malformed input before anything
      // is queued.
      val bytes = Base64.decode(base64, Base64.NO_WRAP)
      synchronized(fila) {
        // The subscribers are snapshotted under their own lock. Two subscribers and one call give
        // two Envio sharing one byte array, sent back to back. Centrals that subscribe later do
        // not get this frame.
        for (device in synchronized(subscribers) { subscribers.toList() }) {
          fila.addLast(Envio(device, bytes, 0))
        }
      }
      bombear()
    }

    // MTU mínimo entre os centrais conectados; sem nenhum, o ATT_MTU padrão (23).
    Function("negotiatedMtu") {
      // Only centrals that reported onMtuChanged are counted. With 185 and 247 recorded, the
      // result is 185.
      synchronized(mtus) { mtus.values.minOrNull() } ?: 23
    }

    AsyncFunction("stop") {
      stopAll()
    }
  }

  // Um notify por vez: o próximo sai após onNotificationSent ou após o timeout do watchdog.
  private fun bombear() {
    synchronized(fila) {
      // While a notification awaits completion, this returns; onNotificationSent, the watchdog and
      // the disconnect path call bombear again.
      if (aEnviar) return
      val envio = fila.removeFirstOrNull() ?: return
      val server = gattServer ?: return
      val char = txChar ?: return
      aEnviar = true
      emTransito = envio
      // The payload rides on the shared characteristic value, so one frame at a time keeps frames
      // from overwriting each other.
      char.value = envio.bytes
      // The false argument sends a notification rather than an indication.
      if (!server.notifyCharacteristicChanged(envio.device, char, false)) {
        aEnviar = false
        emTransito = null
        envio.tentativas += 1
        if (envio.tentativas < MAX_TENTATIVAS_FRAME) {
          // Volta pra frente da fila para manter a ordem dos frames
          fila.addFirst(envio)
          // The retry waits 20 ms and then goes through the same single-send check.
          handler.postDelayed({ bombear() }, 20)
        } else {
          // Tentativas esgotadas: descarta o envio e segue com a fila
          handler.post { bombear() }
        }
        return
      }
      // This arms the timeout only after a successful hand-off; onNotificationSent cancels it.
      handler.postDelayed(watchdog, ACK_TIMEOUT_MS)
    }
  }

  private val gattCallback = object : BluetoothGattServerCallback() {
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        subscribers.remove(device)
        synchronized(mtus) { mtus.remove(device.address) }
        // Desconectou, ninguém espera mais ACK dele
        synchronized(fila) {
          // Queued frames for the device are matched by address, so every pending copy for that
          // central is dropped.
          fila.removeAll { it.device.address == device.address }
          if (emTransito?.device?.address == device.address) {
            handler.removeCallbacks(watchdog)
            aEnviar = false
            emTransito = null
          }
        }
        // This restarts the queue, because the in-flight slot may just have been freed.
        bombear()
      }
    }

    override fun onCharacteristicWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      characteristic: BluetoothGattCharacteristic,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray
    ) {
      // Writes to any other characteristic are acknowledged but not forwarded. The value is
      // forwarded as received, without regard to offset or preparedWrite.
      if (characteristic.uuid == rxChar?.uuid) {
        sendEvent("onRxWrite", mapOf("base64" to Base64.encodeToString(value, Base64.NO_WRAP)))
      }
      if (responseNeeded) {
        // The reply echoes the received offset and value with success.
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
      }
    }

    override fun onDescriptorWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      descriptor: BluetoothGattDescriptor,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray
    ) {
      if (descriptor.uuid == CCCD_UUID) {
        // Only the first byte is checked: [0x01,0x00] (notify) or [0x02,0x00] (indicate)
        // subscribes, while [0x00,0x00] or an empty value unsubscribes.
        if (value.isNotEmpty() && value[0] != 0.toByte()) {
          subscribers.add(device)
        } else {
          subscribers.remove(device)
        }
      }
      if (responseNeeded) {
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
      }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
      // Each change overwrites the device's entry; disconnect removes it.
      synchronized(mtus) { mtus[device.address] = mtu }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
      // The status is not checked, so a failed send also releases the queue and moves on.
      handler.removeCallbacks(watchdog)
      synchronized(fila) {
        aEnviar = false
        emTransito = null
      }
      bombear()
    }
  }

  /**
   * This can run with nothing started, and startAdvertising calls it before each new session.
   */
  private fun stopAll() {
    try {
      val cb = advertiseCallback
      val adv = advertiser
      if (cb != null && adv != null) adv.stopAdvertising(cb)
    } catch (_: Exception) {
      // Falhas ao parar são ignoradas; as referências são limpas de qualquer jeito.
    }
    advertiseCallback = null
    advertiser = null
    // This cancels the watchdog and any pending retry or bombear posts on the main-thread handler.
    handler.removeCallbacksAndMessages(null)
    try {
      gattServer?.close()
    } catch (_: Exception) {}
    gattServer = null
    txChar = null
    rxChar = null
    // Clearing this and the queue below means a later notifyTx sends nothing until centrals
    // subscribe again.
    subscribers.clear()
    synchronized(mtus) { mtus.clear() }
    synchronized(fila) {
      fila.clear()
      aEnviar = false
      emTransito = null
    }
  }
}
