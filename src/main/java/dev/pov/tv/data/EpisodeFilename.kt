/*
 * Picks which video file in a multi-file transfer to play for a movie or an episode, using only
 * file names. Both choices and select first drop non-video files and sample or extra files. They
 * then compare episode tags parsed by episodes and a normalized name from filenameKey against the
 * source title. Either one throws IllegalStateException with a user-facing message when nothing
 * fits or the pick is ambiguous. choices returns a list and rejects negative or conflicting ids,
 * while select returns a single file; the object keeps no mutable state beyond its compiled
 * regexes.
 */
package dev.pov.tv.data

object EpisodeFilename {
    /**
     * The match is anchored at the end, so it tests the file type here and, in filenameKey, strips
     * only the final extension.
     */
    private val videoExtension =
        Regex("""(?i)\.(mkv|mp4|m4v|avi|mov|ts|m2ts|mts|webm|mpg|mpeg|wmv|flv)$""")
    /**
     * Rejects names with a sample, featurette or proof token between separators, anything under an
     * extras or trailers folder, and names ending in a separator plus trailer and an extension.
     */
    private val sample =
        Regex("""(?i)(?:^|[/\\ ._-])(?:sample|featurette|proof)(?:[/\\ ._-]|$)|(?:^|[/\\])(?:extras|trailers)[/\\]|[ ._-]trailer\.[a-z0-9]+$""")
    /**
     * Group 1 is the season, group 2 the first episode, and group 3 the raw run of further
     * episodes such as -E05 or E03E04, which tailEpisode then walks.
     */
    private val seasonEpisode =
        Regex("""(?i)(?:^|[^a-z0-9])s(\d{1,2})[ ._-]*e(\d{1,3})((?:(?:[ ._-]*(?:-|to)[ ._-]*e?\d{1,3})|(?:[ ._-]*e\d{1,3}))*)""")
    /**
     * Matches the 1x02 form with an optional -04 end; the lookahead keeps a longer digit run from
     * matching only in part.
     */
    private val crossEpisode =
        Regex("""(?i)(?:^|[^a-z0-9])(\d{1,2})x(\d{1,3})(?:[ ._-]*-[ ._-]*(\d{1,3}))?(?=$|[^0-9])""")
    /**
     * Group 1 captures a range end after a dash or "to", and group 2 a further episode written
     * with a leading e.
     */
    private val tailEpisode =
        Regex("""(?i)(?:[ ._-]*(?:-|to)[ ._-]*e?(\d{1,3}))|(?:[ ._-]*e(\d{1,3}))""")

    fun choices(
        files: List<VideoCandidate>,
        sourceTitle: String,
        identity: PlaybackIdentity,
    ): List<VideoCandidate> {
        // Negative ids are excluded only here; select keeps them.
        val playable = files.filter {
            it.id >= 0 && videoExtension.containsMatchIn(it.name) && !sample.containsMatchIn(it.name)
        }
        if (playable.isEmpty()) {
            throw IllegalStateException("This transfer does not contain a playable video file yet.")
        }
        // Entries that share an id but are not equal mean that an id does not name a single file.
        val conflictingIds = playable
            .groupBy { it.id }
            .filterValues { grouped -> grouped.distinct().size > 1 }
        if (conflictingIds.isNotEmpty()) {
            throw IllegalStateException(
                "TorBox returned conflicting video file identifiers. Refresh the cloud folder before selecting a file.",
            )
        }
        val uniqueById = playable.distinctBy { it.id }
        // Any type other than movie takes the episode path.
        if (identity.type != "movie") {
            val exact = uniqueById.filter {
                identity.season to identity.episode in episodes(it.name)
            }
            // Every file tagged with the wanted episode is returned, so a pack with two copies
            // gives two choices.
            if (exact.isNotEmpty()) return exact
            val title = filenameKey(sourceTitle)
            val titleMatches = uniqueById.filter {
                filenameKey(it.name) == title && !isExplicitMismatch(it.name, identity.season, identity.episode)
            }
            if (titleMatches.size == 1) return titleMatches
            // This is reached only when the lone file has no episode tag, because a matching tag
            // would have returned above.
            val singleAmbiguousPack = uniqueById.size == 1 &&
                !isExplicitMismatch(uniqueById[0].name, identity.season, identity.episode)
            if (singleAmbiguousPack) {
                return uniqueById
            }
            // Separates a pack made only of other episodes from one that also holds untagged
            // files.
            if (uniqueById.all { isExplicitMismatch(it.name, identity.season, identity.episode) }) {
                throw IllegalStateException("This source contains a different episode. Choose another source.")
            }
            throw IllegalStateException(
                "This pack's episode files could not be matched safely. Select the correct file and identify its episode from TorBox Cloud.",
            )
        }
        // Movies get every unique playable file without any name checks.
        return uniqueById
    }

