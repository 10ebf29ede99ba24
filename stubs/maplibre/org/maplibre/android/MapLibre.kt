// Stand-in for MapLibre's Android renderer entry point (org.maplibre.android.MapLibre), not the real
// SDK: its native library cannot load under Robolectric. Only the member the app calls.
package org.maplibre.android

import android.content.Context

object MapLibre {
    /** The real one sets up the renderer once; nothing needs setting up here. */
    fun getInstance(context: Context): MapLibre = this
}
