package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.widget.Toast

/** Su kaynağı / barınak verisini onClearPois ile temizler ve toast gösterir. */

suspend fun clearPoisData(
    onClearPois: suspend () -> Unit,
    context: Context,
) { onClearPois(); Toast.makeText(context, "Su kaynakları / barınaklar temizlendi", Toast.LENGTH_SHORT).show() }
