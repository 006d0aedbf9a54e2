/*
 * Drives the contacts screen through Compose and checks each result against BellazoApi as the
 * other user. Helpers save a session with AuthStore, relaunch, answer dialogs and send requests
 * through asUser. The first test searches for a friend and answers incoming requests one at a
 * time. The second test checks polling, sending, transfers, the read-only admin channel and a send
 * after logout.
 */
package com.bellazo.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.MessageDto
import com.bellazo.app.data.UserDto
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Friends and requests, then a conversation with messages and a transfer. */
class ChatTest : AppTest() {
    /**
     * Closes the app before saving the session, so the relaunch starts as the given user and opens
     * the contacts tab, whose admin entry shows it has loaded.
     */
    private fun openAs(user: AuthResponse) {
        closeApp()
        AuthStore(context).save(user.token, Json.encodeToString(UserDto.serializer(), user.user))
        launch()
        click("Связь")
        waitForText("Администрация BELLAZO")
    }

    /**
     * Restricts a text match to nodes inside a dialog, so a dialog button is not confused with the
     * same text behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The header's two icon buttons: 0 is back, 1 is add-friend. */
    private fun headerButton(index: Int) = compose.onAllNodes(hasClickAction())[index].performClick()

    /**
     * Sends the request with the sender's token through asUser, off the UI, so the receiving user
     * sees it as already waiting.
     */
    private fun request(from: AuthResponse, to: AuthResponse) = asUser(from.token) { BellazoApi.friendRequest(to.user.username) }

    @Test
    fun addFriendAcceptDeclineBlockAndBack() {
        val alice = newUser(newName("al"), session = false)
        // The "zq" prefix makes the two-letter search below find bob.
        val bob = newUser("zq" + newName("b"), session = false)
        val eve = newUser(session = false)
        request(eve, bob)
        openAs(alice)
        headerButton(1)
        waitForText("Добавить друга")
        // A one-letter query shows neither "ничего не найдено" nor "поиск…" after a second, so no
        // search runs until a second letter is typed.
        inDialog("логин").performTextReplacement("z")
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(shows("ничего не найдено") || shows("поиск…"))
        // The field now shows "z", so it is found by that text; "zq" matches bob's name prefix.
        inDialog("z").performTextReplacement("zq")
        compose.mainClock.advanceTimeBy(1_000)
        waitForText(bob.user.username)
        inDialog(bob.user.username).performClick()
        waitForText("${bob.user.username} добавлен")
        inDialog("Закрыть").performClick()
        waitForText("заявка отправлена")

        // Bob accepts; declines and blocks two others.
        val carol = newUser(session = false)
        val dave = newUser(session = false)
        request(carol, bob)
        request(dave, bob)
        openAs(bob)
        waitForText(alice.user.username)
        // Counts the accept buttons on screen, one for each pending request.
        val pending = { compose.onAllNodes(hasText("принять")).fetchSemanticsNodes().size }
        // Eve's request was answered elsewhere: the refused answer leaves the list to the next reload.
        asUser(bob.token) { BellazoApi.friendRespond(eve.user.username, "decline") }
        // Four requests are listed (alice, eve, carol, dave). After 6 s of clock the list reloads,
        // and it holds three only if this click changed nothing, leaving alice, carol and dave.
        compose.onAllNodes(hasText("принять"))[0].performClick()
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitUntil(10_000) { pending() == 3 }
        // Each pair is a button to press and the number of requests left: accept leaves 2, decline
        // leaves 1, block leaves 0.
        for ((action, left) in listOf("принять" to 2, "отклонить" to 1, "блок" to 0)) {
            // The buttons are locked while the previous answer and its reloads run.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(action) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText(action))[0].performClick()
            compose.waitUntil(10_000) { pending() == left }
        }
        // Bob's server lists must agree with the screen: no requests left, and only alice added as
        // a contact, on both sides, next to admin.
        assertEquals(emptyList<String>(), asUser(bob.token) { BellazoApi.friendRequests() }.requests.map { it.username })
        assertEquals(listOf("admin", alice.user.username), asUser(bob.token) { BellazoApi.contacts() }.contacts.map { it.username })
        assertEquals(listOf("admin", bob.user.username), asUser(alice.token) { BellazoApi.contacts() }.contacts.map { it.username })
        waitForText(alice.user.username)

        // Header button 0 goes back to the main screen, recognised by its connect button.
        headerButton(0)
        waitForText("ПОДКЛЮЧИТЬ")
    }

