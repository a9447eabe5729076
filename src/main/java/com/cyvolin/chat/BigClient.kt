package com.cyvolin.chat

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** OkHttp client with long timeouts for large transfers. */
internal val bigClient by lazy {
    // Read and write timeouts limit idle time between bytes, not the whole transfer, so long
    // downloads and uploads can still finish.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build()
}
