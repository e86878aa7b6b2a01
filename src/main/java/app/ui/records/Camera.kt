/*
 * Wraps the legacy android.hardware.Camera for the Compose screens. Callers run the check from
 * rememberCameraPermission before showing CameraPreview. CameraPreview opens the camera, passes
 * each preview frame to its callback and releases the camera when it leaves composition.
 * nv21ToJpeg turns one such frame into whole JPEG bytes, which PushService sends over the network.
 */
package app.ui.records

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayOutputStream

/** Returns a check that says whether the camera may be used, and asks for the permission when not. */
@Composable
fun rememberCameraPermission(): () -> Boolean {
    val context = LocalContext.current
    // The result callback is empty, so a grant starts nothing by itself; the caller has to run the
    // check again, for example on a second tap.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    return {
        // The permission is checked on every call rather than remembered, so a grant made since
        // the last call counts at once.
        val granted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) launcher.launch(Manifest.permission.CAMERA)
        granted
    }
}

/**
 * Opens the camera while this is shown, previews it on screen and hands every NV21 frame, with its
 * width and height, to onFrame. Leaving composition releases the camera.
 */
@Composable
fun CameraPreview(modifier: Modifier, onFrame: (ByteArray, Int, Int) -> Unit) {
    // The preview callback is installed only once, so it reads onFrame through this state to reach
    // the lambda passed in most recently.
    val frameHandler by rememberUpdatedState(onFrame)
    val camera = remember { Camera.open() }
    DisposableEffect(camera) {
        // The size is read only once, and every frame is reported with it, so frames are taken to
        // be this size.
        val size = camera.parameters.previewSize
        // Set here rather than when the surface exists, so frames flow even before it appears.
        camera.setPreviewCallback { data, _ -> frameHandler(data, size.width, size.height) }
        onDispose {
            // The callback is cleared before the preview stops and the camera is released, so no
            // frame is delivered for a released camera.
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // The preview needs a display surface, so the display is attached and the
                        // preview started only after the surface exists.
                        camera.setPreviewDisplay(holder)
                        camera.startPreview()
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(holder: SurfaceHolder) {}
                })
            }
        },
        modifier = modifier
    )
}

/**
 * Turns an NV21 camera frame into a JPEG. This converts to ARGB itself because YuvImage's encoder
 * has no stand-in where the app runs without a device.
 */
fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int): ByteArray {
    val argb = IntArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val luma = nv21[y * width + x].toInt() and 0xFF
            // Each 2x2 block of pixels shares one V,U pair, stored after the width*height Y bytes
            // with V first. For example, with width 4, pixel (3,1) reads V at 8 + 0*4 + 2 = 10 and
            // U at 11.
            val chroma = width * height + (y shr 1) * width + (x and 1.inv())
            val v = (nv21[chroma].toInt() and 0xFF) - 128
            val u = (nv21[chroma + 1].toInt() and 0xFF) - 128
            // This is YUV-to-RGB with BT.601 coefficients, clamped to 0..255. A pixel whose luma
            // and chroma bytes are all 128 gives u = v = 0, so r = g = b = 128, a flat grey.
            val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
            argb[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    val out = ByteArrayOutputStream()
    // The frame is encoded at quality 80 into memory, and the bytes form one whole JPEG from its
    // start marker to its end marker, as readJpegFrame expects.
    Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out)
    return out.toByteArray()
}
