package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.SettingsRepository

/** Silinen kategoriyi filtreden çıkarır. */
fun removeCategoryFromFilter(filter: Set<Int>, category: CategoryEntity) =
    SettingsRepository.setCategoryFilter(filter - category.id)
