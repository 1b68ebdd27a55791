/*
 * Room database whose only DAO is the flow log; FlowDatabase_Impl supplies the concrete code.
 */
package com.mitetro.net.journal;

import androidx.room.RoomDatabase;

public abstract class FlowDatabase extends RoomDatabase {
    public abstract FlowLogDao flowLogDao();
}
