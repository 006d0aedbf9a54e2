/*
 * Serializable pair of username and action strings; neither has a default, so decoding needs both
 * fields.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRespondRequest(
    val username: String,
    val action: String
)
