/*
 * Maps each recorded event for a subject to a row of the Room table "events", keeping times and
 * sync state as strings.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "events",
    indices = [Index("subjectId"), Index("startsAt"), Index("eventType")],
)
/**
 * Rows are keyed by localId, so serverId may stay null.
 */
data class EventEntity(
    @PrimaryKey val localId: String,
    val serverId: Long?,
    val subjectId: Long,
    val eventType: String,
    val eventSubtype: String?,
    val startsAt: String,
    val endsAt: String?,
    val amountValue: Double?,
    val amountUnit: String?,
    val noteText: String?,
    val metaJson: String,
    val syncState: String,
    val updatedAt: String,
)
