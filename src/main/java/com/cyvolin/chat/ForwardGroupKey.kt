/*
 * Builds a group's selection key by prefixing its id with g, so id 42 gives g42.
 */
package com.cyvolin.chat

internal object ForwardGroupKey : (Group) -> String {
    override fun invoke(group: Group): String = "g${group.id}"
}
