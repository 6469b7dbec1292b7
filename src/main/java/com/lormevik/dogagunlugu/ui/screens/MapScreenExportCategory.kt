/*
 * Exports the given category's package by id through BackupManager and passes back the resulting
 * File or null.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.CategoryEntity
import java.io.File

internal suspend fun exportCategory(context: Context, category: CategoryEntity): File? {
    return BackupManager.exportCategoryPackage(context, category.id)
}
