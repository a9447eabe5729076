package com.cyvolin.chat

/**
 * Inline wrapper, so each call site calls CallCenter.wire directly.
 */
private inline fun wireCallCenter() {
    CallCenter.wire()
}
