/*
 * Hosts the app's Compose UI in one activity and routes VPN connects through the system VPN
 * consent screen when the manager needs it. AppRoot picks one screen at a time: login, then
 * payment, history, roulette, an open chat, and finally the tabbed main view. Navigation is plain
 * state held in AppRoot rather than a navigation library. While the user is logged in, coroutine
 * effects poll the backend: notifications every 8 seconds, contacts and friend requests every 5
 * seconds on the chat list, and messages every 2.5 seconds in an open chat. Account, key and VPN
 * data come from MainViewModel's state flow.
 */
package com.bellazo.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.ContactDto
import com.bellazo.app.data.FriendUserDto
import com.bellazo.app.data.HistoryItemDto
import com.bellazo.app.data.MessageDto
import com.bellazo.app.data.NotifHelper
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState
import com.bellazo.app.ui.BellazoBackground
import com.bellazo.app.ui.BellazoTheme
import com.bellazo.app.ui.ChatListScreen
import com.bellazo.app.ui.ChatScreen
import com.bellazo.app.ui.HistoryScreen
import com.bellazo.app.ui.KeysScreen
import com.bellazo.app.ui.LoginScreen
import com.bellazo.app.ui.MainViewModel
import com.bellazo.app.ui.PaymentScreen
import com.bellazo.app.ui.ProfileScreen
import com.bellazo.app.ui.RouletteScreen
import com.bellazo.app.ui.VpnScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Holds the (link, label) pair waiting for VPN consent. It is set only when a permission
     * intent must be shown, and cleared only after a RESULT_OK connect, so a refused dialog leaves
     * it in place until the next request overwrites it.
     */
    private var pendingConnect: Pair<String, String>? = null

    /**
     * A getter, so the application is read on each access; the cast throws if the Application is
     * not a BellazoApp.
     */
    private val vpnManager: VpnManager get() = (application as BellazoApp).vpnManager

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. Only RESULT_OK consumes pendingConnect.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The pair destructures as link first, label second, matching the argument order of
            // connect.
            pendingConnect?.let { (link, label) ->
                vpnManager.connect(link, label)
                pendingConnect = null
            }
        }
    }

    /**
     * Registered at construction like the VPN launcher; nothing in the app branches on the result.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — we still work */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel exists before the polling loop in AppRoot can post its first notification.
        NotifHelper.ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            BellazoTheme {
                // Connects right away, or asks for VPN permission first and connects once granted
                val onRequestConnect: (Pair<String, String>) -> Unit = remember(this) {
                    { config: Pair<String, String> ->
                        val permIntent = vpnManager.requestVpnPermission()
                        // A non-null intent means consent is still needed, so the connect is
                        // deferred to the launcher callback; null connects straight away.
                        if (permIntent != null) {
                            // Stored before launching so that the result callback can find the
                            // config.
                            pendingConnect = config
                            vpnPermissionLauncher.launch(permIntent)
                        } else {
                            vpnManager.connect(config.first, config.second)
                        }
                    }
                }
                // AppRoot only gets this callback from the activity; every other action goes
                // through the view model or direct API calls.
                AppRoot(
                    onVpnPermissionRequest = onRequestConnect
                )
            }
        }
    }
}

/**
 * Builds the whole UI from view-model state plus local state. Several LaunchedEffect loops refresh
 * that local state from BellazoApi on Dispatchers.IO and write it back on the composition's
 * dispatcher.
 */
