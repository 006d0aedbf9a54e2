/*
 * Runs one spin and writes the outcome into Compose state: an error clears spinning and shows the
 * message, while success stores the response and advances the target rotation.
 */
package com.bellazo.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bellazo.app.data.SpinResponse

suspend fun runRouletteSpin(
    onSpin: suspend (String, Int?) -> SpinResponse,
    amount: Int,
    prizeType: MutableState<String>,
    spinning: MutableState<Boolean>,
    resultText: MutableState<String>,
    spinRes: MutableState<SpinResponse?>,
    targetRotation: MutableFloatState,
    spinSeq: MutableIntState,
) {
    // The amount is sent only for the cash prize type; any other type sends null.
    val res = onSpin(prizeType.value, if (prizeType.value == "cash") amount else null)
    if (res.error != null) {
        spinning.value = false
        resultText.value = res.error
        return
    }
    // For example, from rotation 2250 with angle 45, the target becomes 2250 - 90 + 45 + 2160 =
    // 4365.
    spinRes.value = res
    // drops the current partial turn, then six extra full turns before stopping at the prize angle
    targetRotation.value = targetRotation.value - targetRotation.value % 360f + res.angle.toFloat() + 2160f
    spinSeq.value += 1
}
