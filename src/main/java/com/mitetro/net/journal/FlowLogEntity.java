/*
 * One flow_log row as plain public fields; NOT NULL text columns default to empty strings, while
 * domain and note stay null when unknown, matching the table's two nullable columns.
 */
package com.mitetro.net.journal;

public class FlowLogEntity {
    public String eventId = "";
    public long startedAt;
    public long endedAt;
    public int uid;
    public String appKey = "";
    public String packages = "";
    public String attribution = "";
    public int protocol;
    public String dstIp = "";
    public int dstPort;
    public String network = "";
    public boolean allowed;
    public String reason = "";
    public String domain;
    public int dirMask;
    public long bytesUp;
    public long bytesDown;
    public long droppedUp;
    public long droppedDown;
    public String note;
}
