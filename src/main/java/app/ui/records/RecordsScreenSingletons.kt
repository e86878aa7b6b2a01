/*
 * Holds prebuilt composable lambdas for the records screen: a centered white top bar with a bold
 * title, a placeholder for an empty list, feed rows for a lazy list, and the labels and icon for
 * delete and cancel controls. Each lambda is created once, when the object is first used, so every
 * caller receives the same instance.
 */
package app.ui.records

import ads.interstitial.RecordsFeed
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// EN: Composable singletons to avoid per-compose allocations
// CN: 可组合单例以避免在重组中分配

internal object RecordsScreenSingletons {
    /**
     * The LazyItemScope receiver means it fits only where lazy-list item content is expected. It
     * calls RecordsFeed with a fixed screen key, a 200 ms delay and zero padding.
     */
    val recordsFeedLambda: @Composable LazyItemScope.() -> Unit = {
        RecordsFeed(screen = "records_feed", delayMillis = 200L, padding = 0.dp)
    }

    val deletePlaybackLambda: @Composable () -> Unit = {
        Text(text = "删除回放")
    }

    /**
     * Full width plus 48dp of vertical padding centers the gray text in a wide band for when no
     * records exist.
     */
    val emptyPlaceholderLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "暂无录制视频", color = Color.Gray)
        }
    }

    val titleLambda: @Composable () -> Unit = {
        Text(text = "回放列表", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * The title comes from titleLambda, which is read when the bar composes.
     */
    val topAppBarLambda: @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = titleLambda,
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
        )
    }

    /**
     * The RowScope receiver suits button content slots, which lay out their children in a row.
     */
    val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color.Red)
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "删除",
            tint = Color.Red.copy(alpha = 0.7f)
        )
    }

    /**
     * Makes the same RecordsFeed call, with identical arguments, as recordsFeedLambda.
     */
    val recordsFeedItemLambda: @Composable LazyItemScope.() -> Unit = {
        RecordsFeed(screen = "records_feed", delayMillis = 200L, padding = 0.dp)
    }
}
