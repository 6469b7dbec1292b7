/*
 * Shared global flow holding one nullable request string, initially null.
 */
package com.lormevik.dogagunlugu.ui.cloud

import kotlinx.coroutines.flow.MutableStateFlow

object CloudNav { val request = MutableStateFlow<String?>(null) }
