/*
 * Renders a static, scrollable instruction page explaining how two phones on the same WiFi work
 * together: phone A captures and pushes camera video and shows a QR code, and phone B scans that
 * code to watch and record. TutorialScreen defines two colors and passes them, with the optional
 * back callback, into a Scaffold whose top bar and body are built by the private helpers. The body
 * stacks an ad slot, an intro card, two TutorialSection blocks fed with lists of TutorialStep, and
 * a footer note. TutorialSection turns each step's list position into a numbered circle and links
 * consecutive circles with a short vertical line.
 */
package app.ui.records

import ads.BannerAd
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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

// ==========================================
// 1. 页面主结构
// ==========================================

@Composable
fun TutorialScreen(onBack: (() -> Unit)? = null) {
    // 颜色定义
    val DarkText = Color(0xFF0D47A1) // 深蓝色文字
    // Both colors are created here and handed down as parameters instead of being read from
    // MaterialTheme, so the top bar title, the intro card and the first section share the same
    // blue.
    val LightHighlight = Color(0xFFE3F2FD) // 浅蓝色背景

    // The padding given to the content lambda reserves the space taken by the top bar;
    // TutorialContent applies it, and without it the first items would sit underneath the bar.
    Scaffold(
        topBar = { TutorialTopBar(DarkText, onBack) },
        content = { padding -> TutorialContent(LightHighlight, DarkText, padding) }
    )
}

@Composable
private fun TutorialTopBar(DarkText: Color, onBack: (() -> Unit)?) {
    CenterAlignedTopAppBar(
        title = { Text("原理教程", fontWeight = FontWeight.Bold) },
        navigationIcon = {
            TutorialNavIcon(onBack)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.White,
            titleContentColor = DarkText
        )
    )
}

@Composable
private fun TutorialNavIcon(onBack: (() -> Unit)?) {
    // A null onBack draws no button at all, so the screen can be shown as a root page with no way
    // back.
    if (onBack != null) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }
    }
}

@Composable
private fun TutorialContent(LightHighlight: Color, DarkText: Color, padding: PaddingValues) {
    // Modifier order matters here: the Scaffold padding is applied outside verticalScroll, so
    // content never scrolls under the bar. The trailing 20.dp padding is applied inside the scroll
    // container, so it scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // 广告横幅
        BannerAd(
            placement = "tutorial_banner",
            delayMillis = 200L,
            topPadding = 0.dp,
            bottomPadding = 16.dp,
            showOnLoad = true
        )
        // A. 简介卡片
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = LightHighlight,
            shape = RoundedCornerShape(16.dp)
        ) {
            // The header is placed inside the light-blue rounded card, so its own 16.dp padding
            // becomes the card's inner margin.
            TutorialHeader(DarkText)
        }

        Spacer(Modifier.height(32.dp))

        // B. 第一部分：手机 A (推送端)
        TutorialSection(
            title = "手机 A：作为【监控推送端】",
            icon = Icons.Default.Smartphone,
            steps = listOf(
                TutorialStep("1. 授予摄像头权限", "在首页点击“监控端设备”，允许摄像头和麦克风权限，以便采集画面。"),
                TutorialStep("2. 启动监控推送", "点击蓝色的“启动监控”按钮。此时画面预览开启，推送服务开始运行。"),
                TutorialStep("3. 展示二维码", "点击“获取二维码”按钮。保持此页面不关闭，等待另一台手机扫码。")
            ),
            accentColor = DarkText
        )

        Spacer(Modifier.height(40.dp))

        // C. 第二部分：手机 B (接收端)
        TutorialSection(
            title = "手机 B：作为【接收查看端】",
            icon = Icons.Default.Monitor,
            steps = listOf(
                TutorialStep("1. 进入接收模式", "在另一台手机首页点击“接收查看端”，准备接收监控画面。"),
                TutorialStep("2. 扫描 A 的二维码", "点击“扫码连接”，对准手机 A 屏幕上的二维码进行扫描。"),
                TutorialStep("3. 实时观看与保存", "连接成功后即可看到 A 的实时画面。点击“录制”可将监控视频保存至本地。")
            ),
            accentColor = Color(0xFF1E1E1E) // 深灰色
        )

        Spacer(Modifier.height(32.dp))

        // D. 底部说明
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFF5F5F5), // 浅灰色
            shape = RoundedCornerShape(12.dp)
        ) {
            // The footer text is fixed and only informational; it has no click handling.
            Text(
                "本应用完全开源。该宫格风格为开发者对“Camera Styles Challenge”的摸鱼意淫。",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }

        // The trailing spacer leaves empty room after the footer, so the last card does not end
        // flush with the bottom of the scroll area.
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun TutorialHeader(DarkText: Color) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the icon as decorative, because the two text lines
        // beside it carry the meaning.
        Icon(Icons.Default.Devices, null, Modifier.size(32.dp), tint = DarkText)
        Spacer(Modifier.width(16.dp))
        Column {
            Text("核心：需要两台手机配合", color = DarkText, fontWeight = FontWeight.Bold)
            // Dimming the same blue to 70% alpha sets the WiFi requirement apart as secondary text
            // below the bold headline.
            Text("确保两台手机连接在同一个 WiFi 之下", color = DarkText.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

// ==========================================
// 2. 核心组件：步骤引导块
// ==========================================

data class TutorialStep(val title: String, val description: String)

/**
 * Steps are drawn in list order with numbers taken from their position, not parsed from the
 * titles. An empty list shows only the icon and title row followed by the 16.dp gap.
 */
@Composable
fun TutorialSection(
    title: String,
    icon: ImageVector,
    steps: List<TutorialStep>,
    accentColor: Color
) {
    Column {
        // 标题带图标
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The circle is filled with the accent color at 10% alpha while the icon uses the full
            // color, so one parameter sets the whole color scheme of the section.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = accentColor.copy(alpha = 0.1f),
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(icon, null, modifier = Modifier.size(24.dp), tint = accentColor)
                    }
                }
            )
            Spacer(Modifier.width(12.dp))
            // The titleLarge style supplies the size, and the explicit color and weight override
            // whatever the style would set.
            Text(title, color = accentColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }

        Spacer(Modifier.height(16.dp))

        // 步骤引导
        steps.forEachIndexed { index, step ->
            Row(Modifier.padding(bottom = 20.dp)) {
                // 数字序号圆圈
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(
                        modifier = Modifier.size(28.dp),
                        shape = CircleShape,
                        color = accentColor,
                        content = {
                            Box(contentAlignment = Alignment.Center) {
                                // Adding 1 makes the numbering start at one: the step at index 2
                                // shows "3".
                                Text((index + 1).toString(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    )
                    // The connector is drawn only for steps that have a following step. With three
                    // steps, indices 0 and 1 get a line and index 2 does not, and a single-step
                    // list gets none. The line is a fixed 40.dp tall and does not stretch to match
                    // a longer description.
                    if (index < steps.size - 1) {
                        Box(Modifier.width(2.dp).height(40.dp).background(accentColor.copy(alpha = 0.2f)))
                    }
                }

                Spacer(Modifier.width(16.dp))

                Column {
                    Text(step.title, color = accentColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The 4.dp top padding separates the gray description from its bold title
                    // within the same column.
                    Text(
                        step.description,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
