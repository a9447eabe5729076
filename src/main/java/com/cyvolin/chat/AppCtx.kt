/*
 * Holds a process-wide Context; reading ctx before it is assigned throws.
 */
package com.cyvolin.chat

import android.content.Context

object AppCtx { lateinit var ctx: Context }
