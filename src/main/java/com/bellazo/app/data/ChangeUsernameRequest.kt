package com.bellazo.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
//  ChangeUsernameRequest.kt
// ─────────────────────────────────────────────────────────────
@Serializable
data class ChangeUsernameRequest(val username: String)
