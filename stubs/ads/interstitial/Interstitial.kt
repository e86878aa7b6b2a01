// Stand-in for the ad service's feed and interstitial ads: they show nothing, and RouteTracker
// only logs each route it is told of.
package ads.interstitial

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
fun RecordsFeed(screen: String, delayMillis: Long, padding: Dp) {
}

@Composable
fun PageEnterInterstitialEffect() {
}

object RouteTracker {
    fun onRouteChanged(route: String) {
        Log.i("RouteTracker", route)
    }
}
