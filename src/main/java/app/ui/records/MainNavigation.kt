/*
 * Builds the app's root navigation: a scaffold whose bottom bar appears only on the four tab
 * routes, and a NavHost that maps each screen route to its composable. A destination listener is
 * registered in a disposable effect and removed through ListenerHandle. It keeps the last tab
 * route and reports it to RouteTracker when the user leaves that tab. It also calls the optional
 * callback when one tab is swapped for another. Several non-tab destinations also run
 * PageEnterInterstitialEffect when they enter composition.
 */
package app.ui.records

import ads.interstitial.PageEnterInterstitialEffect
import ads.interstitial.RouteTracker
import android.widget.Toast
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Composable
fun MainNavigation(
    onAlternateTarget: (() -> Unit)? = null
) {
    val navController = rememberNavController()
    // Shared accent colour for the selected tab's icon, label and indicator.
    val primary = Color(0xFF0D47A1)

    val tabs = listOf(
        Screen.Home,
        Screen.Files,
        Screen.Loading,
        Screen.Settings,
    )

    // Built once with no keys, because the tab list does not change between recompositions; the
    // listener closes over this set.
    val interstitialTabRoutes = remember {
        tabs.map { it.route() }.toSet()
    }

    // Keyed on the controller alone: a new callback is read through alternateTarget, so the
    // listener and its previousRoute are kept.
    val alternateTarget by rememberUpdatedState(onAlternateTarget)
    // When the controller key changes or the effect leaves composition, the returned
    // ListenerHandle is disposed first, so the old listener is detached before any new one is
    // added.
    DisposableEffect(navController) {
        // Remembers the last tab route: leaving a tab reports it, and switching
        // from one tab to another also triggers the callback.
        var previousRoute = Screen.Home.route()
        // Only tab routes are ever assigned to previousRoute, and it starts at the Home tab, so it
        // always names a tab; destinations without a route are ignored.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            val route = destination.route ?: return@OnDestinationChangedListener
            val isTab = interstitialTabRoutes.contains(route)
            // Trace: Home to Files reports Home, invokes the callback and stores Files. Files to
            // Monitor reports Files and keeps Files. Monitor to Detail reports Files again.
            // Popping back to Files matches previousRoute, so nothing is reported.
            when {
                isTab && route != previousRoute -> {
                    if (interstitialTabRoutes.contains(previousRoute)) {
                        RouteTracker.onRouteChanged(previousRoute)
                        alternateTarget?.invoke()
                    }
                    previousRoute = route
                }
                // Each non-tab destination reports the stored tab route again, without calling the
                // callback or changing previousRoute.
                !isTab && interstitialTabRoutes.contains(previousRoute) -> {
                    RouteTracker.onRouteChanged(previousRoute)
                }
                else -> {
                    // Reached when arriving at the tab already stored, so the stored route stays
                    // the same.
                    if (isTab) previousRoute = route
                }
            }
        }
        navController.addOnDestinationChangedListener(listener)
        // Returned as the effect result, so dispose removes exactly this listener instance.
        ListenerHandle(navController, listener)
    }

    // Zero content insets mean the scaffold adds no system-bar padding; only the bottom bar's
    // height reaches the NavHost as bottom padding.
    Scaffold(
        bottomBar = {
            val backStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = backStackEntry?.destination?.route
            
            if (currentRoute in tabs.map { it.route() }) {
                // Shown only when the current route exactly equals a tab route, so the bar
                // disappears on the monitor, detail, player, help and about screens.
                NavigationBar(
                    modifier = Modifier.shadow(16.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)),
                    containerColor = Color.White,
                    tonalElevation = 8.dp
                ) {
                    val currentDestination = backStackEntry?.destination
                    tabs.forEach { screen ->
                        val selected = currentDestination?.hierarchy?.any { it.route == screen.route() } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(screen.route()) {
                                    // Popping to the start destination with saved state keeps one
                                    // copy of each tab on the stack and makes Back from any tab
                                    // return to the start destination.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    // Single-top launch stops a repeated tap on the current tab
                                    // from stacking a duplicate entry.
                                    launchSingleTop = true
                                    // Restoring state lets a tab resume the back stack saved when
                                    // it was last left.
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    screen.icon(),
                                    contentDescription = null,
                                    tint = if (selected) primary else Color.LightGray
                                )
                            },
                            label = {
                                Text(
                                    screen.label(),
                                    color = if (selected) primary else Color.LightGray,
                                    fontSize = 12.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                indicatorColor = primary.copy(alpha = 0.1f)
                            )
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding: PaddingValues ->
        NavHost(
            navController = navController, 
            startDestination = Screen.Home.route(),
            modifier = Modifier.padding(bottom = innerPadding.calculateBottomPadding()),
            enterTransition = { fadeIn(animationSpec = tween(300)) },
            exitTransition = { fadeOut(animationSpec = tween(300)) },
            popEnterTransition = { fadeIn(animationSpec = tween(300)) },
            popExitTransition = { fadeOut(animationSpec = tween(300)) }
        ) {
            composable(Screen.Home.route()) { 
                // Home hands over a complete route string, which is navigated to as-is with
                // default options.
                HomeScreen { route ->
                    navController.navigate(route)
                }
            }
            composable(Screen.Files.route()) { 
                val context = LocalContext.current
                RecordsScreenContent { path ->
                    if (path.isEmpty()) {
                        // An empty path shows a short toast instead of navigating.
                        Toast.makeText(context, "暂无录制文件路径", Toast.LENGTH_SHORT).show()
                    } else {
                        // Encoding stops separators and spaces from breaking the query argument;
                        // for example "/a b.mp4" becomes "%2Fa+b.mp4".
                        val encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8.toString())
                        navController.navigate("video_player?uri=$encodedPath")
                    }
                }
            }

            composable(Screen.Loading.route()) {
                // The tab version of TutorialScreen gets no back action, since tabs are left
                // through the bottom bar.
                TutorialScreen()
            }
            composable(Screen.Settings.route()) { 
                meScreen(
                    onFirstSection = { navController.navigate(Screen.Help.route()) },
                    onSecondSection = { navController.navigate(Screen.About.route()) }
                )
            }
            composable(Screen.Monitor.route()) { 
                // Monitor, Detail, DetailWithArgs and Help run PageEnterInterstitialEffect before
                // their content; the tab screens, video player and About do not.
                PageEnterInterstitialEffect()
                MonitorSourceScreen(
                    onBackClick = {
                        navController.popBackStack()
                    }
                )
            }
            
            composable(Screen.Detail.route()) { 
                PageEnterInterstitialEffect()
                DetailScreen(
                    onBackClick = { navController.popBackStack() }
                )
            }
            composable(Screen.DetailWithArgs.route()) { backStackEntry ->
                PageEnterInterstitialEffect()
                // Missing arguments fall back to empty strings, so DetailScreen always receives
                // non-null values.
                val url = backStackEntry.arguments?.getString("url") ?: ""
                val name = backStackEntry.arguments?.getString("name") ?: ""
                DetailScreen(
                    url = url,
                    name = name,
                    onBackClick = { navController.popBackStack() }
                )
            }
            composable(Screen.Video.route()) { backStackEntry ->
                val uri = backStackEntry.arguments?.getString("uri") ?: ""
                // An absent uri argument reaches the player as an empty string rather than null.
                VideoPlayerScreen(
                    videoUri = uri,
                    onBackClick = { navController.popBackStack() }
                )
            }
            composable(Screen.Help.route()) { 
                PageEnterInterstitialEffect()
                // Help reuses TutorialScreen, here with a back action that pops this entry.
                TutorialScreen(onBack = { navController.popBackStack() })
            }
            composable(Screen.About.route()) { 
                // About shows ErrorScreen, whose back action pops this entry like the other pushed
                // screens.
                ErrorScreen(onBackClick = { navController.popBackStack() })
            }
        }
    }
}
