/*
 * Builds the concrete Room database. It creates the six tables and their indexes in a new file,
 * checks after migrations that each table matches the expected columns and indexes, and hands out
 * DAOs that are created on first request. createOpenHelper wraps a RoomOpenHelper delegate at
 * version 2 in an open helper from the configured factory. Room calls createAllTables and onCreate
 * for a new file, onPreMigrate, migrations, onPostMigrate and onValidateSchema for an older one,
 * then onOpen. The same six table names appear in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, and must stay in step across all
 * five.
 */
package org.jalnorix.amilia.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import org.jalnorix.amilia.data.db.dao.EventDao
import org.jalnorix.amilia.data.db.dao.EventDao_Impl
import org.jalnorix.amilia.data.db.dao.GrowthDao
import org.jalnorix.amilia.data.db.dao.GrowthDao_Impl
import org.jalnorix.amilia.data.db.dao.OpenIntervalDao
import org.jalnorix.amilia.data.db.dao.OpenIntervalDao_Impl
import org.jalnorix.amilia.data.db.dao.PendingOpDao
import org.jalnorix.amilia.data.db.dao.PendingOpDao_Impl
import org.jalnorix.amilia.data.db.dao.SubjectDao
import org.jalnorix.amilia.data.db.dao.SubjectDao_Impl
import org.jalnorix.amilia.data.db.dao.SyncStateDao
import org.jalnorix.amilia.data.db.dao.SyncStateDao_Impl

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AppDatabase_Impl() : AppDatabase() {
    /**
     * Kotlin lazy creates the DAO once, on the first call to subjectDao(), with the default
     * synchronized mode. Later calls return that same instance. Passing this lets the DAO run its
     * statements through this database's open helper and transactions. The five fields below
     * follow the same pattern.
     */
    private val _subjectDao: Lazy<SubjectDao> = lazy {
        SubjectDao_Impl(this)
    }


    private val _eventDao: Lazy<EventDao> = lazy {
        EventDao_Impl(this)
    }


    private val _growthDao: Lazy<GrowthDao> = lazy {
        GrowthDao_Impl(this)
    }


    private val _openIntervalDao: Lazy<OpenIntervalDao> = lazy {
        OpenIntervalDao_Impl(this)
    }


    private val _pendingOpDao: Lazy<PendingOpDao> = lazy {
        PendingOpDao_Impl(this)
    }


    private val _syncStateDao: Lazy<SyncStateDao> = lazy {
        SyncStateDao_Impl(this)
    }


    /**
     * Room calls this once while building the database. The result decides how the file is
     * created, upgraded, validated and opened.
     */
    protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Delegate(2) must equal the @Database version. When the file's stored version is lower,
        // Room looks for migrations in the configuration. dropAllTables is used only when
        // destructive fallback is allowed. The first string passed after the delegate must equal
        // the value createAllTables stores in room_master_table. Room compares them on each open
        // and refuses to open if they differ. The second string is accepted as a legacy stored
        // value.
        val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
                RoomOpenHelper.Delegate(2) {
            // Runs for a file without these tables, and again after dropAllTables. IF NOT EXISTS
            // keeps each statement from failing if the table is already there. subjects is keyed
            // by serverId alone and has no indexes.
            public override fun createAllTables(db: SupportSQLiteDatabase): Unit {
                db.execSQL("CREATE TABLE IF NOT EXISTS `subjects` (`serverId` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `birthDate` TEXT, `gender` TEXT, `avatarPath` TEXT, `ageLabel` TEXT, `updatedAt` TEXT, PRIMARY KEY(`serverId`))")
                // events and growth are keyed by a text localId, and their serverId is nullable. A
                // row can therefore be stored before it has a server id, and serverId is indexed
                // but not unique.
                db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`localId` TEXT NOT NULL, `serverId` INTEGER, `subjectId` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `eventSubtype` TEXT, `startsAt` TEXT NOT NULL, `endsAt` TEXT, `amountValue` REAL, `amountUnit` TEXT, `noteText` TEXT, `metaJson` TEXT NOT NULL, `syncState` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`localId`))")
                // The composite index holds rows ordered by subjectId and then startsAt. SQLite
                // can use it for one subject's events filtered or sorted by start time without
                // scanning the table.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_events_subjectId_startsAt` ON `events` (`subjectId`, `startsAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_events_serverId` ON `events` (`serverId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `growth` (`localId` TEXT NOT NULL, `serverId` INTEGER, `subjectId` INTEGER NOT NULL, `measuredAt` TEXT NOT NULL, `weightKg` REAL, `heightCm` REAL, `headCircumferenceCm` REAL, `noteText` TEXT, `syncState` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`localId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_growth_subjectId_measuredAt` ON `growth` (`subjectId`, `measuredAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_growth_serverId` ON `growth` (`serverId`)")
                // open_intervals is keyed by subjectEventKey. The unique index below allows at
                // most one row per (subjectId, eventType) pair. Inserting a second row for, say,
                // subject 7 and the same eventType breaks that constraint, and the insert's
                // conflict strategy decides whether it fails or replaces.
                db.execSQL("CREATE TABLE IF NOT EXISTS `open_intervals` (`subjectEventKey` TEXT NOT NULL, `serverId` INTEGER, `subjectId` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `startedAt` TEXT NOT NULL, `noteText` TEXT, `metaJson` TEXT NOT NULL, `syncState` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`subjectEventKey`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_open_intervals_subjectId_eventType` ON `open_intervals` (`subjectId`, `eventType`)")
                // pending_ops has no index besides its opUuid key. Any lookup by subjectId or
                // status scans the table. createdAtEpochMs is a non-null integer, and lastError
                // may be null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending_ops` (`opUuid` TEXT NOT NULL, `subjectId` INTEGER NOT NULL, `actionName` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`opUuid`))")
                // sync_state holds at most one cursor per subjectId, and the cursor is never null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`subjectId` INTEGER NOT NULL, `cursor` TEXT NOT NULL, PRIMARY KEY(`subjectId`))")
                // Room records the schema identity in this table. The INSERT OR REPLACE keeps a
                // single row, so re-creating the schema overwrites the earlier value instead of
                // adding another.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '277ac36a2b85a5e3ec9530d7d80dd437')")
            }

            // Drops every table and then tells registered callbacks about the destructive
            // migration. Room then calls createAllTables. A table missing from this list would
            // survive, and createAllTables would skip it through IF NOT EXISTS, leaving its old
            // shape in place.
            public override fun dropAllTables(db: SupportSQLiteDatabase): Unit {
                db.execSQL("DROP TABLE IF EXISTS `subjects`")
                db.execSQL("DROP TABLE IF EXISTS `events`")
                db.execSQL("DROP TABLE IF EXISTS `growth`")
                db.execSQL("DROP TABLE IF EXISTS `open_intervals`")
                db.execSQL("DROP TABLE IF EXISTS `pending_ops`")
                db.execSQL("DROP TABLE IF EXISTS `sync_state`")
                // The callback list is nullable. It is read once into a local so the null check
                // and the loop use the same reference. onCreate and onOpen follow the same
                // pattern.
                val _callbacks: List<Callback>? = mCallbacks
                if (_callbacks != null) {
                    for (_callback: Callback in _callbacks) {
                        _callback.onDestructiveMigration(db)
                    }
                }
            }

            // Runs after createAllTables for a new file, so callbacks see all six tables already
            // present.
            public override fun onCreate(db: SupportSQLiteDatabase): Unit {
                val _callbacks: List<Callback>? = mCallbacks
                if (_callbacks != null) {
                    for (_callback: Callback in _callbacks) {
                        _callback.onCreate(db)
                    }
                }
            }

            // mDatabase is assigned first, so the invalidation tracker and the user callbacks that
            // follow both work against this open connection. internalInitInvalidationTracker must
            // run before any writes that observers need to hear about.
            public override fun onOpen(db: SupportSQLiteDatabase): Unit {
                mDatabase = db
                internalInitInvalidationTracker(db)
                val _callbacks: List<Callback>? = mCallbacks
                if (_callbacks != null) {
                    for (_callback: Callback in _callbacks) {
                        _callback.onOpen(db)
                    }
                }
            }

            // Removes Room's full-text-search sync triggers before migrations run. createAllTables
            // creates none, so this only affects such triggers if some exist in the file.
            public override fun onPreMigrate(db: SupportSQLiteDatabase): Unit {
                dropFtsSyncTriggers(db)
            }

            // Nothing is re-created after migrations, because the schema declares no
            // full-text-search tables or views.
            public override fun onPostMigrate(db: SupportSQLiteDatabase): Unit {
            }

            // Room calls this after migrations and stops the open with the returned message if the
            // result is invalid. For each table it builds the expected TableInfo, reads the actual
            // one from the file and compares them with equals. It returns at the first mismatch,
            // so later tables are not checked. For example, if a migration created events.metaJson
            // without NOT NULL, the expected notNull true differs from the found false, and
            // validation fails on events.
            public override fun onValidateSchema(db: SupportSQLiteDatabase):
                    RoomOpenHelper.ValidationResult {
                // The map capacity equals the column count. In each Column, the boolean is notNull
                // and the number is the primary-key position. Here 1 marks serverId as the only
                // key column and 0 marks non-key columns. The null default means no DEFAULT clause
                // is expected.
                val _columnsSubjects: MutableMap<String, TableInfo.Column> = HashMap(7)
                _columnsSubjects.put("serverId", TableInfo.Column("serverId", "INTEGER", true, 1,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("birthDate", TableInfo.Column("birthDate", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("gender", TableInfo.Column("gender", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("ageLabel", TableInfo.Column("ageLabel", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSubjects.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                // Empty sets state that subjects declares no foreign keys and no indexes.
                val _foreignKeysSubjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSubjects: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSubjects: TableInfo = TableInfo("subjects", _columnsSubjects,
                        _foreignKeysSubjects, _indicesSubjects)
                // read takes the table's actual columns, foreign keys and indexes from the open
                // file. A missing table yields no columns and therefore fails the comparison.
                val _existingSubjects: TableInfo = read(db, "subjects")
                // The message names the table and its entity class, then prints the expected and
                // found descriptions on separate lines. That is enough to diff which column or
                // index differs.
                if (!_infoSubjects.equals(_existingSubjects)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |subjects(org.jalnorix.amilia.data.db.entity.SubjectEntity).
                            | Expected:
                            |""".trimMargin() + _infoSubjects + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingSubjects)
                }
                // events has 13 columns. localId is the only primary-key column, and serverId,
                // eventSubtype, endsAt, amountValue, amountUnit and noteText may be null.
                val _columnsEvents: MutableMap<String, TableInfo.Column> = HashMap(13)
                _columnsEvents.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("subjectId", TableInfo.Column("subjectId", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("eventSubtype", TableInfo.Column("eventSubtype", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("startsAt", TableInfo.Column("startsAt", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("endsAt", TableInfo.Column("endsAt", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("amountValue", TableInfo.Column("amountValue", "REAL", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("amountUnit", TableInfo.Column("amountUnit", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("noteText", TableInfo.Column("noteText", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("metaJson", TableInfo.Column("metaJson", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
                // Expected indexes must match the CREATE INDEX statements exactly: name, unique
                // flag, column order and ASC order. Renaming or reordering an index in only one of
                // the two places makes validation fail after a migration.
                _indicesEvents.add(TableInfo.Index("index_events_subjectId_startsAt", false,
                        listOf("subjectId", "startsAt"), listOf("ASC", "ASC")))
                _indicesEvents.add(TableInfo.Index("index_events_serverId", false,
                        listOf("serverId"), listOf("ASC")))
                val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents,
                        _indicesEvents)
                val _existingEvents: TableInfo = read(db, "events")
                if (!_infoEvents.equals(_existingEvents)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |events(org.jalnorix.amilia.data.db.entity.EventEntity).
                            | Expected:
                            |""".trimMargin() + _infoEvents + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingEvents)
                }
                // growth mirrors events: a text localId key, a nullable serverId and non-null
                // syncState and updatedAt. The three measurements are nullable, so a row may
                // record any subset of them.
                val _columnsGrowth: MutableMap<String, TableInfo.Column> = HashMap(10)
                _columnsGrowth.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("subjectId", TableInfo.Column("subjectId", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("measuredAt", TableInfo.Column("measuredAt", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("weightKg", TableInfo.Column("weightKg", "REAL", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("heightCm", TableInfo.Column("heightCm", "REAL", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("headCircumferenceCm", TableInfo.Column("headCircumferenceCm",
                        "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("noteText", TableInfo.Column("noteText", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGrowth.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysGrowth: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesGrowth: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesGrowth.add(TableInfo.Index("index_growth_subjectId_measuredAt", false,
                        listOf("subjectId", "measuredAt"), listOf("ASC", "ASC")))
                _indicesGrowth.add(TableInfo.Index("index_growth_serverId", false,
                        listOf("serverId"), listOf("ASC")))
                val _infoGrowth: TableInfo = TableInfo("growth", _columnsGrowth, _foreignKeysGrowth,
                        _indicesGrowth)
                val _existingGrowth: TableInfo = read(db, "growth")
                if (!_infoGrowth.equals(_existingGrowth)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |growth(org.jalnorix.amilia.data.db.entity.GrowthEntity).
                            | Expected:
                            |""".trimMargin() + _infoGrowth + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingGrowth)
                }
                // open_intervals is checked like the tables above, with subjectEventKey as its
                // single key column.
                val _columnsOpenIntervals: MutableMap<String, TableInfo.Column> = HashMap(9)
                _columnsOpenIntervals.put("subjectEventKey", TableInfo.Column("subjectEventKey", "TEXT",
                        true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("subjectId", TableInfo.Column("subjectId", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("startedAt", TableInfo.Column("startedAt", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("noteText", TableInfo.Column("noteText", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("metaJson", TableInfo.Column("metaJson", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOpenIntervals.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysOpenIntervals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesOpenIntervals: MutableSet<TableInfo.Index> = mutableSetOf()
                // The true flag expects a UNIQUE index, matching CREATE UNIQUE INDEX. A migration
                // that builds this index as non-unique fails validation here.
                _indicesOpenIntervals.add(TableInfo.Index("index_open_intervals_subjectId_eventType",
                        true, listOf("subjectId", "eventType"), listOf("ASC", "ASC")))
                val _infoOpenIntervals: TableInfo = TableInfo("open_intervals", _columnsOpenIntervals,
                        _foreignKeysOpenIntervals, _indicesOpenIntervals)
                val _existingOpenIntervals: TableInfo = read(db, "open_intervals")
                if (!_infoOpenIntervals.equals(_existingOpenIntervals)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |open_intervals(org.jalnorix.amilia.data.db.entity.OpenIntervalEntity).
                            | Expected:
                            |""".trimMargin() + _infoOpenIntervals + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingOpenIntervals)
                }
                // pending_ops is expected to have no indexes. An index added to the file by a
                // migration alone would cause a mismatch.
                val _columnsPendingOps: MutableMap<String, TableInfo.Column> = HashMap(7)
                _columnsPendingOps.put("opUuid", TableInfo.Column("opUuid", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("subjectId", TableInfo.Column("subjectId", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("actionName", TableInfo.Column("actionName", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPendingOps.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPendingOps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesPendingOps: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoPendingOps: TableInfo = TableInfo("pending_ops", _columnsPendingOps,
                        _foreignKeysPendingOps, _indicesPendingOps)
                val _existingPendingOps: TableInfo = read(db, "pending_ops")
                if (!_infoPendingOps.equals(_existingPendingOps)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |pending_ops(org.jalnorix.amilia.data.db.entity.PendingOpEntity).
                            | Expected:
                            |""".trimMargin() + _infoPendingOps + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingPendingOps)
                }
                // sync_state has two columns, with subjectId as its key.
                val _columnsSyncState: MutableMap<String, TableInfo.Column> = HashMap(2)
                _columnsSyncState.put("subjectId", TableInfo.Column("subjectId", "INTEGER", true, 1,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncState.put("cursor", TableInfo.Column("cursor", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState,
                        _foreignKeysSyncState, _indicesSyncState)
                val _existingSyncState: TableInfo = read(db, "sync_state")
                if (!_infoSyncState.equals(_existingSyncState)) {
                    return RoomOpenHelper.ValidationResult(false, """
                            |sync_state(org.jalnorix.amilia.data.db.entity.SyncStateEntity).
                            | Expected:
                            |""".trimMargin() + _infoSyncState + "\n" +
                            """
                            | Found:
                            |""".trimMargin() + _existingSyncState)
                }
                // Reached only when all six tables matched their expected descriptions.
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, "277ac36a2b85a5e3ec9530d7d80dd437", "b02b5bdc9225e3a03e70b16ab0e93aa4")
        // The configuration carries the context, the file name from the builder and the callback
        // built above. Under SupportSQLiteOpenHelper rules, a null name gives an in-memory
        // database.
        val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
                SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name)
                .callback(_openCallback).build()
        // The factory set on the builder creates the helper. The database file is not opened here;
        // it opens when a readable or writable database is first requested.
        val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
        return _helper
    }

    /**
     * No shadow tables or views are mapped, because the schema has no full-text-search tables or
     * views. Every table must be listed here so that observable queries are told when a write
     * touches that table.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = HashMap(0)
        val _viewTables: MutableMap<String, Set<String>> = HashMap(0)
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "subjects", "events",
                "growth", "open_intervals", "pending_ops", "sync_state")
    }

    /**
     * assertNotMainThread throws when called on the main thread, unless the builder allowed
     * main-thread queries. The six deletes share one transaction, so an exception part way through
     * rolls back every delete.
     */
    public override fun clearAllTables() {
        super.assertNotMainThread()
        val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
        try {
            super.beginTransaction()
            _db.execSQL("DELETE FROM `subjects`")
            _db.execSQL("DELETE FROM `events`")
            _db.execSQL("DELETE FROM `growth`")
            _db.execSQL("DELETE FROM `open_intervals`")
            _db.execSQL("DELETE FROM `pending_ops`")
            _db.execSQL("DELETE FROM `sync_state`")
            super.setTransactionSuccessful()
        } finally {
            // Ending the transaction comes first. If the caller is already inside an outer
            // transaction, the deletes stay uncommitted until that outer transaction ends,
            // inTransaction still reports true and VACUUM is skipped, because SQLite rejects
            // VACUUM inside a transaction.
            super.endTransaction()
            _db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM")
            }
        }
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs supplied as
     * instances. Room checks this map against the converters added to the builder.
     */
    protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap()
        _typeConvertersMap.put(SubjectDao::class.java, SubjectDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(EventDao::class.java, EventDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(GrowthDao::class.java, GrowthDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(OpenIntervalDao::class.java, OpenIntervalDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(PendingOpDao::class.java, PendingOpDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SyncStateDao::class.java, SyncStateDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are needed, because no auto-migrations are declared.
     */
    public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet()
        return _autoMigrationSpecsSet
    }

    /**
     * The list is empty, so moving an older file to version 2 relies on migrations supplied to the
     * builder or on destructive fallback.
     */
    public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = ArrayList()
        return _autoMigrations
    }

    /**
     * Returns the lazily created DAO. Every call after the first gets the same instance.
     */
    public override fun subjectDao(): SubjectDao = _subjectDao.value

    public override fun eventDao(): EventDao = _eventDao.value

    public override fun growthDao(): GrowthDao = _growthDao.value

    public override fun openIntervalDao(): OpenIntervalDao = _openIntervalDao.value

    public override fun pendingOpDao(): PendingOpDao = _pendingOpDao.value

    public override fun syncStateDao(): SyncStateDao = _syncStateDao.value
}
