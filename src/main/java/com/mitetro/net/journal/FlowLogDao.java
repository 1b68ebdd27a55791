/*
 * Data access for flow_log rows: inserts and updates single entries, reads recent pages or per-app
 * lists, sums counts and transferred bytes overall or per app, and deletes rows by age or all at
 * once.
 */
package com.mitetro.net.journal;

import java.util.List;

public interface FlowLogDao {
    void insert(FlowLogEntity entity);
    void update(FlowLogEntity entity);
    List<FlowLogEntity> recent(int limit);
    List<FlowLogEntity> recentPage(int limit, int offset);
    List<FlowLogEntity> recentForRestore(int limit);
    List<FlowLogEntity> forApp(String key, int limit);
    long blockedCount();
    long blockedForApp(String key);
    Long downloadedForApp(String key);
    Long uploadedForApp(String key);
    Long downloadedTotal();
    Long uploadedTotal();
    long allowedCount();
    long count();
    int deleteOlderThan(long cutoff);
    int clearAll();
}
