/*
 * One notification entry; every field has a default, so absent JSON keys still decode.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: Long = 0L,
    val text: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
