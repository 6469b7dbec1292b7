/*
 * A named category with an icon and an optional parent uuid.
 */
package com.lormevik.dogagunlugu.data

class PCategory(val uuid: String, val name: String, val icon: String, val parentUuid: String?)
