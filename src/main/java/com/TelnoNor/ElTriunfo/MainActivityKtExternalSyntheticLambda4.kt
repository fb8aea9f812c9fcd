package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MainActivityKtExternalSyntheticLambda4(
    private val context: Context,
    private val str: String,
    private val scope: CoroutineScope,
    private val str2: String,
    private val str3: String,
    private val state: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured values in this exact order. The strings share one type and so do
        // the eight states, so a swap would still compile but pass the wrong value.
        return `MainMenu$lambda$503$lambda$502$lambda$501$lambda$488$lambda$487$lambda$485`(context, str, scope, str2, str3, state, state2, state3, state4, state5, state6, state7, state8)
    }
}
