package com.bellazo.app.ui

import com.bellazo.app.data.SetAvatarResponse
import com.bellazo.app.data.BellazoApi

/**
 * The avatar string is forwarded unchanged to BellazoApi.setAvatar.
 */
suspend fun setAvatarRequest(avatar: String): SetAvatarResponse =
    BellazoApi.setAvatar(avatar)
