/*
 * Holds one contact entry decoded from JSON, mapping the "last" and "last_at" keys to longer
 * property names.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except username has a default, so JSON missing those keys still decodes.
 */
@Serializable
data class ContactDto(
    val username: String,
    val label: String = "",
    val avatar: String = "",
    @SerialName("last") val lastMessage: String = "",
    @SerialName("last_at") val lastTime: String = "",
    val unread: Long = 0,
    val type: String = "",
)
