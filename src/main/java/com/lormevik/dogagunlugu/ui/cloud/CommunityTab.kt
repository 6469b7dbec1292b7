/*
 * Defines three community tabs, each with its own display title.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal enum class CommunityTab(val title: String) { FEED("Akış"), PEOPLE("Kişiler"), NOTIFS("Bildirimler") }
