/*
 * Implements the sending side. After the start tap, a PushService listens on a free TCP port, and
 * CameraPreview hands it every preview frame. PushService encodes each frame to JPEG and writes it
 * as one part of an HTTP multipart stream to every connected client. The QR button builds the
 * stream address from the Wi-Fi IP and that port and shows it as a QR code. The service and the
 * camera preview exist only between the start tap and leaving the screen.
 */
package app.ui.records

import android.content.Context
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Phone A: previews the camera and pushes its frames to every receiver that connects. Leaving the
 * screen releases the camera and closes the push service.
 */
@Composable
fun MonitorSourceScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val cameraAllowed = rememberCameraPermission()
    var service by remember { mutableStateOf<PushService?>(null) }
    var address by remember { mutableStateOf("") }
    // The permission is requested once on entry, so it can be granted before the start tap, which
    // checks it again.
    LaunchedEffect(Unit) { cameraAllowed() }
    // service is read when the screen leaves, not when the effect starts, so the service started
    // later is the one that gets closed.
    DisposableEffect(Unit) { onDispose { service?.close() } }
    Scaffold(topBar = { BackTopBar("监控端设备", onBackClick) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The preview, and therefore the camera, is composed only while a service is running,
            // and every frame goes straight to that service's send.
            service?.let { running ->
                CameraPreview(Modifier.fillMaxWidth().aspectRatio(4 / 3f), running::send)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The null check stops a second tap from opening another server socket. Without
                // the permission, the check asks for it and nothing starts.
                Button(onClick = { if (service == null && cameraAllowed()) service = PushService() }) {
                    Text("启动监控")
                }
                // The tap does nothing before monitoring starts, because there is no port yet.
                Button(onClick = { service?.let { address = streamAddress(context, it.port) } }) {
                    Text("获取二维码")
                }
            }
            if (address.isNotEmpty()) {
                // The QR bitmap is remembered per address, so it is encoded only when the address
                // changes, not on every recomposition.
                Image(remember(address) { qrCode(address) }, "二维码", Modifier.size(240.dp))
                Text(address)
            }
        }
    }
}

/** This phone's stream address on the Wi-Fi network. */
private fun streamAddress(context: Context, port: Int): String {
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wifi.connectionInfo.ipAddress
    return "http://${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}:$port/"
}

private fun qrCode(text: String): ImageBitmap {
    // The bitmap below takes the matrix's own width and height rather than assuming 480.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
    // Pixels are filled row by row: index it maps to column it % width and row it / width. For
    // example, with width 480, index 481 is (1, 1).
    val pixels = IntArray(matrix.width * matrix.height) {
        if (matrix[it % matrix.width, it / matrix.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * Serves the camera as an HTTP multipart/x-mixed-replace stream: each frame goes to every connected
 * receiver as one JPEG part, and a receiver that cannot be written to is dropped.
 */
class PushService : Closeable {
    /**
     * Port 0 lets the system choose a free port; port then reads which port was bound.
     */
    private val server = ServerSocket(0)
    /**
     * The list is copy-on-write, so the sender can loop over it while the accept thread adds
     * clients, and can remove a failed client during the loop.
     */
    private val clients = CopyOnWriteArrayList<OutputStream>()
    /**
     * A single thread means frames are encoded and written in order, and never written to one
     * socket at the same time.
     */
    private val sender = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean()
    val port = server.localPort

    init {
        thread(isDaemon = true) {
            // The loop ends after close(): the pending accept throws and this check then fails.
            while (!server.isClosed) {
                try {
                    // The request is never read. The response header is written at once, and the
                    // socket stays open for the parts that follow.
                    val out = server.accept().getOutputStream()
                    // The boundary named here, frame, matches the --frame line that send writes
                    // before each part.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray())
                    clients += out
                } catch (e: IOException) {
                    // A receiver that left at once, or the server was closed.
                }
            }
        }
    }

    /** Encodes and sends the frame off the main thread; frames that come while one is sent are skipped. */
    fun send(nv21: ByteArray, width: Int, height: Int) {
        // With no receivers there is no encoding at all. compareAndSet keeps at most one frame in
        // flight, so a frame that arrives while another is being sent returns here and is not
        // queued.
        if (clients.isEmpty() || !busy.compareAndSet(false, true)) return
        sender.execute {
            val jpeg = nv21ToJpeg(nv21, width, height)
            // The receiver here does not use Content-Length; it finds each frame by its JPEG
            // markers instead.
            val header = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray()
            for (client in clients) {
                try {
                    client.write(header)
                    client.write(jpeg)
                    client.write("\r\n".toByteArray())
                    client.flush()
                } catch (e: IOException) {
                    // Removing a client during the loop is allowed because the loop walks a
                    // snapshot of the list.
                    clients -= client
                    runCatching { client.close() }
                }
            }
            // The flag is cleared only after every client has been written, so the next frame is
            // accepted once this one is fully sent.
            busy.set(false)
        }
    }

    override fun close() {
        // Closing the socket ends the accept loop. shutdown lets a frame already queued finish but
        // accepts no new work.
        server.close()
        sender.shutdown()
        clients.forEach { runCatching { it.close() } }
    }
}
