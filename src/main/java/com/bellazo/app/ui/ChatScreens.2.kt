package com.bellazo.app.ui

import androidx.compose.runtime.MutableState
import com.bellazo.app.data.FriendUserDto
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and coroutine launch helpers used by the chat list screen.

private fun getAddOpen(addOpenState: MutableState<Boolean>): Boolean = addOpenState.value

/**
 * Writing a MutableState value notifies Compose, so readers of this state recompose on change.
 */
private fun setAddOpen(addOpenState: MutableState<Boolean>, value: Boolean) {
    addOpenState.value = value
}

private fun getQuery(queryState: MutableState<String>): String = queryState.value

private fun setQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

private fun getResults(resultsState: MutableState<List<FriendUserDto>>): List<FriendUserDto> = resultsState.value

private fun setResults(resultsState: MutableState<List<FriendUserDto>>, value: List<FriendUserDto>) {
    resultsState.value = value
}

private fun getSearching(searchingState: MutableState<Boolean>): Boolean = searchingState.value

private fun setSearching(searchingState: MutableState<Boolean>, value: Boolean) {
    searchingState.value = value
}

private fun getAddMsg(addMsgState: MutableState<String>): String = addMsgState.value

// Not private: also written from the add-friend coroutine.
internal fun setAddMsg(addMsgState: MutableState<String>, value: String) {
    addMsgState.value = value
}

private fun getAddMsgIsErr(addMsgIsErrState: MutableState<Boolean>): Boolean = addMsgIsErrState.value

internal fun setAddMsgIsErr(addMsgIsErrState: MutableState<Boolean>, value: Boolean) {
    addMsgIsErrState.value = value
}

private fun getSentAnimation(sentAnimationState: MutableState<Boolean>): Boolean = sentAnimationState.value

internal fun setSentAnimation(sentAnimationState: MutableState<Boolean>, value: Boolean) {
    sentAnimationState.value = value
}

/**
 * Launches on the given scope and returns at once; the response runs in the coroutine built by
 * respondBlock1, so errors surface there, not here.
 */
private fun respondFirstOption(scope: CoroutineScope, onRespond: Function3<*, *, *, *>, r: FriendUserDto) {
    scope.launch(block = respondBlock1(onRespond, r))
}

/**
 * Same launch pattern as the first option, with the block built by respondBlock2.
 */
private fun respondSecondOption(scope: CoroutineScope, onRespond: Function3<*, *, *, *>, r: FriendUserDto) {
    scope.launch(block = respondBlock2(onRespond, r))
}

/**
 * Same launch pattern, with the block built by respondBlock3.
 */
private fun respondThirdOption(scope: CoroutineScope, onRespond: Function3<*, *, *, *>, r: FriendUserDto) {
    scope.launch(block = respondBlock3(onRespond, r))
}

/**
 * Passes all three message and animation states into the coroutine so it can report the outcome
 * after the call returns; the states must outlive this call.
 */
private fun addFriend(
    scope: CoroutineScope,
    onAddFriend: Function2<*, *, *>,
    u: FriendUserDto,
    addMsgState: MutableState<String>,
    addMsgIsErrState: MutableState<Boolean>,
    sentAnimationState: MutableState<Boolean>,
) {
    scope.launch(block = addFriendBlock(onAddFriend, u, addMsgState, addMsgIsErrState, sentAnimationState))
}
