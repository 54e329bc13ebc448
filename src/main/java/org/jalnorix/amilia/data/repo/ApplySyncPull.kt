/*
 * Stores a sync pull locally: event and growth changes are upserted, the subject's open intervals
 * are replaced, and the pull's cursor is saved last.
 */
package org.jalnorix.amilia.data.repo

import org.jalnorix.amilia.data.api.SyncPullResponse
import org.jalnorix.amilia.data.db.entity.SyncStateEntity

internal suspend fun AmiliaRepository.applySyncPull(subjectId: Long, pull: SyncPullResponse) {
    // Only for victoriaSubjectId are old event and growth rows deleted first, so the pull replaces
    // them instead of merging.
    if (subjectId == victoriaSubjectId) {
        database.eventDao().deleteForSubject(subjectId)
        database.growthDao().deleteForSubject(subjectId)
    }
    database.eventDao().upsertAll(pull.changes.events.map { it.toEntity() })
    database.growthDao().upsertAll(pull.changes.growth.map { it.toEntity() })

    database.openIntervalDao().deleteForSubject(subjectId)
    database.openIntervalDao().upsertAll(pull.changes.openIntervals.map { it.toEntity() })

    database.syncStateDao().upsert(
        SyncStateEntity(subjectId = subjectId, cursor = pull.cursor),
    )
}
