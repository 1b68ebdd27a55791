/*
 * Holds one connection's identity and running counters, with @JvmField exposing every property as
 * a plain field to the Java code. Identity values stay fixed, while allowed, reason, domain, byte
 * counts and endedAt are written as the flow goes on.
 */
package unnamed

import java.util.UUID

/**
 * One flow as the engine tracks it and the journal stores it. A null eventId gets a fresh random
 * id. endedAt stays 0 while the flow is live.
 */
class FlowRecord(
    @JvmField val startedAt: Long,
    @JvmField val uid: Int,
    @JvmField val appKey: String,
    @JvmField val packages: List<String>,
    @JvmField val attribution: String,
    @JvmField val protocol: Int,
    @JvmField val dstIp: String,
    @JvmField val dstPort: Int,
    @JvmField val network: String,
    @JvmField var allowed: Boolean,
    @JvmField var reason: String,
    @JvmField var domain: String?,
    eventId: String? = null
) {
    @JvmField val eventId: String = eventId ?: UUID.randomUUID().toString()
    @JvmField var endedAt: Long = 0
    @JvmField var dirMask: Int = 0
    @JvmField var bytesUp: Long = 0
    @JvmField var bytesDown: Long = 0
    @JvmField var droppedUp: Long = 0
    @JvmField var droppedDown: Long = 0
    @JvmField var note: String? = null

    /**
     * Setting endedAt to any nonzero time marks the flow finished.
     */
    fun isActive(): Boolean = endedAt == 0L
}
