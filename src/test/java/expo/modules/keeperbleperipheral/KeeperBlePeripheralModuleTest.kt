/*
 * Pins the module's peripheral behaviour by playing scripts through a fresh Host per test and
 * comparing Recorder lines picked by prefix, in order. Both recording shadows must be registered,
 * or RecordingGattServer.current and the advertising lines never appear. The tests cover
 * advertising, one notification in flight with a 400 ms watchdog, refused notifies, disconnect,
 * unsubscribe, RX writes, MTU, stop and errors.
 */
package expo.modules.keeperbleperipheral

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.le.AdvertiseCallback
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val SVC = "0000feed-0000-1000-8000-00805f9b34fb"
private const val TX = "0000feed-0001-1000-8000-00805f9b34fb"
private const val RX = "0000feed-0002-1000-8000-00805f9b34fb"
/**
 * startAdvertising takes the service UUID, the room, the TX UUID and the RX UUID, all as script
 * words.
 */
private const val START = "startAdvertising $SVC SALA42 $TX $RX"
private const val A = "11:22:33:44:55:01"
private const val B = "11:22:33:44:55:02"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class, RecordingAdvertiser::class])
class KeeperBlePeripheralModuleTest {
  private lateinit var host: Host

  @Before
  fun setUp() {
    host = Host()
  }

  private fun run(vararg steps: String) = steps.forEach(host::step)

  private fun said(vararg prefixes: String) = Recorder.lines.filter { line -> prefixes.any { line.startsWith(it) } }

  private fun notifications() = said("notified", "refused")

  /**
   * A connects and subscribes before B, so A always gets each frame first.
   */
  private val twoSubscribers = arrayOf(START, "connect $A", "subscribe $A", "connect $B", "subscribe $B")

