package com.lormevik.dogagunlugu.ui.cloud

/**
 * Key function that yields null for every item; Nothing? allows no other result.
 */
internal object NotificationsTabNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
