package com.lormevik.dogagunlugu.ui.cloud

// Varsayılan içerik türü: her satır için null.
internal object EventsPageNoKey : (Any?) -> Any? {
    /**
     * Every row gets the same null content type, so all rows count as one kind for reuse.
     */
    override fun invoke(p1: Any?): Any? = null
}
