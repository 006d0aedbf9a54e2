/*
 * Serializable request body holding one avatar string, sent to set a user's avatar.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SetAvatarRequest(
    val avatar: String,
)
