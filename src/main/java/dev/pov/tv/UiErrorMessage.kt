/*
 * Picks display text for an error: only messages from ApiException, IllegalStateException or
 * IllegalArgumentException are used, and blank, over-700-character, URL-bearing or credential-like
 * text becomes a generic retry message instead.
 */
package dev.pov.tv

import dev.pov.tv.data.ApiException

/** Shows the error's own message only when it cannot expose diagnostics or secrets. */
internal fun uiErrorMessage(error: Exception): String {
    val text = (error as? ApiException)?.message
        ?: (error as? IllegalStateException)?.message
        ?: (error as? IllegalArgumentException)?.message
        ?: ""
    val sensitive = Regex(
        "https?://|Bearer\\s|access_token|refresh_token|client_secret|api_key|" +
            "(?:token|password|client_id)\\s*[:=]",
        RegexOption.IGNORE_CASE,
    )
    return if (text.isBlank() || text.length > 700 || sensitive.containsMatchIn(text)) {
        "This request could not be completed. Check your connection and try again."
    } else {
        text
    }
}
