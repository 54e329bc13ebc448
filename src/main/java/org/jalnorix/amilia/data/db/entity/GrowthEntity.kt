/*
 * Stores a subject's growth measurements in the Room table "growth"; each measurement column is
 * nullable, so a row may hold any subset.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "growth",
    indices = [Index("subjectId"), Index("measuredAt")],
)
data class GrowthEntity(
    @PrimaryKey val localId: String,
    val serverId: Long?,
    val subjectId: Long,
    val measuredAt: String,
    val weightKg: Double?,
    val heightCm: Double?,
    val headCircumferenceCm: Double?,
    val noteText: String?,
    val syncState: String,
    val updatedAt: String,
)
