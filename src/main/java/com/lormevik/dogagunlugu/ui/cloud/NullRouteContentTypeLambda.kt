package com.lormevik.dogagunlugu.ui.cloud

/** Rota listesinin items() çağrısındaki, her öğe için null dönen varsayılan lambda. */
internal object NullRouteContentTypeLambda : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(ignored: Any?): Any? = null
}
