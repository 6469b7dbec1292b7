/*
 * Holds a named, colored area: its points as one String, an alert mode and a creation time.
 */
package com.lormevik.dogagunlugu.data

class PArea(val uuid: String, val name: String, val color: Int, val points: String, val alertMode: Int, val createdAt: Long)
