/*
 * Draws the network tab as one scrolling list: a status card with a coloured dot, the key in use
 * and a connect/disconnect button, then counters, an error line, and the keys to choose from.
 * State, keys and errors come in as parameters, and each tap is passed to a callback. The one
 * value it fetches itself is the tunnel's last error, read from the VpnManager singleton when the
 * state is ERROR. Selection works by key name: a row counts as selected when its name equals
 * selectedKeyName.
 */
package com.bellazo.app.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState

/** Сеть: состояние VPN, активный ключ, кнопка подключения и список ключей для выбора. */
@Composable
fun VpnScreen(
    vpnState: VpnState,
    activeKeyName: String,
    selectedKeyName: String,
    user: UserDto?,
    keys: List<KeyDto>,
    keysLoading: Boolean,
    error: String?,
    onSelectKey: (KeyDto) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRefreshKeys: () -> Unit,
) {
    // CONNECTING counts as on, so while a connection is being set up the button already offers to
    // disconnect.
    val on = vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BellazoBackground),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header, status card, counters and error line make up a single list item.
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BellazoLogo(Modifier.weight(1f))
                Text("обновить", color = BellazoTextSecondary, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(100)).clickable(onClick = onRefreshKeys)
                        .padding(horizontal = 12.dp, vertical = 8.dp))
            }
            Spacer(Modifier.height(24.dp))
            MagneticCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                        // The pulse runs only once connected, not while connecting.
                        PulseRing(vpnState == VpnState.CONNECTED, Modifier.fillMaxSize())
                        // This when has no else branch, so it must cover every VpnState; adding a
                        // new state stops compilation until it gets a colour here.
                        Box(Modifier.size(14.dp).clip(RoundedCornerShape(100)).background(
                            when (vpnState) {
                                VpnState.CONNECTED -> BellazoGreen
                                VpnState.ERROR -> BellazoRed
                                VpnState.CONNECTING -> BoltYellow
                                VpnState.DISCONNECTED -> BellazoMuted
                            }
                        ))
                    }
                    // The big status text comes from the state's own label.
                    Text(vpnState.label, color = BellazoTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Falls back in order: the active key, then the selected key, then «ключ не
                    // выбран»; blank names count as missing.
                    Text(activeKeyName.ifBlank { selectedKeyName.ifBlank { "ключ не выбран" } },
                        color = BellazoTextSecondary, fontSize = 13.sp)
                    // The tunnel's own failure, e.g. a config that could not be parsed.
                    if (vpnState == VpnState.ERROR) {
                        // get() may return null, and a blank lastError is skipped; either way
                        // nothing is added under the status.
                        VpnManager.get()?.lastError?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = BellazoRed, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Connect is disabled when there are no keys, but disconnect always stays
                    // enabled. The filled style marks the connect action.
                    BellazoButton(
                        if (on) "ОТКЛЮЧИТЬ" else "ПОДКЛЮЧИТЬ",
                        if (on) onDisconnect else onConnect,
                        Modifier.fillMaxWidth(),
                        enabled = on || keys.isNotEmpty(),
                        solid = !on,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatPill("ключей", keys.size.toString(), Modifier.weight(1f))
                // Shows the first ten characters of the subscription end, or "—" when there is no
                // user or the value is null or blank.
                StatPill("подписка", user?.subscriptionExpires?.takeIf { it.isNotBlank() }?.take(10) ?: "—", Modifier.weight(1f))
            }
            // The permission marker is handled by the host, never shown as text.
            error?.takeIf { it != "__vpn_permission__" }?.let {
                // The spacer sits inside let, so it only takes space when a message is actually
                // shown.
                Spacer(Modifier.height(12.dp))
                Text(it, color = BellazoRed, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
        /**
         * fillMaxWidth makes the label start at the item's left edge. The style matches the tariffs
         * header: 10sp with 3sp letter spacing.
         */
        item {
            Spacer(Modifier.height(26.dp))
            Text(
                "МОИ КЛЮЧИ",
                modifier = Modifier.fillMaxWidth(),
                color = BellazoMuted,
                fontSize = 10.sp,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
        // Three cases, checked in order: loading with no keys shows the loader; no keys shows the
        // empty card; otherwise the list is shown, even while a refresh runs.
        if (keysLoading && keys.isEmpty()) {
            /**
             * Loader row with 42dp above and 16dp below, so it sits apart from the list header.
             */
            item {
                Spacer(Modifier.height(42.dp))
                BoltLoader(label = "загружаем ключи…")
                Spacer(Modifier.height(16.dp))
            }
        } else if (keys.isEmpty()) {
            // Placeholder card shown when the user has no keys yet
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(BellazoSurface)
                        .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(18.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The card border is white at alpha 0x14, about 8% (20/255), just visible on the
                    // 0x0C0C0C background.
                    Text(
                        "ключей пока нет",
                        color = BellazoTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Centred with 20sp line height, so wrapped lines of this 13sp hint stay centred and
                    // evenly spaced.
                    Text(
                        "создай ключ во вкладке «Ключи» или купи тариф",
                        color = BellazoTextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                }
            }
        } else {
            // Two keys with the same name would both show as selected, because the match is by
            // name.
            items(keys) { key ->
                val selected = key.name == selectedKeyName
                // A selected row uses the same dark green fill and 0x66-alpha green border as the
                // friend-request banner.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) Color(0xFF101D14) else BellazoSurface)
                        .border(1.dp, if (selected) Color(0x666CF2A1) else BellazoBorder, RoundedCornerShape(16.dp))
                        .clickable { onSelectKey(key) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(key.name, color = BellazoTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // The date line is skipped when there is nothing to show. Unlike the keys
                        // tab, there is no fallback to createdAt here.
                        if (key.isTrial || key.expiresAt.isNotBlank()) {
                            Text((if (key.isTrial) "пробный · " else "") + key.expiresAt.take(10),
                                color = BellazoTextSecondary, fontSize = 11.sp)
                        }
                    }
                    // The right-hand label only shows selection; the tap is handled by the whole
                    // row.
                    Text(if (selected) "выбран" else "выбрать", color = if (selected) BellazoGreen else BellazoMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
