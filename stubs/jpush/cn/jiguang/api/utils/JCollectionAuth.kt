// Stand-in for the JPush push SDK: the privacy consent switch.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    @Volatile var granted = false
        private set

    fun setAuth(ctx: Context, auth: Boolean) { granted = auth }
}
