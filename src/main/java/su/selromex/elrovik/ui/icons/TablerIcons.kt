package su.selromex.elrovik.ui.icons

/**
 * Icon art by name: SVG path data on a 24×24 grid, drawn by TablerIcon (components/Common.kt),
 * outlined, or filled for names ending in "-filled". Each name has its own plain geometric shape as
 * a placeholder for the missing art. Equipment and readiness icons come by name from the server's
 * knowledge data.
 */
object TablerIcons {
    val paths: Map<String, List<String>> = mapOf(
        // app navigation and map controls
        "map-2" to listOf("M4 4h16v16h-16z"),                                               // square
        "inbox" to listOf("M4 6v12h16v-12"),                                                // open tray
        "car" to listOf("M3 9h18v7h-18z"),                                                  // wide bar
        "user" to listOf("M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0"),                           // circle
        "plus" to listOf("M12 5v14M5 12h14"),                                               // cross
        "minus" to listOf("M5 12h14"),                                                      // line
        "current-location" to listOf("M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M12 2v4M12 18v4M2 12h4M18 12h4"), // crosshair
        "message-chatbot" to listOf("M4 5h16v11h-9l-4 4v-4h-3z"),                           // speech bubble
        "help" to listOf("M12 3l9 9-9 9-9-9z"),                                             // diamond
        "microphone" to listOf("M9 6a3 3 0 0 1 6 0v6a3 3 0 0 1 -6 0z"),                     // upright capsule
        "send" to listOf("M4 4l16 8-16 8 4-8z"),                                            // arrowhead
        // equipment and readiness
        "link" to listOf("M3 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M13 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0"), // two rings
        "battery-charging" to listOf("M3 8h15v8h-15zM21 11v2"),                             // cell with terminal
        "gas-station" to listOf("M6 4h8v16h-8zM14 8l4 3v6"),                                // upright block with hose
        "wheel" to listOf("M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0"), // concentric rings
        "tools" to listOf("M5 5l14 14M19 5l-14 14"),                                        // diagonal cross
        "air-balloon" to listOf("M6 9a6 6 0 1 0 12 0a6 6 0 1 0 -12 0M12 15v6"),             // circle on a stick
        "car-crane" to listOf("M6 20v-16h12v6M3 20h18"),                                    // gallows
        "flashlight" to listOf("M7 3h10l-3 7v11h-4v-11z"),                                  // funnel
        "first-aid-kit" to listOf("M4 6h16v14h-16zM12 10v6M9 13h6"),                        // box with cross
        "shovel" to listOf("M12 3v12M9 15h6l-3 6z"),                                        // stick with blade
        "snowflake" to listOf("M12 3v18M4.2 7.5l15.6 9M4.2 16.5l15.6 -9"),                  // asterisk
        "bolt" to listOf("M13 3l-8 11h6l-1 7 8-11h-6z"),                                    // zigzag
        "triangle-filled" to listOf("M12 4l9 16h-18z"),                                     // triangle
        "gauge" to listOf("M3 17a9 9 0 0 1 18 0M12 17l4-5"),                                // dial with needle
    )
}
