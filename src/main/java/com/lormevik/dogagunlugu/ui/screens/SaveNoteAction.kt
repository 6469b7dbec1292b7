/*
 * Saves a draft through the view model and reports the outcome to the user. savingNote is reset to
 * false as soon as saveNote returns, whatever the result. A non-null result closes the editor,
 * gives haptic feedback and posts a snackbar message through showMessage on scope. A null result
 * posts a retry message instead.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.ui.MapViewModel
import com.lormevik.dogagunlugu.ui.NoteDraft
import kotlinx.coroutines.CoroutineScope

internal class SaveNoteAction(
    private val vm: MapViewModel,
    private val draft: NoteDraft,
    private val view: View,
    private val savingNote: MutableState<Boolean>,
    private val editor: MutableState<EditorState?>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) { suspend operator fun invoke() {
                                val saved = vm.saveNote(draft)
                                savingNote.value = false
                                if (saved != null) {
                                    // Messages follow a priority: uncopied media first, then a new
                                    // or existing note by existingId; e.g. failedMedia 2 on a new
                                    // note still reports the two files.
                                    editor.value = null
                                    // Başarı titreşimi.
                                    view.performHapticFeedback(
                                        HapticFeedbackConstants.VIRTUAL_KEY
                                    )
                                    // Kopyalanamayan dosya sayısı bildirilir.
                                    showMessage(
                                        scope, snackbar,
                                        if (saved.failedMedia > 0)
                                            "Not kaydedildi ama " +
                                                "${saved.failedMedia} dosya " +
                                                "kopyalanamadı"
                                        else if (draft.existingId == null)
                                            "Not kaydedildi"
                                        else "Not güncellendi"
                                    )
                                } else {
                                    // Null means the save failed, so the editor state is kept and
                                    // the draft stays open for another try.
                                    showMessage(
                                        scope, snackbar,
                                        "Not kaydedilemedi, tekrar dene"
                                    )
                                }
                            } }
