/*
 * Merges seven source flows into one SubjectSnapshot stream, emitting a new snapshot whenever any
 * source emits once all have emitted.
 */
package org.jalnorix.amilia.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity

internal class SubjectSnapshotFlow(
    private val flows: Array<Flow<*>>
) : Flow<RootViewModel.SubjectSnapshot> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<RootViewModel.SubjectSnapshot>) {
        // Values are read by position. The array must hold, in order: subjects, the selected
        // subject, events, feeding events, sleep events, open intervals and growth records. Fewer
        // than seven throws on indexing, and wrong list types pass the unchecked casts and fail
        // later.
        combine(*flows) { values ->
            RootViewModel.SubjectSnapshot(
                subjects = values[0] as List<SubjectEntity>,
                subject = values[1] as SubjectEntity?,
                events = values[2] as List<EventEntity>,
                feedingEvents = values[3] as List<EventEntity>,
                sleepEvents = values[4] as List<EventEntity>,
                openIntervals = values[5] as List<OpenIntervalEntity>,
                growth = values[6] as List<GrowthEntity>
            )
        }.collect(collector)
    }
}
