package com.cyvolin.chat

/** 红包信息 */
data class RpInfo(
  val pid: Long, val blessing: String, val count: Int, val amt: Double, val group: Boolean
)
