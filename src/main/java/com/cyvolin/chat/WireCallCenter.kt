/*
 * Inline wrapper that wires up CallCenter, called after each login.
 */
package com.cyvolin.chat

internal inline fun wireCallCenter() {
    CallCenter.wire()
}
