/*
 * Shows a prize roulette: the player picks a cash amount or the unlimit prize, taps the wheel's
 * centre, the screen calls onSpin, then turns a pointer and reports the outcome. The win chance
 * comes from the prize and is drawn as a bright sector centred at the bottom of the wheel. A spin
 * runs from the click handler, which stores the response in spinRes and raises targetRotation,
 * through animateFloatAsState, which turns the pointer over 7 seconds, to a LaunchedEffect keyed
 * on spinSeq, which waits the same 7 seconds before writing the result. The spinning flag is set
 * on click and cleared on failure or when that effect finishes.
 */
package com.bellazo.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellazo.app.data.SpinResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RouletteScreen(
    balance: Long,
    onSpin: suspend (prizeType: String, bet: Int) -> SpinResponse,
    onBack: () -> Unit,
) {
    // Holds "cash" or "unlimit", the only two values the prize buttons assign; every branch below
    // compares against these exact strings.
    var prizeType by remember { mutableStateOf("cash") }
    // Kept as text so the field may be empty; the field's filter allows digits only, at most six.
    var amountText by remember { mutableStateOf("60") }
    var spinning by remember { mutableStateOf(false) }
    var resultText by remember { mutableStateOf("выбери приз и крути") }
    var resultWin by remember { mutableStateOf(false) }
    var resultUnlimit by remember { mutableStateOf(false) }
    // Raised once per accepted spin; the LaunchedEffect is keyed on it, so each raise restarts the
    // reveal, and 0 means no spin has happened yet.
    var spinSeq by remember { mutableIntStateOf(0) }
    // Reset to null on each click, so a stale response from an earlier spin is never revealed.
    var spinRes by remember { mutableStateOf<SpinResponse?>(null) }
    // Cumulative degrees, never reset; each spin raises it, so the animation always turns forward.
    var targetRotation by remember { mutableFloatStateOf(0f) }

    val scope = rememberCoroutineScope()

    // The field allows at most six digits, so toIntOrNull fails only on empty text, and that 0
    // counts as below the 30 minimum.
    val bet = amountText.toIntOrNull() ?: 0

    // Шанс выигрыша — от суммы приза
    val chance = remember(prizeType, bet) {
        // For cash: bet 20 gives 0, bet 30 gives 3000/30 = 100 capped to 70, bet 60 gives 50, bet
        // 10000 gives 0.3 raised to 0.5; unlimit is always 1.
        if (prizeType == "cash") {
            if (bet < 30) 0.0 else minOf(70.0, maxOf(0.5, 3000.0 / bet))
        } else 1.0
    }

    // Сектор выигрыша на колесе
    val winStart = 180.0 - chance * 1.8
    val winEnd = 180.0 + chance * 1.8

    // Анимация вращения
    val rotation by animateFloatAsState(
        targetValue = targetRotation,
        animationSpec = tween(durationMillis = 7000, easing = CubicBezierEasing(0.16f, 0.7f, 0.2f, 1f)),
        label = "wheel",
    )

    // Когда результат пришёл и анимация доехала — показать итог
    LaunchedEffect(spinSeq) {
        // Skips the first composition, when no spin has been made.
        if (spinSeq <= 0) return@LaunchedEffect
        // Equals the tween's 7000 ms, so the text changes as the pointer stops; a new spinSeq
        // cancels this wait and starts over.
        delay(7000)
        spinning = false
        // Without a stored response only spinning is cleared and the previous text stays.
        val res = spinRes ?: return@LaunchedEffect
        if (res.win) {
            resultWin = true
            if (res.prizeType == "unlimit") {
                resultUnlimit = true
                resultText = "✺ БЕЗЛИМИТ ✺"
            } else {
                resultUnlimit = false
                // A win without an amount shows +0.
                resultText = "✦ +${res.amount ?: 0} ₽"
            }
        } else {
            resultWin = false
            resultUnlimit = false
            resultText = "мимо — попробуй ещё"
        }
    }

    // Вся страница скроллится целиком
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BellazoBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Шапка
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("РУЛЕТКА ПРИЗОВ", color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("шанс и прокрут — как на сайте", color = Color(0xFF6F6F6F), fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Balance is in hundredths: 12345 becomes 123.45 and prints as 123.
                Text(
                    "баланс: %.0f ₽".format(balance / 100f),
                    color = BellazoTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape)
                        .background(BellazoSurface).border(1.dp, BellazoBorder, CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Text("×", color = BellazoTextSecondary, fontSize = 18.sp) }
            }
        }

        Spacer(Modifier.height(30.dp))

        // Колесо
        Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            // Фон колеса с сектором шанса
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The 280 dp box is square, so this is half its side.
                val r = size.minDimension / 2f
                val c = Offset(center.x, center.y)
                drawCircle(Color(0x0DFFFFFF), radius = r, center = c)
                if (chance > 0) {
                    // Adding 270 turns the top-based clockwise angle into drawArc's, where 0 is
                    // three o'clock: winStart 90 becomes 0, and a sweep of 180 fills the lower
                    // half.
                    drawArc(
                        color = Color(0xF0FFFFFF),
                        startAngle = ((winStart + 270) % 360).toFloat(),
                        sweepAngle = (winEnd - winStart).toFloat(),
                        useCenter = true,
                        topLeft = Offset(center.x - r, center.y - r),
                        size = Size(r * 2, r * 2),
                    )
                }
                // рамки
                drawCircle(Color(0x33FFFFFF), radius = r, center = c, style = Stroke(1.5f))
                drawCircle(
                    Color(0xFFFFFFFF), radius = r * 0.97f, center = c,
                    style = Stroke(width = 1f, cap = StrokeCap.Round),
                )
            }
            // Белый указатель
            Canvas(modifier = Modifier.fillMaxSize().rotate(rotation)) {
                // The pointer is drawn at the top and rotated about the canvas centre, so a
                // rotation ending at 180 mod 360 puts it at the bottom, inside the win sector, and
                // 0 leaves it at the top.
                drawWheelPointer(center)
            }
            // центральная кнопка
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape)
                    .background(BellazoBackground).border(1.dp, Color(0x33FFFFFF), CircleShape)
                    .clickable(enabled = !spinning) {
                        // Repeats the enabled check inside the handler, so a click handled while
                        // spinning is true starts nothing.
                        if (spinning) return@clickable
                        // Only cash has the 30 minimum; for unlimit the bet parsed from the hidden
                        // field is still sent.
                        if (prizeType == "cash" && bet < 30) {
                            resultWin = false; resultUnlimit = false
                            resultText = "минимальный выигрыш 30 ₽"
                            return@clickable
                        }
                        spinning = true
                        resultText = "крутим…"
                        resultWin = false; resultUnlimit = false
                        // Cleared before the call so the effect can't reveal the previous
                        // response.
                        spinRes = null
                        scope.launch {
                            try {
                                val res = onSpin(prizeType, bet)
                                // A refusal comes back as the response's error: shown at once, the
                                // wheel does not turn.
                                if (res.error != null) { spinning = false; resultText = res.error; return@launch }
                                spinRes = res
                                // анимация: 5 оборотов + остановка по результату (сектор выигрыша внизу)
                                val stop = if (res.win) 180f else 0f
                                // Dropping the remainder makes the end angle exactly stop mod 360
                                // wherever the last spin ended: from 0 a win gives 0 + 1800 + 180
                                // = 1980, then a loss gives 1980 - 180 + 1800 + 0 = 3600.
                                targetRotation = targetRotation - (targetRotation % 360f) + 5 * 360f + stop
                                // Raised only after spinRes and targetRotation are set, so the
                                // restarted effect reads this spin's response.
                                spinSeq++
                            } catch (e: Exception) {
                                // On failure the wheel is freed at once and the message, or a
                                // fallback text, is shown without turning the pointer.
                                spinning = false
                                resultText = e.message ?: "ошибка"
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (spinning) "···" else "КРУТИТЬ",
                    color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Шанс
        Text(
            "шанс выигрыша: ${Math.round(10 * chance) / 10.0}%",
            color = BellazoTextSecondary, fontSize = 13.sp,
        )

        Spacer(Modifier.height(16.dp))

        // Тип приза
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is the prizeType value and its button label.
            listOf("cash" to "₽ сумма", "unlimit" to "∞ UNLIMIT · 1%").forEach { (value, label) ->
                val active = prizeType == value
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(if (active) 0xFF141414 else 0xFF0C0C0C))
                        .border(
                            1.dp,
                            if (active) Color.White else Color(0x14FFFFFF),
                            RoundedCornerShape(14.dp),
                        )
                        .clickable(enabled = !spinning) { prizeType = value }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (active) Color.White else Color(0xFF6F6F6F),
                        fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        // Сумма приза
        if (prizeType == "cash") {
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it.filter(Char::isDigit).take(6) },
                label = { Text("сумма выигрыша, ₽") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = BellazoTextPrimary, unfocusedTextColor = BellazoTextPrimary,
                    focusedContainerColor = BellazoSurface, unfocusedContainerColor = BellazoSurface,
                    cursorColor = Color.White, focusedBorderColor = Color(0x40FFFFFF),
                    unfocusedBorderColor = Color(0x14FFFFFF),
                    focusedLabelColor = BellazoTextSecondary, unfocusedLabelColor = Color(0xFF6F6F6F),
                ),
            )
        }

        Spacer(Modifier.height(14.dp))

        Text(
            "стоимость прокрута: 30 ₽ — списывается всегда",
            color = BellazoMuted, fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(14.dp))

        // Результат
        Text(
            resultText,
            color = when {
                // Win flags come before spinning; they are both cleared on click, so during a spin
                // only the grey branch applies.
                resultUnlimit -> BellazoGreen
                resultWin -> BellazoGreen
                spinning -> Color(0x80FFFFFF)
                else -> BellazoTextSecondary
            },
            fontSize = 15.sp,
            fontWeight = if (resultWin) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
        )

        // The halo shows only after an unlimit win and disappears on the next click, which clears
        // resultUnlimit.
        if (resultUnlimit) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier.size(140.dp).clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0x33FFFFFF), Color.Transparent))),
                contentAlignment = Alignment.Center,
            ) {
                Text("∞", color = Color(0xCCFFFFFF), fontSize = 44.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "пополни баланс во вкладке «Профиль»",
            color = Color(0xFF3A3A3A), fontSize = 11.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}

// Треугольный указатель у верхнего края колеса, остриём к центру
private fun DrawScope.drawWheelPointer(center: Offset) {
    // Sizes are raw pixels, not dp: an 18 px wide base at y 4 with the apex at y 34 on the
    // vertical centre line, so the tip points toward the centre.
    val cx = center.x
    val topY = 4f
    val tip = 34f
    val sz = 9f
    val pth = Path().apply {
        moveTo(cx - sz, topY)
        lineTo(cx + sz, topY)
        lineTo(cx, tip)
        close()
    }
    drawPath(pth, Color.White)
}
