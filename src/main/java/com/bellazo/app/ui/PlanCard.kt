/*
 * Immutable value holder for one plan; equality compares all six fields.
 */
package com.bellazo.app.ui

data class PlanCard(
    val id: String,
    val name: String,
    val priceRub: Int,
    val period: String,
    val keys: Int,
    val features: String
)
