/*
 * Filters entries by author id (all, null id, non-null id, or one exact id) and gives each filter
 * a string key.
 */
package com.lormevik.dogagunlugu.ui.components

sealed class OriginFilter {
    object All : OriginFilter()
    object Mine : OriginFilter()
    object Imported : OriginFilter()
    class Person(val authorId: String, val name: String) : OriginFilter()

    fun matches(authorId: String?): Boolean = when (this) {
        All -> true
        /**
         * Mine and Imported split every id exactly in two, null versus non-null.
         */
        Mine -> authorId == null
        Imported -> authorId != null
        is Person -> authorId == this.authorId
    }

    val key: String get() = when (this) {
        All -> "all"
        Mine -> "mine"
        Imported -> "imported"
        is Person -> "p:$authorId"
    }
}
