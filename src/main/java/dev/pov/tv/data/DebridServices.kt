package dev.pov.tv.data

/**
 * The debrid services the app understands, as one ordered dispatch table.
 *
 * Order is the default preference order: the transfer services first, then the link debrids.
 */
object DebridServices {
    /**
     * The order must list every id that name() accepts, or name() throws for the missing one.
     */
    val IDS = listOf("offcloud", "torbox") + LinkDebrids.IDS

    /** Services that work as torrent transfers. */
    val TRANSFERS = setOf("offcloud", "torbox")

    fun name(id: String) = when (id) {
        "realdebrid" -> "Real-Debrid"
        "debridlink" -> "Debrid-Link"
        "alldebrid" -> "AllDebrid"
        "premiumize" -> "Premiumize"
        "offcloud" -> "Offcloud"
        "torbox" -> "TorBox"
        else -> error("Unknown debrid service.")
    }

    /**
     * Storage key names differ by service; this key is what connected() checks in the store.
     */
    fun credential(id: String) = when (id) {
        "offcloud" -> "offcloud.key"
        "torbox" -> "torbox.token"
        else -> "$id.key"
    }

    /**
     * Parses the stored ordering string. Ids that are not in `available` are dropped and
     * every service `available` names but the order omits is appended, in table order.
     *
     * Missing or corrupt data falls back to the legacy single-choice preference.
     */
    internal fun parsePriority(value: String, legacy: String, available: List<String> = IDS): List<String> {
        val saved = value.split(',').map { it.trim() }.filter { it in available }.distinct()
        val head = saved.ifEmpty {
            // When the legacy choice is not available, this falls back to torbox and then to the
            // first available id.
            listOf(legacy.takeIf { it in available } ?: "torbox".takeIf { it in available } ?: available.first())
        }
        // For example, with saved "alldebrid" and the table order, the result is alldebrid,
        // offcloud, torbox, and then the rest.
        return head + available.filter { it !in head }
    }

    fun priority(store: SecureStore): List<String> =
        parsePriority(store.get("playback.priority"), store.get("playback.service"))

    /** Connected services in play order. */
    fun connected(store: SecureStore): List<String> =
        priority(store).filter { store.has(credential(it)) }

    /** Writes the order and keeps the legacy preference -- the first *choice* -- in step. */
    fun setPriority(store: SecureStore, order: List<String>) {
        // The order must be a full permutation of IDS, so dropped or unknown ids fail here and are
        // never stored.
        require(order.size == IDS.size && order.toSet() == IDS.toSet())
        // Both keys are written in one putAll call, which keeps the legacy choice equal to the
        // head of the order.
        store.putAll(mapOf(
            "playback.priority" to order.joinToString(","),
            "playback.service" to order.first(),
        ))
    }

    /**
     * Returns [order] with the entry at [index] moved by [offset], or unchanged when that
     * would run off either end. Moves by one position only.
     */
    internal fun moved(order: List<String>, index: Int, offset: Int): List<String> {
        require(index in order.indices && offset in listOf(-1, 1))
        val target = index + offset
        if (target !in order.indices) return order.toList()
        // The entry is removed first, then inserted at target; for adjacent moves this is a swap.
        return order.toMutableList().apply { add(target, removeAt(index)) }
    }

    fun move(store: SecureStore, index: Int, offset: Int) = setPriority(store, moved(priority(store), index, offset))

    /** Moves [first] to the front, keeping the others in their stored order behind it. */
    fun prefer(store: SecureStore, first: String) {
        require(first in IDS)
        setPriority(store, listOf(first) + priority(store).filter { it != first })
    }
}
