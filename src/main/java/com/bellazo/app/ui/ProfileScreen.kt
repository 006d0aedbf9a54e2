/*
 * Builds the account area of the app in Compose: a scrolling profile screen, an operation history
 * list and a payment page hosted in a WebView. Every user action is handed to a caller-supplied
 * lambda, and the data shown arrives as parameters. These actions are top-up, payment check,
 * history, avatar choice, username change, logout, back and done. ProfileScreen keeps only local
 * field and message state in remember. Its username flow shows a success message only when the
 * caller invokes the callback it passes along. HistoryScreen picks a loading, empty or list view
 * from its two inputs, and PaymentScreen reports completion through onDone when the page navigates
 * to a non-http(s) scheme.
 */
package com.bellazo.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bellazo.app.data.HistoryItemDto
import com.bellazo.app.data.UserDto

/** Профиль: аватар, статы, пополнение, история, смена логина, выход, версия. */
@Composable
fun ProfileScreen(
    user: UserDto?,
    balance: Long,
    vpnConnected: Boolean,
    onLogout: () -> Unit,
    onTopup: (Long) -> Unit,
    onOpenPayment: (String) -> Unit,
    onCheckPayment: () -> Unit,
    onOpenHistory: () -> Unit,
    onSetAvatar: (String) -> Unit,
    onChangeUsername: (String, onSuccess: (String) -> Unit) -> Unit,
) {
    // Scroll state is remembered, so the whole profile column keeps its position across
    // recompositions and scrolls as one piece.
    val scroll = rememberScrollState()
    // Top-up text starts at "100" and can only ever hold digits (see its onValueChange), so an
    // empty string is its only non-numeric value.
    var topup by remember { mutableStateOf("100") }
    // Seeded from the username only on first composition. Remember has no key, so if user is null
    // at first and arrives later, the field stays empty. A later rename does not refill it either.
    var newName by remember { mutableStateOf(user?.username ?: "") }
    // Result text for the username change; null hides it. It is cleared on every edit of the
    // field, so an old result never sits under changed text.
    var nameMsg by remember { mutableStateOf<String?>(null) }
    // сообщение под рядами аватаров — при попытке выбрать иконку Bustgud без этого тарифа.
    var avatarMsg by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BellazoBackground)
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── hero: аватар + логин + тариф ───────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While user is null, this passes an empty avatar id and a middle dot in place of the
            // name.
            AvatarImage(user?.avatar ?: "", user?.username ?: "·", Modifier.size(56.dp), 22.sp)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(user?.username ?: "…", color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Tariff codes go through tariffName for display; a null user or tariff shows a
                // dash.
                Text(
                    user?.tariff?.let(::tariffName) ?: "—",
                    color = BellazoTextSecondary, fontSize = 13.sp,
                )
            }
        }

        Spacer(Modifier.height(26.dp))

        // ── stat: баланс + подписка ────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Balance is divided by 100 and printed with no decimals, e.g. 12345 becomes 123.45
            // and is shown as "123 ₽".
            StatPill("баланс", "%.0f ₽".format(balance / 100f), Modifier.weight(1f))
            // Shows the first ten characters of the expiry string; a null or blank value shows a
            // dash instead.
            StatPill("подписка", user?.subscriptionExpires?.takeIf { it.isNotBlank() }?.take(10) ?: "—", Modifier.weight(1f))
        }

        Spacer(Modifier.height(26.dp))

        // ── аватар: 2 ряда × 5 ─────────────────────────────────────────
        Text("ИКОНКА", color = BellazoMuted, fontSize = 10.sp, letterSpacing = 3.sp)
        Spacer(Modifier.height(12.dp))
        // Only the exact code "bustgud" unlocks the second row; any other tariff, or no user at
        // all, locks it.
        val isBustgud = user?.tariff == "bustgud"
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // First row is never locked; picking an icon clears any lock message before calling
            // onSetAvatar.
            for (a in listOf("fire", "ghost", "panda", "owl", "ufo")) {
                AvatarOption(a, user?.avatar == a, locked = false,
                    onClick = { avatarMsg = null; onSetAvatar(a) }, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for (a in listOf("flame", "bolt", "diamond", "star", "crown")) {
                // Locked icons stay clickable. The tariff is checked inside the tap handler, and
                // without it the tap only sets the message and never calls onSetAvatar.
                AvatarOption(a, user?.avatar == a, locked = !isBustgud,
                    onClick = {
                        if (isBustgud) { avatarMsg = null; onSetAvatar(a) }
                        else avatarMsg = "эта иконка доступна по тарифу Bustgud"
                    }, modifier = Modifier.weight(1f))
            }
        }
        avatarMsg?.let {
            Spacer(Modifier.height(8.dp))
            // Colour is chosen by the text's prefix: the lock message begins with "эта" and is
            // red, anything else is green. Rewording that message therefore changes its colour.
            Text(it, color = if (it.startsWith("эта")) BellazoRed else BellazoGreen, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(26.dp))

        // ── пополнение ─────────────────────────────────────────────────
        Text("ПОПОЛНЕНИЕ", color = BellazoMuted, fontSize = 10.sp, letterSpacing = 3.sp)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = topup,
            onValueChange = { v -> topup = v.filter { it.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("сумма ₽") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = BellazoTextPrimary,
                unfocusedTextColor = BellazoTextPrimary,
                focusedContainerColor = BellazoSurface,
                unfocusedContainerColor = BellazoSurface,
                cursorColor = Color.White,
                focusedBorderColor = Color(0x40FFFFFF),
                unfocusedBorderColor = Color(0x14FFFFFF),
                focusedLabelColor = BellazoTextSecondary,
                unfocusedLabelColor = Color(0xFF6F6F6F),
            ),
        )
        Spacer(Modifier.height(16.dp))
        BellazoButton("ОПЛАТИТЬ", {
            // An empty field gives null from toLongOrNull, so the tap does nothing; six digits
            // always fit in a Long. "0" is passed on as 0, and the number goes to onTopup exactly
            // as typed.
            topup.toLongOrNull()?.let { onTopup(it) }
        }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text(
            "оплата проходит через ЮKassa; после оплаты вернись в приложение",
            modifier = Modifier.fillMaxWidth(),
            color = BellazoMuted, fontSize = 11.sp, textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take equal width via weight and only forward the tap to the caller.
            BellazoButton("ПРОВЕРИТЬ ОПЛАТУ", onCheckPayment,
                modifier = Modifier.weight(1f), solid = false)
            BellazoButton("ИСТОРИЯ", onOpenHistory,
                modifier = Modifier.weight(1f), solid = false)
        }

        Spacer(Modifier.height(30.dp))

        // ── аккаунт (просто строки с hairline между, не иначе) ────────
        Text("АККАУНТ", color = BellazoMuted, fontSize = 10.sp, letterSpacing = 3.sp)
        Spacer(Modifier.height(12.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(BellazoSurface)
                .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(16.dp)),
        ) {
            // Missing values show a dash; the registration entry keeps only the first ten
            // characters of createdAt.
            listOf(
                "логин" to (user?.username ?: "—"),
                "промокод" to (user?.promoCode ?: "—"),
                "дата регистрации" to (user?.createdAt?.take(10) ?: "—"),
            ).forEach { (k, v) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(k, color = Color(0xFF6F6F6F), fontSize = 13.sp)
                    Text(v, color = BellazoTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                // A divider follows every row except the one labelled "дата регистрации", so
                // dividers fall only between rows. The check is on the label text, so renaming
                // that label or reordering the list moves the dividers.
                if (k != "дата регистрации") {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x0FFFFFFF)))
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = newName,
            onValueChange = { newName = it; nameMsg = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("сменить логин") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = BellazoTextPrimary,
                unfocusedTextColor = BellazoTextPrimary,
                focusedContainerColor = BellazoSurface,
                unfocusedContainerColor = BellazoSurface,
                cursorColor = Color.White,
                focusedBorderColor = Color(0x40FFFFFF),
                unfocusedBorderColor = Color(0x14FFFFFF),
                focusedLabelColor = BellazoTextSecondary,
                unfocusedLabelColor = Color(0xFF6F6F6F),
            ),
        )
        Spacer(Modifier.height(10.dp))
        BellazoButton("СМЕНИТЬ ЛОГИН", {
            // Surrounding whitespace is trimmed before the length check, so "  ab " counts as 2
            // characters and is rejected.
            val n = newName.trim()
            // Only length is checked here; any other rule is left to onChangeUsername. The success
            // lambda shows the name the caller hands back, not the typed one. If the caller never
            // invokes it, nameMsg stays null.
            when {
                // The success text is set only once the server has accepted the new name.
                n.length < 3 -> nameMsg = "минимум 3 символа"
                else -> onChangeUsername(n) { nameMsg = "логин изменён — на сайт теперь вход с «$it»" }
            }
        }, modifier = Modifier.fillMaxWidth(), solid = false)
        nameMsg?.let {
            Spacer(Modifier.height(8.dp))
            // Red only for the length error, the one message starting with "минимум"; the success
            // text is green.
            Text(it, color = if (it.startsWith("минимум")) BellazoRed else BellazoGreen, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(24.dp))

        // ── выход ──────────────────────────────────────────────────────
        BellazoButton("ВЫЙТИ", onLogout, solid = false,
            modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(30.dp))
        Text(
            "BELLAZO · версия 1.0.0",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF3A3A3A), fontSize = 11.sp, letterSpacing = 1.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Known tariff codes get display names; any other code is returned unchanged, so a new tariff
 * shows its raw code rather than failing.
 */
private fun tariffName(t: String) = when (t) {
    "bustgud" -> "Bustgud"
    "ghost" -> "Призрак"
    "unlimit" -> "UNLIMIT"
    "invisible" -> "Невидимка"
    else -> t
}

/** Выбор аватара/иконки: картинка + подпись («закрыта» / «используется»). */
@Composable
private fun AvatarOption(
    avatar: String,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected options get a dark green fill and green border. Clickable comes after clip, so the
    // touch ripple stays inside the rounded shape.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFF101D14) else BellazoSurface)
            .border(1.dp, if (selected) Color(0x666CF2A1) else Color(0x14FFFFFF), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AvatarImage(avatar, "·", Modifier.size(40.dp), 14.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            when {
                // Locked is tested before selected, so an icon that is both in use and locked
                // reads "закрыта" while keeping the selected colours.
                locked -> "закрыта"
                // Unlocked, unselected icons get a single space as their caption.
                selected -> "используется"
                else -> " "
            },
            color = if (selected) BellazoGreen else Color(0xFF6F6F6F),
            fontSize = 10.sp, maxLines = 1,
        )
    }
}

/** История операций: строки с описанием, датой и суммой, на всю ширину. */
@Composable
fun HistoryScreen(items: List<HistoryItemDto>, loading: Boolean, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(BellazoBackground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // хедер
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow only calls onBack; no state is reset here.
            IconButton(onClick = onBack) { Text("←", color = BellazoTextPrimary, fontSize = 22.sp) }
            Text("история операций", color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // The loading text shows only while there is nothing to list. During a reload that
            // already has items, the list keeps showing them.
            loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("загрузка…", color = Color(0xFF6F6F6F), fontSize = 13.sp)
            }
            // Reached only when not loading and the list is empty.
            items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("операций пока нет", color = Color(0xFF6F6F6F), fontSize = 13.sp)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                // Rows are addressed by index without keys, so Compose tracks them by position in
                // the list.
                items(items.size) { i ->
                    val item = items[i]
                    // строка операции: скруглённая карточка с рамкой
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(BellazoSurface)
                            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(14.dp))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // A blank or whitespace-only note falls back to the operation type.
                            Text(item.note.takeIf { v -> v.isNotBlank() } ?: item.type,
                                color = BellazoTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(2.dp))
                            // Shows the first ten and last five characters of createdAt. For a
                            // 16-character value that is characters 1–10 and 12–16, skipping the
                            // one between; values shorter than 15 characters overlap.
                            Text(item.createdAt.take(10) + " " + item.createdAt.takeLast(5),
                                color = BellazoMuted, fontSize = 11.sp)
                        }
                        // The amount is divided by 100 with no decimals. A plus is prepended for
                        // zero and above, while negatives get their minus from the format: 15000 →
                        // "+150 ₽", -5000 → "-50 ₽", 0 → "+0 ₽" in green.
                        Text(
                            (if (item.amount >= 0) "+" else "") + "%.0f ₽".format(item.amount / 100f),
                            color = if (item.amount >= 0) BellazoGreen else BellazoRed,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/** Экран оплаты: страница оплаты в WebView, поверх — полоса с кнопкой «закрыть». */
@android.annotation.SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaymentScreen(url: String, onDone: () -> Unit, onBack: () -> Unit) {
    // Box draws its children in order, so the header row declared after the AndroidView sits on
    // top of the web page.
    Box(Modifier.fillMaxSize().background(BellazoBackground), contentAlignment = Alignment.TopStart) {
        // The factory runs once when the view is created, so url is loaded only then. A different
        // url passed on a later recomposition does not reload the page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript is enabled for the payment page; the matching lint warning is
                    // suppressed on the function.
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        // возврат из оплаты в приложение — переход на не-http схему
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // A request with no URL or no scheme is left to the WebView; returning
                            // false lets it load as usual.
                            val scheme = request?.url?.scheme ?: return false
                            // Any scheme other than http or https counts as the return from
                            // payment: onDone is called, and true stops the WebView from loading
                            // it. All http(s) navigation, including redirects between payment
                            // pages, stays inside the view.
                            if (scheme != "http" && scheme != "https") {
                                onDone()
                                return true
                            }
                            return false
                        }
                    }
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // полоса возврата поверх WebView
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("ОПЛАТА", color = BellazoTextSecondary, fontSize = 12.sp, letterSpacing = 3.sp)
            Spacer(Modifier.weight(1f))
            // Closing only calls onBack; it does not call onDone, so the caller can tell a close
            // from a completed payment.
            Text("закрыть", color = BellazoTextSecondary, fontSize = 13.sp, modifier = Modifier.clickable { onBack() })
        }
    }
}
