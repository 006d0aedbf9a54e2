// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which no registry serves: a
// device-level tunnel can't run here. Only the members that the app calls.
package org.amnezia.awg.backend

/** A refusal of the backend, with its reason. */
class BackendException(val reason: Reason, vararg val format: Any) :
    Exception("${reason.name}${if (format.isEmpty()) "" else format.joinToString(prefix = ": ")}") {

    enum class Reason { VPN_NOT_AUTHORIZED, TUNNEL_MISSING_CONFIG, UNKNOWN_KERNEL_MODULE_NAME }
}