    @Test
    fun conversationSendTransferAndChannel() {
        val alice = newUser(newName("al"), session = false)
        val bob = newUser(newName("bo"), session = false)
        request(alice, bob)
        asUser(bob.token) {
            BellazoApi.friendRespond(alice.user.username, "accept")
            BellazoApi.sendMessage(alice.user.username, "hi from bob")
        }
        // Alice gets 100 ₽, held as 10_000 in the balance units checked further down.
        topUp(alice.token, 100)
        openAs(alice)
        click(bob.user.username)
        waitForText("hi from bob")
        asUser(bob.token) { BellazoApi.sendMessage(alice.user.username, "are you there") }
        // Bob's second message arrives with no action in the app; 3 s of clock lets the
        // conversation poll fetch it.
        compose.mainClock.advanceTimeBy(3_000)
        waitForText("are you there")

        val sent = { asUser(bob.token) { BellazoApi.messages(alice.user.username) }.messages.size }
        // Sending with an empty field must add nothing: the server still counts two messages.
        compose.onNodeWithContentDescription("отправить").performClick()
        compose.waitForIdle()
        assertEquals(2, sent())
        type("сообщение…", "hello bob")
        compose.onNodeWithContentDescription("отправить").performClick()
        waitForText("hello bob")
        assertEquals(3, sent())

        click("перевести")
        // Submitting an empty amount shows the allowed range of 1 to 999999.
        inDialog("перевести").performClick()
        waitForText("укажи сумму от 1 до 999999")
        // 500 ₽ is more than alice's 100 ₽, so the server refuses with its detail text.
        inDialog("сумма от 1 до 999999").performTextReplacement("500")
        inDialog("перевести").performClick()
        waitForText("недостаточно средств")
        // The field now shows "500", so it is found by that text and changed to 5.
        inDialog("500").performTextReplacement("5")
        inDialog("перевести").performClick()
        waitForText("успех: перевод отправлен")
        // Balances are in hundredths: alice 10_000 − 500 = 9_500, bob 0 + 500 = 500.
        assertEquals(9_500L, asUser(alice.token) { BellazoApi.balance() }.balance)
        assertEquals(500L, asUser(bob.token) { BellazoApi.balance() }.balance)
        inDialog("Отмена").performClick()

        headerButton(0)
        click("Администрация BELLAZO")
        waitForText("добро пожаловать в BELLAZO")
        waitForText("канал только для чтения")
        val shown = mutableStateOf(listOf<MessageDto>())
        // Calling sendChatMessage directly for peer "admin" returns the read-only text and leaves
        // the shown list empty, so nothing is appended for a refused channel send.
        assertEquals("канал только для чтения", asUser(alice.token) { sendChatMessage("hi", mutableStateOf("admin"), shown) })
        assertEquals(emptyList<MessageDto>(), shown.value)

        // A send that the server refuses (the session has ended) is reported, not a crash.
        headerButton(0)
        click(bob.user.username)
        // The logout ends alice's session on the server while the screen stays open, so the next
        // send is refused; two back steps then reach the screen asking to log in.
        asUser(alice.token) { BellazoApi.logout() }
        type("сообщение…", "lost")
        compose.onNodeWithContentDescription("отправить").performClick()
        headerButton(0)
        headerButton(0)
        waitForText("нужно войти")
    }
}
