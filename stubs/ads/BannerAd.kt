// Stand-in for the ad service's banner: it shows nothing.
package ads

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
fun BannerAd(
    placement: String,
    delayMillis: Long,
    topPadding: Dp,
    bottomPadding: Dp,
    showOnLoad: Boolean
) {
}
