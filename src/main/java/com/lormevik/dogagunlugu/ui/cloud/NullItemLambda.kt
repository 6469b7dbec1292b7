package com.lormevik.dogagunlugu.ui.cloud

/** ShareSheet'teki bir başka items() çağrısının, her öğe için null dönen varsayılan lambda'sı. */
internal object NullItemLambda : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(ignored: Any?): Any? = null
}
