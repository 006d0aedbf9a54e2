/*
 * Exception type connect uses to mark configuration parse failures.
 */
package com.bellazo.app.data

internal class VpnManagerError(message: String) : Exception(message)
