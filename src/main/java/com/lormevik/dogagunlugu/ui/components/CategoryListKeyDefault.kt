package com.lormevik.dogagunlugu.ui.components

/**
 * Always returns null. The Nothing? type lets it fit any nullable-result lambda.
 */
object CategoryListKeyDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
