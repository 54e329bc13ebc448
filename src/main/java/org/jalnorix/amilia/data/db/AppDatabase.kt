/*
 * Declares the Room database over six tables (subjects, events, growth, open intervals, pending
 * operations and sync state), with one DAO accessor per table. AppDatabase_Impl supplies the
 * concrete accessors, table creation and schema checks.
 */
package org.jalnorix.amilia.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import org.jalnorix.amilia.data.db.dao.EventDao
import org.jalnorix.amilia.data.db.dao.GrowthDao
import org.jalnorix.amilia.data.db.dao.OpenIntervalDao
import org.jalnorix.amilia.data.db.dao.PendingOpDao
import org.jalnorix.amilia.data.db.dao.SubjectDao
import org.jalnorix.amilia.data.db.dao.SyncStateDao
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.PendingOpEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.data.db.entity.SyncStateEntity

/**
 * Raising version without a migration path for the older number makes opening an existing file
 * fail, unless the builder allows destructive fallback. exportSchema = false means no schema file
 * is written at build time.
 */
@Database(
    entities = [
        SubjectEntity::class,
        EventEntity::class,
        GrowthEntity::class,
        OpenIntervalEntity::class,
        PendingOpEntity::class,
        SyncStateEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun subjectDao(): SubjectDao
    abstract fun eventDao(): EventDao
    abstract fun growthDao(): GrowthDao
    abstract fun openIntervalDao(): OpenIntervalDao
    abstract fun pendingOpDao(): PendingOpDao
    abstract fun syncStateDao(): SyncStateDao
}
