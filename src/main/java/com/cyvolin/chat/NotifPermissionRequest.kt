/*
 * Requests notification permission through the given launcher only when the runtime needs it.
 */
package com.cyvolin.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

/** 请求通知权限（Android 13+） */
internal fun requestNotificationPermission(activity: MainActivity, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // Skipped below API 33, where no runtime grant exists, and when already granted.
    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
