/*
 * Disposal result for a Compose DisposableEffect: when the effect leaves composition or restarts,
 * it removes the given lifecycle observer from the owner's lifecycle.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
                    override fun dispose() = lifecycleOwner.lifecycle
                        .removeObserver(observer)
                }
