/*
 * Wraps the notification list; an absent key decodes as an empty list.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(
    val notifications: List<NotificationDto> = emptyList()
)
