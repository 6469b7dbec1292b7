package com.lormevik.dogagunlugu.ui.cloud

/**
 * Content type that is null for every item; Nothing? allows no other result.
 */
internal object NotificationsTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