    fun preferredId(files: List<VideoCandidate>, sourceTitle: String): Long? {
        val title = filenameKey(sourceTitle)
        // Returns null when no file, or more than one file, normalizes to the source title's key.
        return files.singleOrNull { filenameKey(it.name) == title }?.id
    }

    fun select(files: List<VideoCandidate>, sourceTitle: String, identity: PlaybackIdentity): VideoCandidate {
        val playable = files.filter {
            videoExtension.containsMatchIn(it.name) && !sample.containsMatchIn(it.name)
        }
        if (playable.isEmpty()) {
            throw IllegalStateException("This transfer does not contain a playable video file yet.")
        }
        val title = filenameKey(sourceTitle)
        val sourceMatches = playable.filter { filenameKey(it.name) == title }
        // A unique title match wins unless a series request finds other episodes tagged in its
        // name.
        if (sourceMatches.size == 1 && (identity.type != "series" ||
                !isExplicitMismatch(sourceMatches[0].name, identity.season, identity.episode))
        ) {
            return sourceMatches[0]
        }
        if (identity.type == "series") {
            val matches = playable.filter { identity.season to identity.episode in episodes(it.name) }
            if (matches.size == 1) return matches[0]
            if (matches.size > 1) {
                throw IllegalStateException(
                    "This pack has multiple files for the selected episode. Choose another source or select the file from TorBox Cloud.",
                )
            }
        }
        // With no title or episode match, only a lone video is accepted.
        if (playable.size != 1) {
            throw IllegalStateException(
                "This pack contains multiple videos and the correct file could not be identified safely. Choose another source or select a file from TorBox Cloud.",
            )
        }
        val onlyVideo = playable[0]
        if (identity.type == "series" &&
            isExplicitMismatch(onlyVideo.name, identity.season, identity.episode)
        ) {
            throw IllegalStateException("This source contains a different episode. Choose another source.")
        }
        return onlyVideo
    }

    fun isExplicitMismatch(name: String, season: Int, episode: Int): Boolean {
        val occurrences = episodes(name)
        // Untagged names never count as mismatches; for example, Show.S01E03.mkv mismatches season
        // 1 episode 2, but plain Show.mkv does not.
        return occurrences.isNotEmpty() && season to episode !in occurrences
    }

    private fun filenameKey(value: String): String {
        // For example, dir/Show.Name.S01E02.mkv becomes "show name s01e02", so differences in case
        // and punctuation are ignored.
        val leaf = value.substringAfterLast('/').substringAfterLast('\\')
        return videoExtension.replace(leaf, "")
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }

    // Episode ranges are expanded only when they span at most 100 episodes.
    private fun episodes(name: String): Set<Pair<Int, Int>> {
        // Collects every season and episode pair named in the file; hits from both patterns merge
        // in the set.
        val result = mutableSetOf<Pair<Int, Int>>()
        for (match in seasonEpisode.findAll(name)) {
            val season = match.groupValues[1].toInt()
            var previous = match.groupValues[2].toInt()
            result += season to previous
            // For example, S01E02-E04E06 adds (1,2), then the range up to 4, then 6 from the
            // e-form tail.
            for (tail in tailEpisode.findAll(match.groupValues[3])) {
                val value = tail.groupValues[1].toIntOrNull()
                if (value != null) {
                    // A backward or oversized range adds none of its episodes, yet its end still
                    // becomes previous for the next tail.
                    if (value in previous..previous + 100) {
                        for (episode in previous..value) result += season to episode
                    }
                    previous = value
                } else {
                    previous = tail.groupValues[2].toInt()
                    result += season to previous
                }
            }
        }
        // For example, Show 2x05-07 adds (2,5) through (2,7), while a bare 2x05 adds only (2,5).
        for (match in crossEpisode.findAll(name)) {
            val season = match.groupValues[1].toInt()
            val first = match.groupValues[2].toInt()
            val last = match.groupValues[3].toIntOrNull() ?: first
            if (last in first..first + 100) {
                for (episode in first..last) result += season to episode
            }
        }
        return result
    }
}
