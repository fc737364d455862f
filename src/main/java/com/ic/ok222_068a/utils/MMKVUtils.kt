package com.ic.ok222_068a.utils

import com.tencent.mmkv.MMKV

/**
 * String values in MMKV; [mmkv] null means the default instance.
 */
object MMKVUtils {

    fun putString(key: String, value: String, mmkv: MMKV? = null) {
        (mmkv ?: MMKV.defaultMMKV()).encode(key, value)
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return MMKV.defaultMMKV().decodeString(key, defaultValue) ?: defaultValue
    }
}
