/*
 * Declares three mode values, NONE, FOLLOW and COMPASS, with ordinals 0 to 2.
 */
package com.lormevik.dogagunlugu.ui.components

enum class FollowState { NONE, FOLLOW, COMPASS }
