/*
 * Key function that returns null for any item it receives.
 */
package com.lormevik.dogagunlugu.ui.components

object RouteDetailItemsDefaultKey : Function1<Any?, Unit?> {
    override fun invoke(item: Any?): Unit? = null
}
