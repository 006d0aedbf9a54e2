package com.bellazo.app

import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.NotificationDto
import com.bellazo.app.data.BellazoApi

/**
 * Loads notifications and keeps only those newer than the last seen id
 * stored in [notifStore].
 */
suspend fun fetchFreshNotifications(notifStore: AuthStore): List<NotificationDto> {
    // Ids are compared as greater-than, so a notification whose id equals the stored last id is
    // dropped.
    val res = BellazoApi.notifications()
    val last = notifStore.getLastNotifId()
    return res.notifications.filter { it.id > last }
}
