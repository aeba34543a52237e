/*
 * Packs everything onPinEntered needs into an object that is itself a (String) -> Unit, so a
 * screen can be handed a single PIN callback. Invoking it forwards the stored scope, context, API,
 * preferences, shared states and nav controller along with the entered PIN.
 */
package app.lanrivia.companion.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.data.StoreApi
import app.lanrivia.companion.data.StorePreferences
import kotlinx.coroutines.CoroutineScope

class PinEntryHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: StoreApi,
    private val prefs: StorePreferences,
    private val pinBusy: MutableState<Boolean>,
    private val pinError: MutableState<String?>,
    private val updateState: MutableState<UpdateCheckState>,
    private val savedStores: State<List<SavedStore>?>,
    private val navController: NavHostController,
) : (String) -> Unit {
    /**
     * Returns whatever onPinEntered returns, which must be Unit to satisfy the function type.
     */
    override fun invoke(pin: String) = onPinEntered(
        scope = scope,
        context = context,
        api = api,
        prefs = prefs,
        pinBusy = pinBusy,
        pinError = pinError,
        updateState = updateState,
        savedStores = savedStores,
        navController = navController,
        pin = pin,
    )
}
