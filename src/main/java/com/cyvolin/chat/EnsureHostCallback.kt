package com.cyvolin.chat

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Records the first candidate host that answers successfully and releases the latch.
internal class EnsureHostCallback(
    private val winner: AtomicReference<String>,
    private val candidate: String,
    private val latch: CountDownLatch
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // compareAndSet lets only the first success record its host and count down once; use
        // closes every response, including later ones.
        response.use { if (it.isSuccessful && winner.compareAndSet(null, candidate)) latch.countDown() }
    }
    override fun onFailure(call: Call, e: IOException) { /* failed candidates are ignored */ }
}
