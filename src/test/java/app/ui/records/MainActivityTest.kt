/*
 * Drives the whole app under Robolectric. Each test clicks through real screens, finds nodes by
 * text or content description, and checks what is shown, the files written or the bytes sent.
 * Camera frames are injected through the CapturingCamera shadow. A real PushService on a loopback
 * port plays the monitor that receivers connect to, kept fed by feedMonitorUntil. The monitor test
 * goes the other way: it decodes the QR code from a screenshot and reads a JPEG from the app's own
 * PushService over a socket.
 */
package app.ui.records

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.Camera
import android.net.wifi.WifiManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Keeps the camera whose preview callback was set last, so a test can feed it frames. */
@Implements(Camera::class)
class CapturingCamera : ShadowCamera() {
    /**
     * This also runs for the null set made when a preview is disposed, so latest is the camera
     * whose callback was set most recently.
     */
    @Implementation
    public override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        super.setPreviewCallback(callback)
        latest = this
    }

    companion object {
        @Volatile var latest: CapturingCamera? = null
    }
}

/** What the activity's window shows, drawn as under GraphicsMode NATIVE. */
fun screenshot(activity: Activity): Bitmap {
    // The decor view must already be laid out; a zero width or height would make createBitmap
    // throw.
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CapturingCamera::class])
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit creates a new instance for each test, so each test gets its own PushService on a fresh
     * port, closed in stopMonitor.
     */
    private val monitor = PushService()
    /**
     * This is the loopback form that streamAddress would produce for this service, so a receiver
     * can connect to it directly.
     */
    private val address = "http://127.0.0.1:${monitor.port}/"

    @After
    fun stopMonitor() = monitor.close()

    /** A grey 640x480 NV21 frame, with a QR code of qrText in its luminance. */
    private fun frame(qrText: String? = null) = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }.also { frame ->
        val matrix = qrText?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 480, 480) } ?: return@also
        // The frame has 640*480*3/2 bytes: 307200 Y bytes, then 153600 chroma bytes, all 128,
        // which nv21ToJpeg turns into flat grey. The code is drawn into the top-left 480x480 of
        // the Y plane, 0 for a dark module and -1 (0xFF) for a light one, stepping each row by
        // 640.
        for (y in 0 until 480) for (x in 0 until 480) frame[y * 640 + x] = if (matrix[x, y]) 0 else -1
    }

    /**
     * Calls the installed preview callback with the frame; it fails while no preview is composed,
     * because latest is still null.
     */
    private fun feedCamera(frame: ByteArray) = rule.runOnUiThread { CapturingCamera.latest!!.invokePreviewCallback(frame) }

    /**
     * A frame is sent on every poll, because send drops frames while no receiver is connected or
     * one is still being sent. The wait gives up after ten seconds.
     */
    private fun feedMonitorUntil(done: () -> Boolean) = rule.waitUntil(10_000) {
        monitor.send(frame(), 640, 480)
        done()
    }

    /**
     * Matches either a content description or part of a text, so images and buttons are found the
     * same way.
     */
    private fun shows(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() ||
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    private fun deleteFirst(button: String) {
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.onNodeWithText("删除回放").assertExists()
        click(button)
    }

    /**
     * The messages logged under the RouteTracker tag, in order.
     */
    private fun reported() = ShadowLog.getLogsForTag("RouteTracker").map { it.msg }

    @Test
    fun tabsAndPagesReportTheTabLeft() {
        var switches = 0
        // The content is replaced so that the tab-switch callback can be counted.
        rule.runOnUiThread { rule.activity.setContent { MainNavigation { switches++ } } }
        assertTrue(shows("监控端设备") && shows("接收查看端"))
        click("回放")
        assertTrue(shows("回放列表"))
        click("教程")
        assertTrue(shows("手机 A：作为【监控推送端】") && !shows("返回"))
        click("设置")
        // So far there are three switches, each reporting the tab being left: home, files, then
        // loading.
        assertEquals(listOf("home", "files", "loading") to 3, reported() to switches)

        click("原理教程")
        assertTrue(shows("手机 A：作为【监控推送端】"))
        back()
        click("关于")
        assertTrue(shows("出错了"))
        back()
        assertTrue(shows("我的"))
        // Opening a page from settings and going back reports settings each time, but neither
        // counts as a tab switch.
        assertEquals(listOf("home", "files", "loading", "settings", "settings") to 3, reported() to switches)
    }

    @Test
    fun filesListsPlaysAndDeletesRecordings() {
        // Each file holds two tiny JPEGs. old gets the earlier modification time, 1,000,000 ms
        // against 2,000,000 ms, so new must be listed first.
        val (old, new) = listOf("old", "new").mapIndexed { i, name ->
            File(recordsDir(rule.activity), "$name.mjpeg").apply {
                outputStream().use { out ->
                    repeat(2) { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out) }
                }
                setLastModified(1_000_000L * (i + 1))
            }
        }
        click("回放")
        val rows = rule.onAllNodesWithText(".mjpeg", substring = true).fetchSemanticsNodes()
        assertEquals(listOf("new.mjpeg", "old.mjpeg"), rows.map { it.config[SemanticsProperties.Text][0].text })
        click("new.mjpeg")
        rule.waitUntil(5_000) { shows("回放画面") }
        back()

        // Cancel keeps the file. Each confirmed delete then removes the first row, first new and
        // then old, until only the empty placeholder is left.
        deleteFirst("取消")
        assertTrue(new.exists())
        deleteFirst("删除")
        assertFalse(new.exists() || shows("new.mjpeg"))
        deleteFirst("删除")
        assertFalse(old.exists())
        assertTrue(shows("暂无录制视频"))
    }

    @Test
    fun playerSaysWhenThereIsNothingToPlay() {
        // Covers both failure paths: an empty uri never opens a file, and a missing path throws.
        for (uri in listOf("", "/no/such/recording.mjpeg")) {
            // key(uri) gives each case a fresh composition, so state remembered by the previous
            // case is dropped.
            rule.runOnUiThread { rule.activity.setContent { key(uri) { VideoPlayerScreen(uri) {} } } }
            rule.waitUntil(5_000) { shows("无法播放该录像") }
        }
    }

    @Test
    fun monitorPushesCameraFramesToTheAddressInItsQrCode() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(rule.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        click("监控端设备")
        click("启动监控")
        click("获取二维码")
        rule.waitForIdle()
        val shot = screenshot(rule.activity)
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // The code is read back from the drawn screen, so the check covers the rendered QR bitmap
        // and not only the address string.
        val qrText = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))).text
        val pushed = URI(qrText)
        assertEquals("127.0.0.1", pushed.host)

        Socket(pushed.host, pushed.port).use { client ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray?> { readJpegFrame(client.getInputStream().buffered()) }
            // Frames keep being fed because send drops them until this socket has been accepted
            // and added; there are up to 100 tries, 50 ms apart.
            for (attempt in 1..100) {
                if (received.isDone) break
                feedCamera(frame())
                Thread.sleep(50)
            }
            val jpeg = received.get(1, TimeUnit.SECONDS)!!
            val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            // The JPEG takes its size from the preview size that CameraPreview read, so this ties
            // that size to the 640x480 frames fed in.
            assertEquals(640 to 480, decoded.width to decoded.height)
        }
    }

    @Test
    fun receiverScansConnectsAndRecordsWhatFilesPlays() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("接收查看端")
        click("扫码连接")
        rule.waitForIdle()
        // One frame carrying the service's address as a QR code connects the receiver to the
        // test's PushService.
        feedCamera(frame(address))
        feedMonitorUntil { shows("实时画面") }
        click("录制")
        val records = recordsDir(rule.activity)
        // Waits until the recording file has bytes, which means at least one frame arrived after
        // recording began.
        feedMonitorUntil { records.listFiles()!!.any { it.length() > 0 } }
        click("停止录制")
        // single() also checks that one toggle made exactly one file.
        val record = records.listFiles()!!.single()

        back()
        click("回放")
        click(record.name)
        rule.waitUntil(5_000) { shows("回放画面") }
    }

    @Test
    fun receiverWithAUrlConnectsAtOnce() {
        // Binding and then closing gives a port with nothing listening, so the connection fails
        // and the receiver reports the failure.
        val closedPort = ServerSocket(0).use { it.localPort }
        for ((url, shown) in listOf(address to "实时画面", "http://127.0.0.1:$closedPort/" to "连接失败")) {
            rule.runOnUiThread { rule.activity.setContent { key(url) { DetailScreen(url, "客厅") {} } } }
            assertTrue(shows("客厅"))
            // For the closed port, the frames sent do nothing; the loop just keeps polling until
            // the failure text appears.
            feedMonitorUntil { shows(shown) }
        }
    }
}
