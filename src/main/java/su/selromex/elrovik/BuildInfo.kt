package su.selromex.elrovik

/**
 * Build-time constants.
 */
object BuildInfo {
    const val VERSION_NAME: String = "0.1.0"

    /**
     * Kept as a String, so all twelve digits survive without overflowing Int or losing leading
     * zeros.
     */
    const val BUILD_NUMBER: String = "291120260144"

    /** Operator API base URL. */
    const val API_BASE_URL: String = "https://api.example"

    /** VK ID client id. */
    const val VKID_CLIENT_ID: String = "YOUR_VKID_CLIENT_ID"

    /** RuStore Push project id; empty disables RuStore Push. */
    const val RUSTORE_PROJECT_ID: String = ""

    /** Telegram bot username without "@". */
    const val TELEGRAM_BOT_USERNAME: String = "example_bot"
}
