package dev.pov.tv

import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity

/** The sources of a movie or an episode. */
internal fun MainActivity.openSources(item: MediaItemData, identity: PlaybackIdentity) {
    push { message("Sources for ${identity.title} come in a later version.") }
}
