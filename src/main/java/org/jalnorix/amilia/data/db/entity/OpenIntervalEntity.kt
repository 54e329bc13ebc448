/*
 * Keeps intervals that have a start but no end column in the Room table "open_intervals", one row
 * per subjectEventKey.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves lookups by subject and event type together.
 */
@Entity(
    tableName = "open_intervals",
    indices = [Index("subjectId"), Index("subjectId", "eventType")],
)
data class OpenIntervalEntity(
    @PrimaryKey val subjectEventKey: String,
    val serverId: Long?,
    val subjectId: Long,
    val eventType: String,
    val startedAt: String,
    val noteText: String?,
    val metaJson: String,
    val syncState: String,
    val updatedAt: String,
)
