package com.lormevik.dogagunlugu.data

/**
 * Holds the author and import fields.
 */
internal class Origin(val authorId: String?, val authorName: String?, val importedAt: Long?)
