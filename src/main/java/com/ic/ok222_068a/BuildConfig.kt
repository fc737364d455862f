package com.ic.ok222_068a

/** Build constants; Android's build would generate this class, Maven here has it written. */
object BuildConfig {
    const val DEBUG = false
}
