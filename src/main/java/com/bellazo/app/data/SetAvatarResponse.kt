/*
 * Serializable response model that carries a single avatar string.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

/**
 * A body without an avatar key still decodes, using the empty default.
 */
@Serializable
data class SetAvatarResponse(val avatar: String = "")
