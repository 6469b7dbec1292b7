/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.lormevik.dogagunlugu.ui.components

internal object RoutesListNullContentType : (Any?) -> String? {

    public override fun invoke(it: Any?): Nothing? {
        return null
    }
}
