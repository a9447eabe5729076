// Stand-in for the JPush push SDK (not served here): keeps a registration id and the alias on
// this device, and tells the app's receiver its registration id, so the app's push code runs.
// No push service is reached; a push reaches the device as the broadcast JPushMessageReceiver reads.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import cn.jpush.android.service.JPushMessageReceiver
import java.util.UUID

object JPushInterface {
    private var debug = false
    private var regId = ""
    /** The alias last set through setAlias, or null after deleteAlias. */
    var alias: String? = null
        private set

    fun setDebugMode(on: Boolean) { debug = on }

    fun init(ctx: Context) {
        if (regId.isNotEmpty()) return
        regId = UUID.randomUUID().toString().replace("-", "").take(19)
        ctx.sendBroadcast(Intent(JPushMessageReceiver.ACTION).setPackage(ctx.packageName)
            .putExtra(JPushMessageReceiver.REGISTRATION_ID, regId))
    }

    fun getRegistrationID(ctx: Context): String = regId

    fun setAlias(ctx: Context, sequence: Int, alias: String) { this.alias = alias }

    fun deleteAlias(ctx: Context, sequence: Int) { alias = null }
}
