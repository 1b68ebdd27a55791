/*
 * Keeps network flow records in a Room database and answers queries about them, as one
 * process-wide object. init must run first; until then writes and pruning are dropped, and each
 * query calls back at once with an empty list, zero or all-zero totals. Inserts, updates, queries
 * and deletes are all queued on one daemon thread, so they run in the order they were submitted.
 * Callbacks are invoked on that thread, not on the caller's. Two private mappers turn records into
 * rows and back, storing the package list as newline-joined text.
 */
package com.mitetro.net.journal

import android.content.Context
import androidx.room.Room
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import unnamed.AppStatsListener
import unnamed.FlowRecord

object FlowJournal {
    private const val DB_NAME = "mitetro-net-journal.db"
    private const val DEFAULT_RETENTION_DAYS = 30L

    data class Totals(
        val allowed: Long = 0,
        val blocked: Long = 0,
        val uploaded: Long = 0,
        val downloaded: Long = 0
    )

    data class AppStats(
        val uploaded: Long = 0,
        val downloaded: Long = 0,
        val blocked: Long = 0
    )

    private lateinit var db: FlowDatabase
    /**
     * One worker thread keeps database work in submission order, so an insert queued before a
     * query is visible to it. Being a daemon, the thread does not keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mitetro-journal").apply { isDaemon = true }
    }

    @Synchronized
    fun init(context: Context) {
        // Repeated calls are no-ops, and @Synchronized keeps two racing callers from building two
        // databases. The application context is used so the database does not hold on to a
        // shorter-lived context.
        if (::db.isInitialized) return
        db = Room.databaseBuilder(
            context.applicationContext,
            FlowDatabase::class.java,
            DB_NAME
        ).build()
    }

    /** Persist a record on the journal thread. */
    fun record(event: FlowRecord) {
        if (!::db.isInitialized) return
        // The row is built on the caller's thread, so it holds the record's field values as they
        // were at the time of the call.
        val entity = event.toEntity()
        io.execute { db.flowLogDao().insert(entity) }
    }

    /** Update an existing record on the journal thread. */
    fun update(event: FlowRecord) {
        if (!::db.isInitialized) return
        val entity = event.toEntity()
        io.execute { db.flowLogDao().update(entity) }
    }

    fun recentAsync(limit: Int = 300, cb: (List<FlowRecord>) -> Unit) {
        if (!::db.isInitialized) {
            cb(emptyList())
            return
        }

        io.execute {
            val rows = db.flowLogDao()
                .recentForRestore(limit)
                .map { it.toEvent() }
            // The callback runs on the journal thread, so slow work inside it delays every write
            // queued behind it.
            cb(rows)
        }
    }

    fun pageAsync(offset: Int, limit: Int, cb: (List<FlowRecord>) -> Unit) {
        if (!::db.isInitialized) {
            cb(emptyList())
            return
        }

        io.execute {
            val rows = db.flowLogDao()
                .recentPage(offset, limit)
                .map { it.toEvent() }
            cb(rows)
        }
    }

    fun countAsync(cb: (Long) -> Unit) {
        if (!::db.isInitialized) {
            cb(0)
            return
        }

        io.execute {
            cb(db.flowLogDao().count())
        }
    }

    fun totalsAsync(cb: (Totals) -> Unit) {
        if (!::db.isInitialized) {
            cb(Totals())
            return
        }

        io.execute {
            val dao = db.flowLogDao()
            // The four aggregates are read in separate DAO calls, not in one snapshot.
            cb(
                Totals(
                    allowed = dao.allowedCount(),
                    blocked = dao.blockedCount(),
                    uploaded = dao.uploadedTotal() ?: 0,
                    downloaded = dao.downloadedTotal() ?: 0
                )
            )
        }
    }

    fun appStatsAsync(appKey: String, cb: (AppStats) -> Unit) {
        if (!::db.isInitialized) {
            cb(AppStats())
            return
        }

        io.execute {
            val dao = db.flowLogDao()
            cb(
                AppStats(
                    uploaded = dao.uploadedForApp(appKey) ?: 0,
                    downloaded = dao.downloadedForApp(appKey) ?: 0,
                    blocked = dao.blockedForApp(appKey)
                )
            )
        }
    }

    /** appStatsAsync for a listener. */
    @JvmStatic
    fun queryAppStats(listener: AppStatsListener, appKey: String) = appStatsAsync(appKey, listener)

    fun compact(daysToKeep: Long = DEFAULT_RETENTION_DAYS) {
        if (!::db.isInitialized) return
        // Retention is at least one day, so 0 or -5 both become 1.
        val keepDays = if (daysToKeep < 1) 1 else daysToKeep
        // The cutoff is taken from the clock now, not when the task runs; for the default 30 days
        // it is 2,592,000,000 ms before now.
        val cutoff = System.currentTimeMillis() - keepDays * 24L * 60L * 60L * 1_000L

        io.execute {
            db.flowLogDao().deleteOlderThan(cutoff)
        }
    }

    fun clear() {
        if (!::db.isInitialized) return
        io.execute { db.flowLogDao().clearAll() }
    }

    private fun FlowRecord.toEntity(): FlowLogEntity = FlowLogEntity().also { e ->
        e.eventId = eventId
        e.startedAt = startedAt
        e.endedAt = endedAt
        e.uid = uid
        e.appKey = appKey
        // toEvent splits on the same separator and drops empty pieces, so an empty list is stored
        // as empty text and read back as an empty list.
        e.packages = packages.joinToString("\n")
        e.attribution = attribution
        e.protocol = protocol
        e.dstIp = dstIp
        e.dstPort = dstPort
        e.network = network
        e.allowed = allowed
        e.reason = reason
        e.domain = domain
        e.dirMask = dirMask
        e.bytesUp = bytesUp
        e.bytesDown = bytesDown
        e.droppedUp = droppedUp
        e.droppedDown = droppedDown
        e.note = note
    }

    /**
     * Only the constructor arguments are passed here; end time, direction mask, byte and drop
     * counters, and note are assigned afterwards on the new record.
     */
    private fun FlowLogEntity.toEvent(): FlowRecord = FlowRecord(
        startedAt = startedAt,
        uid = uid,
        appKey = appKey,
        packages = packages.split('\n').filter { it.isNotEmpty() },
        attribution = attribution,
        protocol = protocol,
        dstIp = dstIp,
        dstPort = dstPort,
        network = network,
        allowed = allowed,
        reason = reason,
        domain = domain,
        eventId = eventId
    ).also { ev ->
        ev.endedAt = endedAt
        ev.dirMask = dirMask
        ev.bytesUp = bytesUp
        ev.bytesDown = bytesDown
        ev.droppedUp = droppedUp
        ev.droppedDown = droppedDown
        ev.note = note
    }
}
