/*
 * Builds three Settings sections: source add-ons, debrid accounts and the play order. Each row is
 * a button that writes to SecureStore and then calls refresh to redraw the page. Source-provider
 * edits go through change, which saves the new list and redraws, or shows a dialog when the save
 * is refused. Debrid rows key their labels and buttons on whether a credential is stored. Key
 * changes run in the background, while disconnects call the service's API directly. Play-order
 * rows move a service within DebridServices' priority and then redraw.
 */
package dev.pov.tv

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import dev.pov.tv.data.DebridServices
import dev.pov.tv.data.LinkDebrids
import dev.pov.tv.data.OffcloudApi
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SourceProviders
import dev.pov.tv.data.TorBoxApi
import java.net.URI

/** Settings: the source add-ons searched for sources, each switched on or off, added by address. */
internal fun MainActivity.sourceProviderSettings() {
    section("Source providers")
    val providers = SourceProviders(SecureStore(this))
    // A load that throws IllegalStateException shows its error and leaves the list empty, so only
    // the Add button is drawn.
    val saved = try {
        providers.load()
    } catch (e: IllegalStateException) {
        message(uiErrorMessage(e))
        emptyList()
    }
    saved.forEach { provider ->
        val host = runCatching { URI(provider.address).host }.getOrNull().orEmpty()
        // The host is parsed inside runCatching, so a malformed address shows an empty host
        // instead of stopping the page.
        buttons(
            button("${provider.name} · $host · ${if (provider.enabled) "On" else "Off"}", "provider:${provider.id}") {
                // The toggle maps `saved` as read for this drawing and flips only the entry with
                // the same id; change redraws, so the next click works on a fresh list.
                change { providers.save(saved.map { if (it.id == provider.id) it.copy(enabled = !it.enabled) else it }) }
            },
            button("Remove", "provider-remove:${provider.id}") { change { providers.save(saved - provider) } },
        )
    }
    buttons(button("Add a source provider") {
        // The address is asked first, then the name; create and save run only after both answers,
        // inside change, so a refused provider shows as a dialog.
        ask("Add-on address (its manifest URL)") { address ->
            ask("A name for this provider") { name -> change { providers.save(saved + SourceProviders.create(name, address)) } }
        }
    })
}

/** Settings: the debrid accounts; TorBox signs in with a code or a key, the others with a key. */
internal fun MainActivity.debridAccountSettings() {
    section("Debrid accounts")
    val store = SecureStore(this)
    DebridServices.IDS.forEach { id ->
        val name = DebridServices.name(id)
        // Whether a credential slot exists decides the label and whether Disconnect is offered.
        val connected = store.has(DebridServices.credential(id))
        val views = mutableListOf<View>(TextView(this).apply {
            text = "$name · ${if (connected) "Connected" else "Not connected"}"
            textSize = 15f
            setTextColor(theme.palette.text)
            minWidth = dp(250)
        })
        // Only torbox gets code sign-in. The dialog gets a runner that starts a new Thread per
        // task, plus the start, poll and cancel methods of one TorBoxApi instance.
        if (id == "torbox") views += button("Sign in with a code", "sign-in:torbox") {
            val api = TorBoxApi(store)
            DeviceAuthorizationDialog(this, name, { Thread(it).start() }, api::startDeviceAuth, api::pollDeviceAuth,
                onConnected = { refresh() }, onCancel = api::cancelDeviceAuth).show()
        }
        views += button(if (connected) "Change API key" else "Enter API key", "key:$id") {
            ask("$name API key") { key ->
                background({
                    // The key is stored off the UI thread. torbox and offcloud use their own APIs,
                    // and every other id goes to LinkDebrids by id. A failure shows a dialog;
                    // success redraws.
                    when (id) {
                        "torbox" -> TorBoxApi(store).setApiKey(key)
                        "offcloud" -> OffcloudApi(store).setApiKey(key)
                        else -> LinkDebrids(store).setKey(id, key)
                    }
                }, onError = { notice(uiErrorMessage(it)) }) { refresh() }
            }
        }
        // Disconnecting runs on the UI thread and redraws at once, unlike saving a key.
        if (connected) views += button("Disconnect", "disconnect:$id") {
            when (id) {
                "torbox" -> TorBoxApi(store).disconnect()
                "offcloud" -> OffcloudApi(store).disconnect()
                else -> LinkDebrids(store).disconnect(id)
            }
            refresh()
        }
        buttons(*views.toTypedArray())
    }
}

/** Settings: the order in which connected services are asked for a source. */
internal fun MainActivity.playOrderSettings() {
    section("Play order")
    val store = SecureStore(this)
    // The list index is the position that move works on; e.g. index 2 with -1 swaps it toward
    // position 1.
    val order = DebridServices.priority(store)
    order.forEachIndexed { index, id ->
        val name = DebridServices.name(id)
        val connected = if (store.has(DebridServices.credential(id))) " · Connected" else ""
        // Move up and Play first are disabled at index 0, and Move down at the last index.
        buttons(button("${index + 1}. $name$connected", "order:$id") {
            pick(name, listOf(
                PlayerSheetChoice("Move up", selectable = index > 0) { DebridServices.move(store, index, -1); refresh() },
                PlayerSheetChoice("Move down", selectable = index < order.lastIndex) { DebridServices.move(store, index, 1); refresh() },
                PlayerSheetChoice("Play first", selectable = index > 0) { DebridServices.prefer(store, id); refresh() },
            ))
        })
    }
}

// Applies a settings change and shows the page again; a refused change is explained.
private fun MainActivity.change(action: () -> Unit) {
    try {
        action()
        // Refresh runs only if action returns; an IllegalArgumentException skips it and shows a
        // dialog, and any other exception propagates.
        refresh()
    } catch (e: IllegalArgumentException) {
        notice(uiErrorMessage(e))
    }
}

/**
 * A plain message dialog whose OK button only closes it.
 */
private fun MainActivity.notice(text: String) {
    AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show()
}
