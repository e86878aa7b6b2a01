package app.ui.records

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** Keeps the camera whose preview callback was set last, so a test can feed it frames. */
@Implements(Camera::class)
class CapturingCamera : ShadowCamera() {
    @Implementation
    public override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        super.setPreviewCallback(callback)
        latest = this
    }

    companion object {
        @Volatile var latest: CapturingCamera? = null
    }
}

const val FRAME_WIDTH = 640
const val FRAME_HEIGHT = 480

/** A grey NV21 frame of the shadow camera's preview size, with a QR code of qrText in its luminance. */
fun nv21Frame(qrText: String? = null): ByteArray {
    val frame = ByteArray(FRAME_WIDTH * FRAME_HEIGHT * 3 / 2) { 128.toByte() }
    val matrix = qrText?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, FRAME_HEIGHT, FRAME_HEIGHT) }
    for (y in 0 until FRAME_HEIGHT) for (x in 0 until FRAME_HEIGHT) {
        if (matrix != null) frame[y * FRAME_WIDTH + x] = if (matrix[x, y]) 0 else -1
    }
    return frame
}

/** What the activity's window shows, drawn as under GraphicsMode NATIVE. */
fun screenshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

fun decodeQrCode(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}
