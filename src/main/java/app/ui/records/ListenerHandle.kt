/*
 * Wraps a destination-changed listener as a Compose effect result, so that disposing the effect
 * detaches that listener from its controller.
 */
package app.ui.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class ListenerHandle(
    private val controller: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeOnDestinationChangedListener(listener)
    }
}
