/*
 * Defines Room table subjects keyed by serverId; besides displayName, each column, dates included,
 * is a nullable string.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subjects")
data class SubjectEntity(
    @PrimaryKey val serverId: Long,
    val displayName: String,
    val birthDate: String?,
    val gender: String?,
    val avatarPath: String?,
    val ageLabel: String?,
    val updatedAt: String?,
)
