/*
 * Draws the tab pages that need no data, plus the top bar shared by the other pages. HomeScreen's
 * two cards pass route strings from Screen to onNavigate. meScreen's two rows call back to its
 * host, and ErrorScreen shows a fixed message. Every page uses the Primary colour for titles and
 * icons.
 */
package app.ui.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One colour for every title, icon and card text in this file, so the pages look alike.
 */
private val Primary = Color(0xFF0D47A1)

/** The home grid: one card for each side of the two-phone setup, as the tutorial names them. */
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White).padding(20.dp)) {
        Text("双机监控", color = Primary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(24.dp))
        // weight(1f) on each card splits the row's width evenly between the two cards.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The route string is passed rather than the Screen object, so the caller navigates by
            // route.
            HomeCard("监控端设备", Icons.Default.Smartphone, Modifier.weight(1f)) { onNavigate(Screen.Monitor.route()) }
            HomeCard("接收查看端", Icons.Default.Monitor, Modifier.weight(1f)) { onNavigate(Screen.Detail.route()) }
        }
    }
}

/**
 * A card of fixed height whose whole area is the click target. Its icon has no content
 * description, so accessibility services and tests find the card by its title text alone.
 */
@Composable
private fun HomeCard(title: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier.height(140.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD))
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(icon, null, Modifier.size(40.dp), tint = Primary)
            Spacer(Modifier.height(12.dp))
            Text(title, color = Primary, fontWeight = FontWeight.Bold)
        }
    }
}

/** The Settings tab: the first section opens the tutorial, the second the about page. */
@Composable
fun meScreen(onFirstSection: () -> Unit, onSecondSection: () -> Unit) {
    // Each row is made clickable through its modifier, so a tap anywhere on the row counts. The
    // two callbacks are the only ways out of this tab.
    Column(Modifier.fillMaxSize().background(Color.White).padding(20.dp)) {
        Text("我的", color = Primary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(16.dp))
        ListItem(
            headlineContent = { Text("原理教程") },
            leadingContent = { Icon(Icons.Default.School, null, tint = Primary) },
            modifier = Modifier.clickable(onClick = onFirstSection)
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("关于") },
            leadingContent = { Icon(Icons.Default.Info, null, tint = Primary) },
            modifier = Modifier.clickable(onClick = onSecondSection)
        )
    }
}

/** The about page, which only says that something went wrong. */
@Composable
fun ErrorScreen(onBackClick: () -> Unit) {
    // Uses BackTopBar, so onBackClick is this page's only way out.
    Scaffold(topBar = { BackTopBar("关于", onBackClick) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text("出错了，请返回重试", color = Color.Gray)
        }
    }
}

/** The top bar of every page that is not a tab. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    // The bar is white with a Primary title. Its back icon's content description is the label that
    // tests look up to press back.
    CenterAlignedTopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.White,
            titleContentColor = Primary
        )
    )
}