  @Test
  fun advertisesTheRoomWithTxAndRx() {
    run(START)
    assertEquals(listOf("advertising [$SVC] connectable=true room=SALA42"), said("advertising"))
    val server = RecordingGattServer.current!!
    val tx = server.characteristic(PROPERTY_NOTIFY)
    assertEquals(UUID.fromString(TX), tx.uuid)
    assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), tx.descriptors.single().uuid)
    val rx = server.characteristic(PROPERTY_WRITE)
    assertEquals(UUID.fromString(RX), rx.uuid)
    assertEquals(PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, rx.properties)
    // Starting again closes the first server and stops its advertising.
    run(START)
    assertTrue(server.isClosed)
    assertEquals(listOf("advertising stopped", "advertising [$SVC] connectable=true room=SALA42"), said("advertising").drop(1))
  }

  @Test
  fun sendsEachFrameToEverySubscriberAfterTheAck() {
    run(*twoSubscribers, "notifyTx AQID")
    assertEquals(listOf("notified $A AQID"), notifications())
    run("ack $A")
    assertEquals(listOf("notified $A AQID", "notified $B AQID"), notifications())
  }

  @Test
  fun watchdogSendsTheNextFrameAfter400msAndDoesNotResend() {
    run(*twoSubscribers, "notifyTx AQID", "wait 399")
    assertEquals(listOf("notified $A AQID"), notifications())
    // At 399 + 1 = 400 ms the frame goes to B without any ack, and A never gets AQID twice.
    run("wait 1")
    assertEquals(listOf("notified $A AQID", "notified $B AQID"), notifications())
  }

  @Test
  fun refusedNotifyIsTriedThreeTimesInOrderThenDropped() {
    run(*twoSubscribers, "refuse 3", "notifyTx AQID", "wait 19")
    assertEquals(listOf("refused $A AQID"), notifications())
    run("wait 100", "ack $B", "ack $A")
    // A gets three tries and no fourth, and the frame still reaches B.
    assertEquals(List(3) { "refused $A AQID" } + "notified $B AQID", notifications())
  }

  @Test
  fun disconnectDropsTheCentralsFramesSlotAndMtu() {
    run(*twoSubscribers, "mtu $A 64", "mtu $B 185", "notifyTx AQID", "notifyTx BAUG", "disconnect $A")
    assertEquals(listOf("notified $A AQID", "notified $B AQID"), notifications())
    // Disconnecting A passed AQID on to B, and BAUG goes only to B. The MTU is 185 because A's 64
    // left with A.
    run("ack $B", "ack $B", "wait 1000", "negotiatedMtu")
    assertEquals(listOf("notified $A AQID", "notified $B AQID", "notified $B BAUG"), notifications())
    assertEquals("= 185", Recorder.lines.last())
  }

  @Test
  fun zeroCccdWriteUnsubscribes() {
    run(START, "connect $A", "subscribe $A", "unsubscribe $A", "notifyTx AQID")
    assertEquals(listOf<String>(), notifications())
  }

  @Test
  fun rxWriteReachesJavaScriptAndGetsItsResponse() {
    run(START, "connect $A", "write $A bW92ZQ==")
    // The event reaches JavaScript before the write's response, which echoes the written bytes.
    assertEquals(listOf("event onRxWrite {base64=bW92ZQ==}", "response $A bW92ZQ=="), said("event", "response"))
  }

  @Test
  fun otherWritesGetOnlyTheEchoAndResponsesOnlyWhenAsked() {
    run(START)
    val server = RecordingGattServer.current!!
    val device = host.adapter.getRemoteDevice(A)
    val other = BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    server.gattServerCallback.onCharacteristicWriteRequest(device, 1, other, false, true, 0, byteArrayOf(7))
    server.gattServerCallback.onCharacteristicWriteRequest(device, 2, server.characteristic(PROPERTY_WRITE), false, false, 0, byteArrayOf(8))
    // Byte 7 written to the unknown characteristic comes back only as response "Bw==". The RX
    // write with responseNeeded false raises the event for 8 and sends no response.
    assertEquals(listOf("response $A Bw==", "event onRxWrite {base64=CA==}"), said("event", "response"))
  }

  @Test
  fun negotiatedMtuIsTheSmallestOr23() {
    run(START, "connect $A", "connect $B", "negotiatedMtu", "mtu $A 185", "mtu $B 64", "negotiatedMtu")
    // With no MTU reported the answer is 23; once A says 185 and B says 64, the smaller, 64, wins.
    // These prefixes skip "= ok".
    assertEquals(listOf("= 23", "= 64"), said("= 2", "= 6"))
  }

  @Test
  fun stopForgetsEverythingAndCancelsTheWatchdog() {
    run(*twoSubscribers, "mtu $A 100", "notifyTx AQID", "wait 200", "stop", "negotiatedMtu", "notifyTx AQID")
    // After stop the MTU is 23 again, although A had reported 100, and notifyTx is rejected until
    // a new start.
    assertEquals(listOf("advertising stopped", "= 23", "! GATT server não iniciado"), said("advertising stopped", "= 2", "!"))
    run(START, "connect $B", "subscribe $B", "notifyTx BAUG", "notifyTx BwgJ", "wait 300")
    // The old watchdog was due at 400 ms and 200 + 300 = 500 ms passed, yet B gets no AQID. BwgJ
    // also waits, since 300 ms is under 400.
    assertEquals(listOf("notified $A AQID", "notified $B BAUG"), notifications())
  }

  @Test
  fun reportsItsErrors() {
    run("notifyTx AQID", "bluetooth off", START, "bluetooth on")
    Recorder.advertiseFailure = AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE
    run(START)
    // The failed start logs no "= ok", because failure code 1 rejects the promise.
    assertEquals(listOf("! GATT server não iniciado", "! Bluetooth desligado", "! Falha ao iniciar o advertise: 1"), said("!", "= ok"))
    // A second Host clears Recorder, so only its own error is left.
    Host(reactContext = null).step(START)
    assertEquals(listOf("! React context indisponível"), said("!"))
  }
}
