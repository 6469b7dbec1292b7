package com.lormevik.dogagunlugu.data

/**
 * Private to this file; holds the author and import fields.
 */
private class Origin(val authorId: String?, val authorName: String?, val importedAt: Long?)