@Composable
fun AppRoot(onVpnPermissionRequest: (Pair<String, String>) -> Unit) {
    val vm: MainViewModel = viewModel(factory = MainViewModel.Factory)
    val uiState by vm.state.collectAsState()
    // The tab index, the open chat peer, the payment URL and the roulette flag use
    // rememberSaveable, so they survive recreation; the lists and flags below use plain remember
    // and reload.
    val tab = rememberSaveable { mutableIntStateOf(TAB_VPN) }
    val chatPeer = rememberSaveable { mutableStateOf<String?>(null) }
    val paymentUrl = rememberSaveable { mutableStateOf<String?>(null) }
    val rouletteOpen = rememberSaveable { mutableStateOf(false) }
    val contacts = remember { mutableStateOf(listOf<ContactDto>()) }
    val messages = remember { mutableStateOf(listOf<MessageDto>()) }
    val chatLoading = remember { mutableStateOf(false) }
    val peerAvatar = remember { mutableStateOf("") }
    var historyOpen by remember { mutableStateOf(false) }
    var historyItems by remember { mutableStateOf(listOf<HistoryItemDto>()) }
    var historyLoading by remember { mutableStateOf(false) }
    val incomingRequests = remember { mutableStateOf(listOf<FriendUserDto>()) }
    var requestsBusy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val notifStore = remember { AuthStore(context.applicationContext) }
    // Уведомления: опрашиваем бэк и постим системные.
    LaunchedEffect(uiState.loggedIn) {
        if (!uiState.loggedIn) return@LaunchedEffect
        // Contacts and requests load once at login, even when the chat list is not showing.
        loadContacts(contacts)
        loadRequests(incomingRequests)
        while (true) {
            // The first notification check comes 8 seconds after login, not right away.
            delay(8000)
            try {
                // Only notifications newer than the stored lastNotifId are kept, so each one
                // is posted once even across restarts, as long as lastNotifId is advanced after
                // posting.
                val fresh = withContext(Dispatchers.IO) { fetchFreshNotifications(notifStore) }
                // Worked example: fresh ids 1005 and 2003 post under NOTIF_ID_BASE+5 and
                // NOTIF_ID_BASE+3, and 2003 is stored. Ids 5 and 1005 share a slot, so the later
                // one replaces the earlier on screen.
                if (fresh.isNotEmpty()) {
                    fresh.forEach { n ->
                        NotifHelper.show(context, "BELLAZO", n.text, NotifHelper.NOTIF_ID_BASE + (n.id % 1000).toInt())
                    }
                    notifStore.setLastNotifId(fresh.maxOf { it.id })
                }
            } catch (_: Exception) { }
        }
    }

    // Keyed on login, tab and peer, so any change cancels the loop. It runs only while the chat
    // list itself is visible: the chat tab with no peer open.
    LaunchedEffect(uiState.loggedIn, tab.intValue, chatPeer.value) {
        if (!uiState.loggedIn) return@LaunchedEffect
        if (tab.intValue != TAB_CHAT || chatPeer.value != null) return@LaunchedEffect
        while (true) {
            loadContacts(contacts)
            loadRequests(incomingRequests)
            // Each cycle loads first and then waits, so switching to the chat list refreshes right
            // away.
            delay(5_000)
        }
    }
    // Restarts whenever the peer changes. Setting it to null makes the new run return, which stops
    // polling. loggedIn is checked only when a run starts.
    LaunchedEffect(chatPeer.value) {
        if (chatPeer.value == null || !uiState.loggedIn) return@LaunchedEffect
        while (true) {
            try {
                // A failed fetch keeps the last messages and avatar shown, and the next try comes
                // 2.5 seconds later.
                val res = withContext(Dispatchers.IO) { BellazoApi.messages(chatPeer.value!!) }
                peerAvatar.value = res.peerAvatar
                messages.value = res.messages
            } catch (_: Exception) { /* tolerate transient */ }
            delay(2_500)
        }
    }

    // Read through the app singleton; the ?. at the connect check tolerates a null manager.
    val vpn = BellazoApp.instance.vpnManager

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BellazoBackground)
            .safeDrawingPadding()
    ) {
        // The first true condition wins. An open payment URL hides history, roulette and chat, and
        // any of those hides the tabs and the bottom bar.
        if (!uiState.loggedIn) {
            // The error value __vpn_permission__ is filtered out here and on the keys tab, but
            // VpnScreen gets the error unfiltered.
            LoginScreen(
                loading = uiState.loading,
                error = uiState.error?.takeIf { it != "__vpn_permission__" },
                onLogin = vm::login,
                onRegister = { u, p, promo -> vm.register(u, p, promo) },
            )
        } else if (paymentUrl.value != null) {
            // onDone clears the URL and refreshes account data. onBack only clears it, so the
            // balance stays stale until another refresh.
            PaymentScreen(
                url = paymentUrl.value!!,
                onDone = {
                    paymentUrl.value = null
                    vm.viewModelScope.launch { vm.refreshAll() }
                },
                onBack = { paymentUrl.value = null },
            )
        } else if (historyOpen) {
            // Keyed on historyOpen, so it runs each time the history screen enters composition and
            // refetches. A failure shows an empty list rather than an error.
            LaunchedEffect(historyOpen) {
                historyLoading = true
                try { historyItems = withContext(Dispatchers.IO) { BellazoApi.walletHistory() }.history }
                catch (_: Exception) { historyItems = emptyList() }
                historyLoading = false
            }
            HistoryScreen(items = historyItems, loading = historyLoading, onBack = { historyOpen = false })
        } else if (rouletteOpen.value) {
            RouletteScreen(
                balance = uiState.balance,
                onSpin = vm::spinNow,
                onBack = { rouletteOpen.value = false },
            )
        } else if (chatPeer.value != null) {
            // Only the peer named "admin" is shown as a channel.
            ChatScreen(
                peer = chatPeer.value!!,
                peerAvatar = peerAvatar.value,
                messages = messages.value,
                loading = chatLoading.value,
                isChannel = chatPeer.value == "admin",
                onSend = { text ->
                    vm.viewModelScope.launch {
                        // The list is reloaded only after the send returns. If sendMessage throws,
                        // the reload is skipped and the reason becomes the app's error.
                        try {
                            withContext(Dispatchers.IO) { BellazoApi.sendMessage(chatPeer.value!!, text) }
                            messages.value = withContext(Dispatchers.IO) { BellazoApi.messages(chatPeer.value!!).messages }
                        } catch (e: Exception) {
                            // Only ApiException messages reach the user; any other exception is
                            // replaced by the fixed fallback text.
                            vm.updateError((e as? BellazoApi.ApiException)?.message ?: "не удалось отправить сообщение")
                        }
                    }
                },
                onBack = { chatPeer.value = null },
                onTransfer = { to, stars ->
                    withContext(Dispatchers.IO) { transferFunds(to, stars) }
                    vm.refreshAll()
                },
            )
        } else {
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                // weight(1f) gives the tab content all the space left after the bottom bar's own
                // height.
                Box(modifier = Modifier.weight(1f)) {
                    when (tab.intValue) {
                        // onConnect does nothing if no key is selected.
                        TAB_VPN -> VpnScreen(
                            vpnState = uiState.vpnState,
                            activeKeyName = uiState.activeKeyName,
                            selectedKeyName = uiState.selectedKeyName,
                            user = uiState.user,
                            keys = uiState.keys,
                            keysLoading = uiState.keysLoading,
                            error = uiState.error,
                            onSelectKey = vm::selectKey,
                            onConnect = {
                                vm.selectedKey()?.let { key ->
                                    if (vpn?.isServicePrepared() == false) {
                                        // An unprepared service sends the key through the
                                        // activity's consent flow. Otherwise the view model
                                        // connects it directly.
                                        onVpnPermissionRequest(key.name to key.config)
                                    } else {
                                        vm.connectSelected()
                                    }
                                }
                            },
                            onDisconnect = vm::disconnect,
                            onRefreshKeys = vm::refreshAll,
                        )
                        TAB_KEYS -> KeysScreen(
                            user = uiState.user,
                            keys = uiState.keys,
                            loading = uiState.keysLoading,
                            balance = uiState.balance,
                            canCreate = uiState.canCreateKey,
                            hasSubscription = uiState.hasSubscription,
                            keyLimitTotal = uiState.keyLimitTotal,
                            keyLimitExisting = uiState.keyLimitExisting,
                            actionBusy = uiState.actionBusy,
                            error = uiState.error?.takeIf { it != "__vpn_permission__" },
                            onRefresh = vm::refreshAll,
                            onCreateKey = { name -> vm.createKey(name) },
                            onDeleteKey = vm::deleteKey,
                            onClaimTrial = vm::claimTrial,
                            onOpenShop = vm::buyPlan,
                            onOpenRoulette = { rouletteOpen.value = true },
                        )
                        // The bottom bar is hidden on this tab, so onBack is the only way back to
                        // the VPN tab.
                        TAB_CHAT -> ChatListScreen(
                            contacts = contacts.value,
                            loading = chatLoading.value,
                            incomingRequests = incomingRequests.value,
                            requestsBusy = requestsBusy,
                            onOpenChat = { chatPeer.value = it },
                            onBack = { tab.intValue = TAB_VPN },
                            onSearch = { q -> withContext(Dispatchers.IO) { searchFriends(q) }.users },
                            onAddFriend = { u -> withContext(Dispatchers.IO) { sendFriendRequest(u) } },
                            onRespond = { username, action ->
                                requestsBusy = true
                                try {
                                    // If friendRespond throws, both reloads are skipped and the
                                    // exception leaves the lambda. The finally block still clears
                                    // the busy flag.
                                    withContext(Dispatchers.IO) {
                                        BellazoApi.friendRespond(username, action)
                                    }
                                    loadRequests(incomingRequests)
                                    loadContacts(contacts)
                                } finally {
                                    // Runs on success and on failure, so the request buttons are
                                    // never left disabled.
                                    requestsBusy = false
                                }
                            },
                        )
                        TAB_PROFILE -> ProfileScreen(
                            user = uiState.user,
                            balance = uiState.balance,
                            vpnConnected = uiState.vpnState == VpnState.CONNECTED,
                            onLogout = vm::logout,
                            onTopup = { stars ->
                                vm.viewModelScope.launch {
                                    // Any exception from createPayment is dropped silently, and no
                                    // screen changes.
                                    try {
                                        val res = withContext(Dispatchers.IO) { createPayment(stars) }
                                        // A non-empty URL opens PaymentScreen for checkout. An
                                        // empty one means nothing to open, so account data is just
                                        // refreshed.
                                        if (res.paymentUrl.isNotEmpty()) {
                                            paymentUrl.value = res.paymentUrl
                                        } else {
                                            vm.refreshAll()
                                        }
                                    } catch (_: Exception) {
                                    }
                                }
                            },
                            onOpenPayment = { paymentUrl.value = it },
                            onCheckPayment = { vm.viewModelScope.launch { reconcileWithError(vm) } },
                            onOpenHistory = { historyOpen = true },
                            onSetAvatar = vm::setAvatar,
                            onChangeUsername = { n, onSuccess -> vm.changeUsername(n, onSuccess) },
                        )
                    }
                }
                // The bar is hidden on the chat tab, which leaves the chat list full height.
                if (uiState.loggedIn && tab.intValue != TAB_CHAT) {
                    BottomBar(
                        current = tab.intValue,
                        onSelect = { tab.intValue = it },
                    )
                }
            }
        }
    }
}

