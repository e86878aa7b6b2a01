/*
 * Handles recordings: the folder they live in, the JPEG splitter, the Files tab that lists and
 * deletes them, and the player. A recording is plain JPEG images written back to back.
 * readJpegFrame returns them one at a time, whether it reads a file or the live multipart stream
 * that Receiver also passes through it.
 */
package app.ui.records

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The folder that the receiver records into and the Files tab lists. */
fun recordsDir(context: Context): File = File(context.filesDir, "records").apply { mkdirs() }

/**
 * Reads the next JPEG frame, from its start marker to its end marker, skipping whatever lies before
 * it: nothing in a recording, the part headers in a live stream. Returns null at the end.
 */
fun readJpegFrame(input: InputStream): ByteArray? {
    // previous holds the byte read before the current one; -1 means none yet, so a 0xD8 as the
    // very first byte is not taken as a marker.
    var previous = -1
    while (true) {
        val b = input.read()
        // Reaching the end of the stream before any start marker, as after a file's last frame,
        // returns null.
        if (b < 0) return null
        // 0xFF 0xD8 is the JPEG start-of-image marker; in a live stream the part headers in front
        // of it are skipped here.
        if (previous == 0xFF && b == 0xD8) break
        previous = b
    }
    // The scan has already used up the start marker, so it is written back first.
    val frame = ByteArrayOutputStream().apply { write(0xFF); write(0xD8) }
    // previous still holds the marker's 0xFF here. Without the reset, the bytes FF D8 D9 would end
    // a frame straight away.
    previous = -1
    while (true) {
        val b = input.read()
        // A stream that ends in the middle of a frame drops that partial frame and returns null.
        if (b < 0) return null
        frame.write(b)
        // 0xFF 0xD9 is the end-of-image marker; the returned frame includes both markers.
        if (previous == 0xFF && b == 0xD9) return frame.toByteArray()
        previous = b
    }
}

/** The Files tab: the recordings, newest first; a tap plays one, the delete icon removes one. */
@Composable
fun RecordsScreenContent(onPlay: (String) -> Unit) {
    val context = LocalContext.current
    // listFiles() returns null when the folder cannot be listed, and orEmpty turns that into an
    // empty list. The files are sorted newest first by modification time.
    fun load() = recordsDir(context).listFiles().orEmpty().sortedByDescending { it.lastModified() }
    // The list is loaded on first composition and again after each delete; a recording made
    // elsewhere appears only when the tab is composed again.
    var records by remember { mutableStateOf(load()) }
    var toDelete by remember { mutableStateOf<File?>(null) }
    Scaffold(topBar = RecordsScreenSingletons.topAppBarLambda) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item(content = RecordsScreenSingletons.recordsFeedLambda)
            if (records.isEmpty()) item(content = RecordsScreenSingletons.emptyPlaceholderLambda)
            // Rows are keyed by path, so each row keeps its identity when a delete shifts the
            // list. A tap hands the player the file's absolute path.
            items(records, key = { it.path }) { file ->
                ListItem(
                    headlineContent = { Text(file.name) },
                    trailingContent = {
                        IconButton(onClick = { toDelete = file }, content = RecordsScreenSingletons.deleteIconLambda)
                    },
                    modifier = Modifier.clickable { onPlay(file.absolutePath) }
                )
            }
            item(content = RecordsScreenSingletons.recordsFeedItemLambda)
        }
    }
    // toDelete holds the file waiting for confirmation. Every way out of the dialog clears it, and
    // only the confirm button deletes the file and reloads the list.
    toDelete?.let { file ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = RecordsScreenSingletons.deletePlaybackLambda,
            text = { Text(file.name) },
            confirmButton = {
                TextButton(onClick = {
                    file.delete()
                    records = load()
                    toDelete = null
                }, content = RecordsScreenSingletons.deleteButtonLambda)
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }, content = RecordsScreenSingletons.cancelButtonLambda)
            }
        )
    }
}

/** Plays a recording: its JPEG frames one after another at ten frames a second. */
@Composable
fun VideoPlayerScreen(videoUri: String, onBackClick: () -> Unit) {
    var frame by remember { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The effect is keyed on the uri, so a different recording restarts playback from its first
    // frame.
    LaunchedEffect(videoUri) {
        // An empty uri fails without opening anything. Otherwise the file is read on the IO
        // dispatcher, and the block's result says whether playback failed.
        failed = videoUri.isEmpty() || withContext(Dispatchers.IO) {
            try {
                File(videoUri).inputStream().buffered().use { input ->
                    while (true) {
                        val jpeg = readJpegFrame(input) ?: break
                        // A frame that fails to decode ends playback, and the last good frame
                        // stays on screen.
                        frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap() ?: break
                        // The delay is also a cancellation point, so leaving the screen stops the
                        // loop here.
                        delay(100)
                    }
                }
                // Playback counts as failed only if not one frame was shown, as with an empty
                // file.
                frame == null
            } catch (e: IOException) {
                // A missing file ends up here, because opening it throws FileNotFoundException,
                // which is an IOException.
                true
            }
        }
    }
    Scaffold(topBar = { BackTopBar("回放", onBackClick) }) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            val shown = frame
            when {
                // A shown frame takes priority over the failure text, so a file that hits a read
                // error partway keeps its last picture on screen.
                shown != null -> Image(shown, "回放画面", Modifier.fillMaxWidth())
                failed -> Text("无法播放该录像", color = Color.White)
                else -> Text("加载中…", color = Color.White)
            }
        }
    }
}
