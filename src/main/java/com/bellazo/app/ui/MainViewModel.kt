/*
 * Holds the app's session and screen state in one UiState flow, and turns user actions into server
 * calls and VPN commands. Each action launches in viewModelScope, runs its request on the IO
 * dispatcher and then copies the result into _state. A failure becomes error text: the
 * ApiException message when there is one, and a fixed fallback otherwise. A saved token and user
 * are restored at construction, and logins, registrations and refreshes write them back to
 * AuthStore. VPN status arrives through a listener that init registers on the shared VpnManager
 * and onCleared removes.
 */
package com.bellazo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bellazo.app.BellazoApp
import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.KeyDto
import com.bellazo.app.data.SpinResponse
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.BellazoApi.ApiException
import com.bellazo.app.data.UserDto
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class MainViewModel(private val store: AuthStore) : ViewModel() {

    companion object {
        /**
         * Builds a MainViewModel with an AuthStore on the application context whatever modelClass
         * is passed, so the caller supplies no constructor arguments.
         */
        val Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(AuthStore(BellazoApp.instance.applicationContext)) as T
        }
    }

    /**
     * Internal rather than private, so code in the same module can write the state directly; every
     * writer here replaces the whole value with a copy.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * ignoreUnknownKeys lets stored or served user JSON with extra fields still decode into
     * UserDto.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Kept so that onCleared can remove it from the app-wide VPN manager. */
    private val vpnListener: (VpnState) -> Unit = { state ->
        viewModelScope.launch { _state.value = _state.value.copy(vpnState = state, activeKeyName = VpnManager.get()?.activeKeyName ?: _state.value.activeKeyName) }
    }

    init {
        // A session is restored only when both the token and the stored user are non-empty;
        // otherwise the state stays at the default UiState.
        val token = store.getToken()
        val userJson = store.getUserJson()
        if (!token.isNullOrEmpty() && !userJson.isNullOrEmpty()) {
            try {
                // Decoding runs before the token is set, so a stored user that fails to decode
                // leaves BellazoApi.token untouched, and the catch clears the store.
                val user = json.decodeFromString<UserDto>(userJson)
                // The token is set on BellazoApi before refreshAll, because every call it starts is
                // sent with this token.
                BellazoApi.token = token
                _state.value = UiState(
                    loggedIn = true, user = user,
                    selectedKeyName = BellazoApp.instance.vpnManager.getSelectedKeyName(),
                )
                refreshAll()
            } catch (e: Exception) {
                store.clear()
            }
        }

        // Берём VpnManager.get(), а если его нет — инстанцию из BellazoApp.
        val mgr = VpnManager.get() ?: BellazoApp.instance.vpnManager
        // Runs whether or not a session was restored, copying the current VPN state into whichever
        // UiState the branch above produced; the listener is attached after this read, so later
        // changes arrive through it.
        _state.value = _state.value.copy(vpnState = mgr.state, activeKeyName = mgr.activeKeyName)
        mgr.setStateListener(vpnListener)
    }

    /**
     * Removes the same lambda instance that init registered, which is why vpnListener is kept as a
     * field.
     */
    override fun onCleared() {
        (VpnManager.get() ?: BellazoApp.instance.vpnManager).removeStateListener(vpnListener)
    }

    /**
     * Shared tail of login and register: the token goes on BellazoApi first so the refreshAll
     * started last is sent with it, and the user is saved to the store as JSON.
     */
    private fun applyAuth(res: AuthResponse) {
        BellazoApi.token = res.token
        store.save(res.token, json.encodeToString(UserDto.serializer(), res.user))
        _state.value = _state.value.copy(loggedIn = true, user = res.user, loading = false, error = null)
        refreshAll()
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            // loading stays true until applyAuth or the catch clears it.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val res = withContext(Dispatchers.IO) { requestLogin(username, password) }
                applyAuth(res)
            } catch (e: Exception) {
                // Only an ApiException's message reaches the user; any other exception, such as a
                // network failure, shows the fixed connection message.
                _state.value = _state.value.copy(loading = false, error = (e as? ApiException)?.message ?: "не удалось подключиться к серверу")
            }
        }
    }

    fun register(username: String, password: String, promo: String?) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // A null promo is sent as an empty string.
                val res = withContext(Dispatchers.IO) { registerRequest(username, password, promo.orEmpty()) }
                applyAuth(res)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = (e as? ApiException)?.message ?: "не удалось подключиться к серверу")
            }
        }
    }

    /**
     * The server logout runs first; only after it returns are the VPN disconnected, the token and
     * store cleared and every field, VPN fields included, reset to UiState's defaults.
     */
    fun logout() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { requestLogout() }
            VpnManager.get()?.disconnect()
            BellazoApi.token = null
            store.clear()
            _state.value = UiState()
        }
    }

    /**
     * Fire-and-forget wrapper for callers outside a coroutine; the actions below call
     * refreshAllSuspend directly, so they wait for the reload before clearing actionBusy.
     */
    fun refreshAll() {
        viewModelScope.launch {
            refreshAllSuspend()
        }
    }

    private suspend fun refreshAllSuspend() {
        _state.value = _state.value.copy(keysLoading = true, error = null)
        try {
            // refreshAll runs on the IO dispatcher and returns three results that are destructured at
            // once; if any one of them fails, the catch below leaves every previous field
            // unchanged except keysLoading and error.
            val (me, keysRes, bal) = withContext(Dispatchers.IO) { com.bellazo.app.ui.refreshAll() }
            // The stored user is rewritten with the current token, and an empty string is saved
            // when the token is null.
            store.save(BellazoApi.token.orEmpty(), json.encodeToString(UserDto.serializer(), me))
            val keys = keysRes.keys
            // The previous selection survives only if it is non-blank and still names a key;
            // otherwise the first key is taken. Example: keys A and B with selection C give A, and
            // an empty key list gives an empty name.
            _state.value = _state.value.copy(
                user = me,
                keys = keys,
                selectedKeyName = _state.value.selectedKeyName.takeIf { name -> name.isNotBlank() && keys.any { it.name == name } } ?: keys.firstOrNull()?.name.orEmpty(),
                balance = bal.balance,
                canCreateKey = keysRes.limit.canCreate,
                hasSubscription = keysRes.limit.hasSubscription,
                keyLimitExisting = keysRes.limit.existing,
                keyLimitTotal = keysRes.limit.allowedTotal,
                keysLoading = false,
            )
            // сохраняем конфиг выбранного ключа в VpnManager
            val selected = _state.value.selectedKeyName
            // Pushes the resolved key's name and config to the VpnManager, so its saved selection
            // matches the list after each successful refresh.
            if (selected.isNotBlank()) _state.value.keys.firstOrNull { it.name == selected }?.let { BellazoApp.instance.vpnManager.saveSelectedKey(it.name, it.config) }
        } catch (e: Exception) {
            // Previous keys, balance and user stay as they were; only the loading flag and the
            // error change.
            _state.value = _state.value.copy(keysLoading = false, error = (e as? ApiException)?.message ?: "не удалось загрузить данные")
        }
    }

    /**
     * Changes only the selection and the VpnManager's saved key; an active connection is left as
     * it is.
     */
    fun selectKey(key: KeyDto) {
        _state.value = _state.value.copy(selectedKeyName = key.name)
        BellazoApp.instance.vpnManager.saveSelectedKey(key.name, key.config)
    }

    /**
     * Falls back to the first key when the selected name matches none, so it returns null only for
     * an empty key list.
     */
    fun selectedKey(): KeyDto? = _state.value.keys.firstOrNull { it.name == _state.value.selectedKeyName } ?: _state.value.keys.firstOrNull()

    fun connectSelected() {
        val key = selectedKey()
        if (key == null) { _state.value = _state.value.copy(error = "сначала выбери ключ"); return }
        if (key.config.isNullOrBlank()) { _state.value = _state.value.copy(error = "у ключа нет конфигурации"); return }
        // Если VPN-разрешение ещё не выдано — вместо обычной ошибки кладём спец-маркер.
        val mgr = VpnManager.get() ?: BellazoApp.instance.vpnManager
        // The marker string in error separates a missing VPN permission from the readable error
        // texts, and connect is not called in that case.
        if (!mgr.isServicePrepared()) {
            _state.value = _state.value.copy(error = "__vpn_permission__")
            return
        }
        mgr.connect(key.name, key.config)
    }

    /**
     * Acts only on VpnManager.get(); when that returns null, nothing is disconnected.
     */
    fun disconnect() { VpnManager.get()?.disconnect() }

    fun toggleConnect() {
        // CONNECTED disconnects, and CONNECTING is ignored so a second tap does not start another
        // connect. Any other state connects the selected key.
        if (_state.value.vpnState == VpnState.CONNECTED) disconnect() else if (_state.value.vpnState != VpnState.CONNECTING) connectSelected()
    }

    /**
     * A null name is passed on to requestCreateKey unchanged.
     */
    fun createKey(name: String? = null) {
        viewModelScope.launch {
            // actionBusy holds the name of the running action and is cleared in finally, whether the
            // action succeeds or fails.
            _state.value = _state.value.copy(error = null, actionBusy = "create")
            try {
                withContext(Dispatchers.IO) { requestCreateKey(name) }
                // refreshAllSuspend catches its own failures, so a failed reload shows its own
                // error, while this catch sees only failures of the create request.
                refreshAllSuspend()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось создать ключ")
            } finally {
                _state.value = _state.value.copy(actionBusy = null)
            }
        }
    }

    fun deleteKey(key: KeyDto) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null, actionBusy = "delete")
            try {
                // The server id is clientId when that is non-blank, otherwise id; for example, a
                // clientId of "" sends id.
                withContext(Dispatchers.IO) { requestDeleteKey(key.clientId?.takeIf(String::isNotBlank) ?: key.id) }
                // Disconnects only when the deleted key is the one the VPN is using, and does so
                // before the refresh reloads the list.
                if (key.name == _state.value.activeKeyName) disconnect()
                refreshAllSuspend()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось удалить ключ")
            } finally {
                _state.value = _state.value.copy(actionBusy = null)
            }
        }
    }

    fun claimTrial() {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null, actionBusy = "trial")
            try {
                // при любой ошибке первой попытки делаем повторную
                try {
                    withContext(Dispatchers.IO) { requestClaimTrial() }
                    refreshAllSuspend()
                } catch (first: Exception) {
                    withContext(Dispatchers.IO) { requestClaimTrialRetry() }
                    refreshAllSuspend()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    error = (e as? ApiException)?.message
                        ?: "не удалось получить пробный ключ, проверь интернет и нажми ещё раз"
                )
            } finally {
                _state.value = _state.value.copy(actionBusy = null)
            }
        }
    }

    /**
     * Ends with a full refresh, since the balance, subscription flag and key limits all come from
     * refreshAllSuspend.
     */
    fun buyPlan(plan: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null, actionBusy = "buy")
            try {
                withContext(Dispatchers.IO) { requestBuyPlan(plan) }
                refreshAllSuspend()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось купить тариф")
            } finally {
                _state.value = _state.value.copy(actionBusy = null)
            }
        }
    }

    /**
     * Unlike the key actions, there is no full refresh: only balance is replaced with the value
     * the server returns, and onSuccess receives that same value on the main dispatcher.
     */
    fun transfer(toUsername: String, amount: Long, onSuccess: (Long) -> Unit = {}) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null)
            try {
                val res = withContext(Dispatchers.IO) { transferRequest(toUsername, amount) }
                _state.value = _state.value.copy(balance = res.balance)
                onSuccess(res.balance)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось перевести")
            }
        }
    }

    fun setAvatar(avatar: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null)
            try {
                val res = withContext(Dispatchers.IO) { setAvatarRequest(avatar) }
                // If no user is loaded, the server's change is reflected in neither the state nor
                // the store.
                _state.value.user?.let { u ->
                    val newUser = u.copy(avatar = res.avatar)
                    _state.value = _state.value.copy(user = newUser)
                    store.save(BellazoApi.token.orEmpty(), json.encodeToString(UserDto.serializer(), newUser))
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось обновить иконку")
            }
        }
    }

    fun changeUsername(name: String, onSuccess: (String) -> Unit = {}) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null)
            try {
                withContext(Dispatchers.IO) { requestChangeUsername(name) }
                // onSuccess runs even when no user is in state, since it sits outside the let.
                _state.value.user?.let { u ->
                    val newUser = u.copy(username = name)
                    _state.value = _state.value.copy(user = newUser)
                    store.save(BellazoApi.token.orEmpty(), json.encodeToString(UserDto.serializer(), newUser))
                }
                onSuccess(name)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = (e as? ApiException)?.message ?: "не удалось изменить логин")
            }
        }
    }

    /**
     * Lets the UI set or clear error directly, for example by passing null after a message is
     * shown.
     */
    fun updateError(msg: String?) { _state.value = _state.value.copy(error = msg) }

    /**
     * Errors are not thrown to the caller and not written to state; they come back as a
     * SpinResponse that carries only the error text.
     */
    suspend fun spinNow(prizeType: String?, amount: Int?): SpinResponse {
        return try {
            // A null prizeType is sent as an empty string; amount is passed as given, null
            // included.
            val resp = withContext(Dispatchers.IO) { spinRequest(prizeType.orEmpty(), amount) }
            // On success any earlier error is cleared and the balance replaced; a failure leaves
            // the state untouched.
            _state.value = _state.value.copy(error = null, balance = resp.balance)
            resp
        } catch (e: Exception) {
            SpinResponse(error = (e as? ApiException)?.message ?: "не удалось крутить рулетку")
        }
    }
}
