/*
 * Defines Room table pending_ops, one row per opUuid primary key; status is free text and only
 * lastError is nullable.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_ops")
data class PendingOpEntity(
    @PrimaryKey val opUuid: String,
    val subjectId: Long,
    val actionName: String,
    val payloadJson: String,
    val status: String,
    val createdAtEpochMs: Long,
    val lastError: String?,
)
