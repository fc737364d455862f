/*
 * Cleanup for a Compose DisposableEffect: when the effect leaves composition or restarts, it sets
 * both update-dialog fields on MainActivity to null.
 */
package com.ic.ok222_068a

import androidx.compose.runtime.DisposableEffectResult

class UpdateDialogDisposer(val activity : MainActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.showUpdateDialog = null
        activity.showKCUpdateDialog = null
    }
}