/**
 * Shared by the login effect, the chat-list poll and onRespond. Only the network call moves to IO;
 * the state write happens on the caller's dispatcher.
 */
private suspend fun loadContacts(contacts: MutableState<List<ContactDto>>) {
    try {
        val res = withContext(Dispatchers.IO) { BellazoApi.contacts() }
        contacts.value = res.contacts
    } catch (_: Exception) { /* keep previous */ }
}

/**
 * Same pattern as loadContacts: on any failure the previous request list stays.
 */
private suspend fun loadRequests(incomingRequests: MutableState<List<FriendUserDto>>) {
    try {
        val res = withContext(Dispatchers.IO) { BellazoApi.friendRequests() }
        incomingRequests.value = res.requests
    } catch (_: Exception) { /* keep previous */ }
}

/**
 * Draws one clickable column per tab and reports the tapped tab index through onSelect; the
 * current tab is shown white and semibold.
 */
@Composable
private fun BottomBar(current: Int, onSelect: (Int) -> Unit) {
    // The order of this list is the left-to-right order on screen; each entry pairs a tab index
    // with its label and icon.
    val items = listOf(
        TAB_VPN to ("Сеть" to Icons.Filled.Bolt),
        TAB_KEYS to ("Ключи" to Icons.Filled.Key),
        TAB_CHAT to ("Связь" to Icons.Filled.ChatBubbleOutline),
        TAB_PROFILE to ("Профиль" to Icons.Filled.PersonOutline),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF080808))
            .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { (idx, pair) ->
            val (label, icon) = pair
            // Matching is by index, so a current value outside 0 to 3 leaves every item
            // unselected.
            val selected = idx == current
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onSelect(idx) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) Color.White else Color(0xFF4A4A4A),
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = label,
                    color = if (selected) Color.White else Color(0xFF4A4A4A),
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * The tab indices are saved as plain Ints by rememberSaveable; TAB_VPN is the starting tab.
 */
private const val TAB_VPN = 0
private const val TAB_KEYS = 1
private const val TAB_CHAT = 2
private const val TAB_PROFILE = 3
