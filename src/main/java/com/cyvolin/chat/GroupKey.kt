/*
 * Builds a group key by prefixing "g" to the id, so id 7 gives "g7".
 */
package com.cyvolin.chat

private val GroupKey: (Group) -> String = { "g${it.id}" }
