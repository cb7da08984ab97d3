package dev.pov.tv

/** Settings: a section per area, each entry a button that opens its picker, dialog or page. */
internal fun MainActivity.settingsScreen() {
    SETTINGS_SECTIONS.forEach { it() }
    if (SETTINGS_SECTIONS.isEmpty()) message("There is nothing to set yet.")
}

// The sections in the order they are shown.
private val SETTINGS_SECTIONS: List<MainActivity.() -> Unit> = listOf(
    MainActivity::tmdbSettings,
    MainActivity::catalogAddonSettings,
    MainActivity::homeRowSettings,
    MainActivity::themeSettings,
    MainActivity::sourceProviderSettings,
    MainActivity::debridAccountSettings,
    MainActivity::trackerSettings,
    MainActivity::playOrderSettings,
    MainActivity::seekPreviewSettings,
    MainActivity::subtitleSettings,
    MainActivity::audioSettings,
    MainActivity::videoSettings,
)
