/*
 * Defines Room table sync_state, holding one non-null cursor string per subjectId primary key.
 */
package org.jalnorix.amilia.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val subjectId: Long,
    val cursor: String,
)
