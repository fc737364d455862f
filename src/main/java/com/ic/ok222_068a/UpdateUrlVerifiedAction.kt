/*
 * Holds a verified URL and, when run, suspends on MainActivity.checkLocalUpdate with that URL.
 */
package com.ic.ok222_068a

class UpdateUrlVerifiedAction(val activity : MainActivity, val url : String) {
    suspend fun run() {
        activity.checkLocalUpdate(url)
    }
}
