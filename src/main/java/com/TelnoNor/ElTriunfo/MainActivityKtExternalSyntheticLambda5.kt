package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MainActivityKtExternalSyntheticLambda5(
    private val context: Context,
    private val str: String,
    private val str2: String,
    private val str3: String,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // The scope comes after the three strings here. The five states share one type, so
        // reordering them would silently feed the wrong state to the target.
        return `MainMenu$lambda$503$lambda$502$lambda$501$lambda$488$lambda$487$lambda$486`(context, str, str2, str3, scope, state, state2, state3, state4, state5)
    }
}
