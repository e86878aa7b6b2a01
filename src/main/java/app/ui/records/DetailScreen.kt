/*
 * Implements the receiving side. The screen keeps an address, taken from its url argument or from
 * a scanned QR code, and each non-empty address gets its own Receiver. Receiver pulls the
 * monitor's multipart JPEG stream on a background thread. It publishes the newest decoded frame
 * and a failure flag as Compose state for the screen, and appends the raw JPEG bytes to the
 * recording file while one is open. Changing the address or leaving the screen closes the old
 * Receiver, and its thread then ends without reporting failure.
 */
package app.ui.records

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Phone B: connects to a monitor's stream, from the url it is given or from a scanned QR code,
 * shows the live picture and records it into the records folder.
 */
@Composable
fun DetailScreen(url: String = "", name: String = "", onBackClick: () -> Unit) {
    val context = LocalContext.current
    val cameraAllowed = rememberCameraPermission()
    var address by remember { mutableStateOf(url) }
    var scanning by remember { mutableStateOf(false) }
    var receiver by remember { mutableStateOf<Receiver?>(null) }
    // The effect is keyed on address, so a scanned code replaces the connection: onDispose closes
    // the old Receiver before the new one starts. An empty address leaves receiver null, so the
    // scan button shows.
    DisposableEffect(address) {
        val connection = if (address.isEmpty()) null else Receiver(address)
        receiver = connection
        onDispose { connection?.close() }
    }
    Scaffold(topBar = { BackTopBar(name.ifEmpty { "接收查看端" }, onBackClick) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            val connection = receiver
            val frame = connection?.frame
            when {
                // Every camera frame is searched for a code. The first code found stops scanning
                // and sets address, which starts a Receiver, so the preview leaves composition and
                // the camera is released.
                connection == null && scanning -> CameraPreview(Modifier.fillMaxWidth().aspectRatio(3 / 4f)) { data, width, height ->
                    scanQrCode(data, width, height)?.let {
                        scanning = false
                        address = it
                    }
                }
                // Scanning starts only when the permission is already held; otherwise the check
                // asks for it and the user has to tap again.
                connection == null -> Button(onClick = { scanning = cameraAllowed() }) { Text("扫码连接") }
                // Failure is checked before frame, so a stream that dies after showing pictures
                // reports the failure instead of freezing on its last frame.
                connection.failed -> Text("连接失败：$address", color = Color.Red)
                frame == null -> Text("正在连接 $address")
                else -> {
                    Image(frame, "实时画面", Modifier.fillMaxWidth())
                    // New recordings go into recordsDir, the same folder the Files tab lists and
                    // plays from.
                    Button(onClick = { connection.toggleRecording(recordsDir(context)) }) {
                        Text(if (connection.recording != null) "停止录制" else "录制")
                    }
                }
            }
        }
    }
}

/** The text of a QR code in the luminance (Y) plane of an NV21 frame, or null when there is none. */
private fun scanQrCode(nv21: ByteArray, width: Int, height: Int): String? = try {
    // Only the first width*height bytes are read, which is the Y plane, over the whole frame
    // without cropping; the chroma bytes after them are ignored.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    null
}

/**
 * Reads a monitor's stream on its own thread, keeps the latest frame to show and writes each frame
 * to the recording while one is open.
 */
private class Receiver(url: String) : Closeable {
    /**
     * These fields are written by the reader thread and read by the screen. frame is the newest
     * decoded picture, and failed becomes true once the stream ends or errors without close()
     * having been called.
     */
    var frame by mutableStateOf<ImageBitmap?>(null)
    var failed by mutableStateOf(false)
    var recording by mutableStateOf<OutputStream?>(null)
    /**
     * close() runs on another thread and closes this stream to unblock a read that is waiting for
     * data.
     */
    @Volatile private var input: InputStream? = null
    @Volatile private var closed = false

    init {
        thread(isDaemon = true) {
            try {
                val stream = URL(url).openStream().buffered()
                input = stream
                // This covers close() running before input was set: it saw null there, so the
                // thread closes the stream itself and the next read throws.
                if (closed) stream.close()
                while (true) {
                    val jpeg = readJpegFrame(stream) ?: break
                    // JPEG bytes are appended back to back, and readJpegFrame splits them apart
                    // again on playback. The lock stops toggleRecording and close() from closing
                    // the file in the middle of a frame.
                    synchronized(this) { recording?.write(jpeg) }
                    // A frame that fails to decode has already been recorded but is not shown.
                    frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap() ?: continue
                }
            } catch (e: IOException) {
                // Reported below, unless the screen closed the stream itself.
            }
            // This line is also reached when readJpegFrame returns null because the stream ended
            // cleanly.
            if (!closed) failed = true
        }
    }

    /**
     * Each call flips the state. An open file is closed and recording becomes null; otherwise a
     * new file is opened, named by the current time in milliseconds.
     */
    fun toggleRecording(dir: File) = synchronized(this) {
        val open = recording
        open?.close()
        recording = if (open == null) FileOutputStream(File(dir, "record_${System.currentTimeMillis()}.mjpeg")) else null
    }

    override fun close() {
        closed = true
        input?.close()
        // This takes the same lock as the reader's write, so the file is not closed partway
        // through a frame.
        synchronized(this) { recording?.close() }
    }
}
