package com.bellazo.app.data

import kotlinx.serialization.Serializable

/** { "contacts": [ ... ] } — suhbatlar roʻyxati. */
@Serializable
data class ContactsResponse(
    val contacts: List<ContactDto> = emptyList(),
)
