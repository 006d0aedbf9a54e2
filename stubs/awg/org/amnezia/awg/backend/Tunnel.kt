// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which no registry serves: a
// device-level tunnel can't run here. Only the members that the app calls.
package org.amnezia.awg.backend

/** A named tunnel that the backend raises and lowers. */
interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String

    /** Called by the backend after it changed this tunnel's state. */
    fun onStateChange(newState: State)
}
