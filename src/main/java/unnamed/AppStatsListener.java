package unnamed;

import com.mitetro.net.journal.FlowJournal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Receives one app's statistics from the journal. */
public interface AppStatsListener extends Function1<FlowJournal.AppStats, Unit> {
}
