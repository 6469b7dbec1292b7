package com.lormevik.dogagunlugu.ui.cloud

// Varsayılan içerik türü: her satır için null.
internal object EventsPageNoContentType : (Any?) -> Any? {
    /**
     * Every row gets the same null content type, so all rows count as one kind for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
