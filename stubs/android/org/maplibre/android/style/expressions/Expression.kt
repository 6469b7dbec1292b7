// Stand-in for the MapLibre Android SDK's renderer classes, which need native code that can't load
// here: an expression kept as its operator and arguments.
package org.maplibre.android.style.expressions

class Expression internal constructor(val operator: String, vararg val arguments: Any?) {
    companion object {
        /** Reads the named property of the feature being drawn. */
        @JvmStatic
        fun get(key: String) = Expression("get", key)
    }
}
