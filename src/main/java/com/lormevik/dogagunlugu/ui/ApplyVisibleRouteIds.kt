/*
 * Stores as visible only route ids found in both sets.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.SettingsRepository

/**
 * Example: visible {1, 2} with ids {2, 3} saves {2}.
 */
fun applyVisibleRouteIds(visible: Set<Int>, ids: Set<Int>) =
    SettingsRepository.setVisibleRouteIds(visible intersect ids)
