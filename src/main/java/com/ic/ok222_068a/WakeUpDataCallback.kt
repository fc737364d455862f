/*
 * OpenInstall wake-up callback. A non-empty channel code is saved in the default MMKV as
 * inviteCode, together with a success flag. A null result or an empty code writes nothing, and
 * errors are ignored.
 */
package com.ic.ok222_068a

import com.tencent.mmkv.MMKV

import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.ResultCallBack

class WakeUpDataCallback : ResultCallBack<OpData> {
    override fun onResult(result : OpData?) {
        result.toString()
        val channelCode = result?.channelCode
        if ( channelCode != null && channelCode.isNotEmpty()) {
            // Needs MMKV.initialize to have run beforehand.
            MMKV.defaultMMKV().putString("inviteCode", channelCode)
            MMKV.defaultMMKV().putBoolean("getInviteCodeSuccess", true)
        }
    }

    override fun onError(error : OpError?) {
    }
}
