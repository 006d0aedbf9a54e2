/*
 * Draws the keys tab as one scrolling list: a header block with counters, create button and
 * optional trial card, then the user's keys, then the plan cards and a roulette entry. The screen
 * holds only its own dialog state; keys, balance, limits, busy flags and errors come in as
 * parameters, and every action goes out through a callback. The create and delete dialogs are
 * drawn after the list through KeysDialog and stay open only while their local state says so. Each
 * dialog closes itself before calling its callback, so the caller never has to close it.
 */
package com.bellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellazo.app.data.KeyDto
import com.bellazo.app.data.UserDto

/** Тарифы по кодам, которые знает профиль; цены те же, что списывает бэкенд. */
internal val PLANS = listOf(
    PlanCard("ghost", "Призрак", 149, "30 дней", 1, "1 ключ, все локации"),
    PlanCard("invisible", "Невидимка", 249, "30 дней", 3, "3 ключа, все локации"),
    PlanCard("bustgud", "Bustgud", 399, "30 дней", 5, "5 ключей и иконки Bustgud"),
    PlanCard("unlimit", "UNLIMIT", 990, "90 дней", 10, "10 ключей, без ограничений"),
)

/** Ключи: список с удалением, создание, пробный период, тарифы и вход в рулетку. */
@Composable
fun KeysScreen(
    user: UserDto?,
    keys: List<KeyDto>,
    loading: Boolean,
    balance: Long,
    canCreate: Boolean,
    hasSubscription: Boolean,
    keyLimitTotal: Int,
    keyLimitExisting: Int,
    actionBusy: String?,
    error: String?,
    onRefresh: () -> Unit,
    onCreateKey: (String) -> Unit,
    onDeleteKey: (KeyDto) -> Unit,
    onClaimTrial: () -> Unit,
    onOpenShop: (String) -> Unit,
    onOpenRoulette: () -> Unit,
) {
    // True while the create dialog is open; the «НОВЫЙ КЛЮЧ» button sets it and both dialog
    // buttons clear it.
    var createOpen by remember { mutableStateOf(false) }
    // Text typed into the create dialog, capped at 40 characters by the field below and handed to
    // onCreateKey on confirm.
    var newName by remember { mutableStateOf("") }
    // Key waiting for delete confirmation; while it is non-null the delete dialog is shown, and
    // clearing it closes the dialog.
    var toDelete by remember { mutableStateOf<KeyDto?>(null) }

    // One lazy list holds the header, the key rows, the plans and the roulette card, so they all
    // scroll together.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BellazoBackground),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
    ) {
        // The whole header is a single list item, so its parts scroll as one block and are never
        // split.
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("ключи", color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // clip comes before clickable, so the press ripple stays inside the pill;
                // RoundedCornerShape(100) rounds the corners by 100 percent.
                Text("обновить", color = BellazoTextSecondary, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(100)).clickable(onClick = onRefresh)
                        .padding(horizontal = 12.dp, vertical = 8.dp))
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth()) {
                // Shows used keys over the limit, for example 2 of 5 as "2 / 5".
                StatPill("ключей", "$keyLimitExisting / $keyLimitTotal", Modifier.weight(1f))
                Spacer(Modifier.padding(5.dp))
                // balance is divided by 100 before it is shown as roubles, so it arrives in
                // hundredths; for example 14950 gives 149.5, which "%.0f" rounds to "150 ₽".
                StatPill("баланс", "%.0f ₽".format(balance / 100f), Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            // newName is reset before the dialog opens, so text from an earlier dialog never comes
            // back.
            BellazoButton("НОВЫЙ КЛЮЧ", { newName = ""; createOpen = true }, Modifier.fillMaxWidth(),
                enabled = canCreate, loading = actionBusy == "create")
            // The hint tells the two reasons for a disabled button apart by hasSubscription: the
            // key limit is used up, or there is no plan yet.
            if (!canCreate) {
                Spacer(Modifier.height(6.dp))
                Text(
                    if (hasSubscription) "лимит ключей исчерпан" else "нужна подписка: купи тариф или возьми пробный",
                    color = BellazoTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shown only when error is non-null; the caller sets and clears it.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = BellazoRed, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            // The comparison with true also hides the card while user is null.
            if (user?.trialOffer == true) {
                Spacer(Modifier.height(12.dp))
                MagneticCard(Modifier.fillMaxWidth()) {
                    Column {
                        Text("пробный период", color = BellazoTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("бесплатный ключ на несколько дней", color = BellazoTextSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        // The trial button is never disabled here; it only shows its loader while
                        // actionBusy is "trial".
                        BellazoButton("ПОЛУЧИТЬ", onClaimTrial, Modifier.fillMaxWidth(), loading = actionBusy == "trial")
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        // The loading row appears only while no keys are known yet; during a refresh that already
        // has keys, the old rows stay on screen instead.
        if (loading && keys.isEmpty()) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fixed 120dp box keeps this loading row the same height whatever the text size.
                    Text("загрузка…", color = Color(0xFF6F6F6F), fontSize = 13.sp)
                }
            }
        }
        // One row per key, in the order the caller passes them.
        items(keys) { key ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(BellazoSurface)
                    .border(1.dp, BellazoBorder, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(key.name, color = BellazoTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Trial keys get the "пробный · " prefix. A blank expiresAt falls back to
                    // createdAt, and take(10) keeps only the first ten characters of whichever
                    // string is used.
                    Text((if (key.isTrial) "пробный · " else "") + (key.expiresAt.ifBlank { key.createdAt }).take(10),
                        color = BellazoTextSecondary, fontSize = 11.sp)
                }
                // The link is disabled while any action is busy. A tap only stores the key in
                // toDelete; nothing is deleted until the dialog is confirmed.
                Text("удалить", color = BellazoRed, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(100)).clickable(enabled = actionBusy == null) { toDelete = key }
                        .padding(horizontal = 10.dp, vertical = 6.dp))
            }
            Spacer(Modifier.height(6.dp))
        }
        /**
         * Section header with 28dp above and 12dp below, all inside one list item; spaced capitals at
         * 10sp.
         */
        item {
            Spacer(Modifier.height(28.dp))
            Text(
                "ТАРИФЫ",
                color = BellazoMuted,
                fontSize = 10.sp,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
        // Cards come from PLANS in list order; plan.id goes to onOpenShop and is compared with the
        // user's current tariff.
        items(PLANS) { plan ->
            MagneticCard(Modifier.fillMaxWidth()) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(plan.name, color = BellazoTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("${plan.priceRub} ₽ · ${plan.period}", color = BellazoTextSecondary, fontSize = 13.sp)
                    }
                    Text(plan.features, color = BellazoTextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    // The current plan reads «ПРОДЛИТЬ» and the others «КУПИТЬ». All plan buttons
                    // check the same "buy" flag, so they all show the loader together.
                    BellazoButton(if (user?.tariff == plan.id) "ПРОДЛИТЬ" else "КУПИТЬ", { onOpenShop(plan.id) },
                        Modifier.fillMaxWidth(), solid = false, loading = actionBusy == "buy")
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        item {
            Spacer(Modifier.height(18.dp))
            // The whole card is the tap target for the roulette.
            MagneticCard(Modifier.fillMaxWidth(), onClick = onOpenRoulette) {
                Column {
                    Text("РУЛЕТКА ПРИЗОВ", color = BellazoTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("крути за 30 ₽ — выиграй деньги или UNLIMIT", color = BellazoTextSecondary, fontSize = 12.sp)
                }
            }
        }
    }

    // The dialogs sit outside the LazyColumn because AlertDialog opens in its own window, so it
    // does not scroll with the list.
    if (createOpen) {
        // Confirm closes the dialog and then sends newName, which may be empty; dismiss only
        // closes it.
        KeysDialog("Новый ключ", "создать", BellazoGreen, { createOpen = false; onCreateKey(newName) }, { createOpen = false }) {
            OutlinedTextField(
                newName, { newName = it.take(40) },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                // The name is optional, so an empty field must be accepted.
                placeholder = { Text("название ключа (необязательно)", color = BellazoMuted) },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = BellazoTextPrimary, unfocusedTextColor = BellazoTextPrimary,
                    focusedContainerColor = BellazoSurface, unfocusedContainerColor = BellazoSurface,
                    cursorColor = Color.White,
                    focusedBorderColor = Color(0x40FFFFFF), unfocusedBorderColor = Color(0x14FFFFFF),
                ),
            )
        }
    }

    // The confirm lambda uses the key captured here, so clearing toDelete first still deletes the
    // right key.
    toDelete?.let { key ->
        KeysDialog("Удалить «${key.name}»?", "удалить", BellazoRed, { toDelete = null; onDeleteKey(key) }, { toDelete = null }) {
            /**
             * Warns that deleting cannot be undone and the key is lost on both the site and the app.
             */
            Text("Его нельзя будет восстановить. VPN-ключ пропадёт и на сайте, и в приложении.")
        }
    }
}

/** The tab's dialogs: a title, their content, a coloured confirm and «Отмена». */
@Composable
private fun KeysDialog(
    title: String,
    confirm: String,
    confirmColor: Color,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // onDismissRequest is onDismiss, so back or a tap outside does the same as «Отмена»; the
    // confirm and cancel actions are plain clickable texts.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = content,
        confirmButton = {
            Text(confirm, Modifier.padding(8.dp).clickable(onClick = onConfirm), color = confirmColor, fontWeight = FontWeight.SemiBold)
        },
        dismissButton = {
            Text("Отмена", Modifier.padding(8.dp).clickable(onClick = onDismiss), color = BellazoTextSecondary)
        },
        containerColor = BellazoSurfaceHigh,
        titleContentColor = BellazoTextPrimary,
        textContentColor = BellazoTextSecondary,
    )
}
