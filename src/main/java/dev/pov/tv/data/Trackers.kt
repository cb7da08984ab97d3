/*
 * Holds the tracker choice in SecureStore under KEY; selected, select and outboxKey each fold any
 * id other than SIMKL, including a missing value, into WETRAKR.
 */
package dev.pov.tv.data

/** The two trackers POV can connect and the choice between them. */
object Trackers {
    const val SIMKL = "simkl"
    const val WETRAKR = "wetrakr"
    const val KEY = "tracker.service"

    fun selected(store: SecureStore): String = when (store.get(KEY)) {
        SIMKL -> SIMKL
        else -> WETRAKR
    }

    fun select(store: SecureStore, id: String) {
        store.put(KEY, when (id) {
            SIMKL -> SIMKL
            else -> WETRAKR
        })
    }

    fun outboxKey(id: String): String = when (id) {
        SIMKL -> "simkl.pending"
        else -> "wetrakr.pending"
    }
}
