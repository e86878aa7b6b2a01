/*
 * Defines each navigation destination as a data object holding its route string. Only Home, Files,
 * Loading and Settings pass a label and an icon; the others keep the empty label and the Home icon
 * defaults. Routes that take arguments name them in braces after the question mark, as in
 * DetailWithArgs and Video.
 */
package app.ui.records

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's destinations. label() and icon() are shown only by the four tabs. Arguments are query
 * parameters, so a missing one reaches the screen as null and MainNavigation turns it into "".
 */
sealed class Screen(
    private val route: String,
    private val label: String = "",
    private val icon: ImageVector = Icons.Default.Home
) {
    fun route() = route
    fun label() = label
    fun icon() = icon

    data object Home : Screen("home", "首页", Icons.Default.Home)
    data object Files : Screen("files", "回放", Icons.Default.VideoLibrary)
    data object Loading : Screen("loading", "教程", Icons.Default.School)
    data object Settings : Screen("settings", "设置", Icons.Default.Settings)
    data object Monitor : Screen("monitor")
    data object Detail : Screen("detail")
    data object DetailWithArgs : Screen("detail_view?url={url}&name={name}")
    data object Video : Screen("video_player?uri={uri}")
    data object Help : Screen("help")
    data object About : Screen("about")
}
