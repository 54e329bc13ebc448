/*
 * Implements EventDao against the events table through Room. Each write runs through
 * CoroutinesRoom.execute: it acquires a shared compiled statement, binds arguments by 1-based
 * position, executes it between beginTransaction and endTransaction, then releases the statement.
 * Reads bind a pooled RoomSQLiteQuery, walk a cursor and map its 13 columns into EventEntity
 * objects in a fixed constructor order. The two observe methods return Flows that re-run their
 * query whenever the events table changes, so they keep their pooled query until the callable is
 * finalized. The one-shot lookups release their query right after their single run.
 */
package org.jalnorix.amilia.data.db.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import org.jalnorix.amilia.data.db.entity.EventEntity
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class EventDao_Impl(
  __db: RoomDatabase,
) : EventDao {
  /**
   * Every statement, query and transaction here runs against this database. Committed writes to
   * events are also what make the observing flows re-query.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole EventEntity rows with INSERT OR REPLACE and is shared by upsert and upsertAll.
   */
  private val __insertionAdapterOfEventEntity: EntityInsertionAdapter<EventEntity>

  /**
   * Each prepared-statement field keeps one compiled SQL statement for reuse. A method acquires
   * it, binds it, runs it and releases it in finally, so the next call can take the same statement
   * again.
   */
  private val __preparedStmtOfDeleteForSubject: SharedSQLiteStatement

  private val __preparedStmtOfUpdateEditableFields: SharedSQLiteStatement

  private val __preparedStmtOfMarkSynced: SharedSQLiteStatement

  private val __preparedStmtOfDeleteByLocalId: SharedSQLiteStatement

  private val __preparedStmtOfDeleteByLocalIdLike: SharedSQLiteStatement
  /**
   * The constructor parameter shadows the field, so this.__db is needed to assign it. The adapter
   * and the five statement objects are built here once per DAO instance and live as long as it
   * does.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfEventEntity = EventInsertionAdapter(__db)
    this.__preparedStmtOfDeleteForSubject = DeleteForSubjectStatement(__db)
    this.__preparedStmtOfUpdateEditableFields = UpdateEditableFieldsStatement(__db)
    this.__preparedStmtOfMarkSynced = MarkSyncedStatement(__db)
    this.__preparedStmtOfDeleteByLocalId = DeleteByLocalIdStatement(__db)
    this.__preparedStmtOfDeleteByLocalIdLike = DeleteByLocalIdLikeStatement(__db)
  }

  /**
   * Inserts or replaces one row and returns the SQLite rowid of the written row. Under REPLACE, an
   * existing row that clashes on a unique or primary key is deleted and the new row is inserted in
   * its place, rather than being updated column by column.
   */
  public override suspend fun upsert(item: EventEntity): Long = CoroutinesRoom.execute(__db, true,
      object : Callable<Long> {
    public override fun call(): Long {
      // The transaction makes the write commit as one unit. If the insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls the change back.
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfEventEntity.insertAndReturnId(item)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Writes all items in one transaction and returns their rowids in list order, so three items
   * give three ids. An empty list writes nothing and returns an empty list. If any single insert
   * throws, the whole batch rolls back and no item is kept.
   */
  public override suspend fun upsertAll(items: List<EventEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        val _result: List<Long> = __insertionAdapterOfEventEntity.insertAndReturnIdsList(items)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Deletes every event of one subject and returns the number of rows removed. The result is 0
   * when the subject has no events.
   */
  public override suspend fun deleteForSubject(subjectId: Long): Int = CoroutinesRoom.execute(__db,
      true, object : Callable<Int> {
    public override fun call(): Int {
      // Binding happens before the transaction opens. The outer finally releases the statement
      // whether the delete commits or throws, so the shared statement is never left checked out.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteForSubject.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subjectId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          // After a successful transaction ends, Room's invalidation tracker sees that events
          // changed. That re-runs any flow returned by observeRecentForSubject or
          // observeRecentForSubjectByType.
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteForSubject.release(_stmt)
      }
    }
  })

  /**
   * Rewrites the eight editable columns of the rows with this localId and returns how many were
   * updated, 0 when no row has that localId. The columns subjectId, eventType, serverId and
   * metaJson are left as they were.
   */
  public override suspend fun updateEditableFields(
    localId: String,
    eventSubtype: String?,
    startsAt: String,
    endsAt: String?,
    amountValue: Double?,
    amountUnit: String?,
    noteText: String?,
    syncState: String,
    updatedAt: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateEditableFields.acquire()
      // Positions follow the placeholder order in the UPDATE text: 1 to 8 are the SET values and 9
      // is the WHERE localId. So localId is bound last even though it is the first parameter.
      var _argIndex: Int = 1
      // A null argument binds SQL NULL, which clears the stored column rather than keeping its old
      // value. For example, noteText = null erases an existing note.
      if (eventSubtype == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, eventSubtype)
      }
      _argIndex = 2
      _stmt.bindString(_argIndex, startsAt)
      _argIndex = 3
      if (endsAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, endsAt)
      }
      _argIndex = 4
      if (amountValue == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, amountValue)
      }
      _argIndex = 5
      if (amountUnit == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, amountUnit)
      }
      _argIndex = 6
      if (noteText == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, noteText)
      }
      _argIndex = 7
      _stmt.bindString(_argIndex, syncState)
      _argIndex = 8
      _stmt.bindString(_argIndex, updatedAt)
      _argIndex = 9
      _stmt.bindString(_argIndex, localId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateEditableFields.release(_stmt)
      }
    }
  })

  /**
   * Sets syncState, serverId and updatedAt on the rows with this localId and returns how many
   * changed. A null serverId writes NULL into the column, so passing null removes any serverId the
   * row already had.
   */
  public override suspend fun markSynced(
    localId: String,
    syncState: String,
    serverId: Long?,
    updatedAt: String,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfMarkSynced.acquire()
      // Bind order follows the SQL text: syncState at 1, serverId at 2, updatedAt at 3 and localId
      // at 4 in the WHERE clause.
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, syncState)
      _argIndex = 2
      if (serverId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, serverId)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, updatedAt)
      _argIndex = 4
      _stmt.bindString(_argIndex, localId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfMarkSynced.release(_stmt)
      }
    }
  })

  /**
   * Removes the rows whose localId equals the argument exactly, with no pattern matching, and
   * returns how many were removed (0 if none).
   */
  public override suspend fun deleteByLocalId(localId: String): Int = CoroutinesRoom.execute(__db,
      true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByLocalId.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, localId)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteByLocalId.release(_stmt)
      }
    }
  })

  /**
   * Deletes one subject's events whose localId matches a LIKE pattern, where % matches any run of
   * characters and _ matches one character. For example, subjectId 7 with "tmp-%" removes only
   * subject 7's rows whose localId begins with "tmp-". The SQL has no ESCAPE clause, so any % or _
   * in the pattern acts as a wildcard. SQLite's default LIKE also ignores ASCII case.
   */
  public override suspend fun deleteByLocalIdLike(subjectId: Long, localIdLike: String): Int =
      CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByLocalIdLike.acquire()
      var _argIndex: Int = 1
      // subjectId goes to position 1 and the pattern to position 2, matching the placeholder order
      // in the WHERE clause.
      _stmt.bindLong(_argIndex, subjectId)
      _argIndex = 2
      _stmt.bindString(_argIndex, localIdLike)
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteByLocalIdLike.release(_stmt)
      }
    }
  })

  /**
   * Returns a Flow of up to limit events for a subject, with the newest startsAt first, re-queried
   * whenever events changes. startsAt is sorted as text, so the order follows time only if all
   * values share one sortable format. A limit of 0 yields an empty list, and SQLite treats a
   * negative limit as no limit.
   */
  public override fun observeRecentForSubject(subjectId: Long, limit: Int): Flow<List<EventEntity>>
      {
    val _sql: String =
        "SELECT * FROM events WHERE subjectId = ? ORDER BY startsAt DESC LIMIT ?"
    // The query is taken from Room's pool, sized for 2 arguments, and bound once here. Every
    // re-run of the flow reuses these same bindings.
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    _statement.bindLong(_argIndex, limit.toLong())
    // inTransaction is false and the only watched table is events, so writes to any other table
    // never trigger a re-run.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("events"), object :
        Callable<List<EventEntity>> {
      public override fun call(): List<EventEntity> {
        // Each run opens a fresh cursor and closes it in finally, so every emission is a complete
        // list built from one pass.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column indexes are looked up by name on each run. A missing column throws instead of
          // reading a wrong field.
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfEventSubtype: Int = getColumnIndexOrThrow(_cursor, "eventSubtype")
          val _cursorIndexOfStartsAt: Int = getColumnIndexOrThrow(_cursor, "startsAt")
          val _cursorIndexOfEndsAt: Int = getColumnIndexOrThrow(_cursor, "endsAt")
          val _cursorIndexOfAmountValue: Int = getColumnIndexOrThrow(_cursor, "amountValue")
          val _cursorIndexOfAmountUnit: Int = getColumnIndexOrThrow(_cursor, "amountUnit")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // The list is presized to the cursor's row count, so adding each mapped row never has to
          // grow it.
          val _result: MutableList<EventEntity> = ArrayList<EventEntity>(_cursor.getCount())
          // moveToNext starts before the first row, so the loop visits every row in the query's
          // order. An empty result skips the loop and returns an empty list.
          while (_cursor.moveToNext()) {
            val _item: EventEntity
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            // Nullable columns are checked with isNull first, because reading a NULL cell with
            // getLong or getDouble would yield 0 rather than null.
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpEventType: String
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType)
            val _tmpEventSubtype: String?
            if (_cursor.isNull(_cursorIndexOfEventSubtype)) {
              _tmpEventSubtype = null
            } else {
              _tmpEventSubtype = _cursor.getString(_cursorIndexOfEventSubtype)
            }
            val _tmpStartsAt: String
            _tmpStartsAt = _cursor.getString(_cursorIndexOfStartsAt)
            val _tmpEndsAt: String?
            if (_cursor.isNull(_cursorIndexOfEndsAt)) {
              _tmpEndsAt = null
            } else {
              _tmpEndsAt = _cursor.getString(_cursorIndexOfEndsAt)
            }
            val _tmpAmountValue: Double?
            if (_cursor.isNull(_cursorIndexOfAmountValue)) {
              _tmpAmountValue = null
            } else {
              _tmpAmountValue = _cursor.getDouble(_cursorIndexOfAmountValue)
            }
            val _tmpAmountUnit: String?
            if (_cursor.isNull(_cursorIndexOfAmountUnit)) {
              _tmpAmountUnit = null
            } else {
              _tmpAmountUnit = _cursor.getString(_cursorIndexOfAmountUnit)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpMetaJson: String
            // metaJson, syncState and updatedAt are read with no null check, matching their
            // non-null EventEntity types. The insert adapter binds a string for each of them.
            _tmpMetaJson = _cursor.getString(_cursorIndexOfMetaJson)
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            // Arguments follow the EventEntity constructor's positional order, which is the same
            // column order the insert adapter writes.
            _item = EventEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpEventSubtype,_tmpStartsAt,_tmpEndsAt,_tmpAmountValue,_tmpAmountUnit,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The pooled query must outlive every re-run of the flow. So it goes back to the pool only
      // when this callable is garbage-collected, not after each call.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Works the same way as observeRecentForSubject, narrowed to one exact eventType. It binds three
   * arguments: subjectId at 1, eventType at 2 and limit at 3.
   */
  public override
      fun observeRecentForSubjectByType(
    subjectId: Long,
    eventType: String,
    limit: Int,
  ): Flow<List<EventEntity>> {
    val _sql: String =
        "SELECT * FROM events WHERE subjectId = ? AND eventType = ? ORDER BY startsAt DESC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    _statement.bindString(_argIndex, eventType)
    _argIndex = 3
    _statement.bindLong(_argIndex, limit.toLong())
    return CoroutinesRoom.createFlow(__db, false, arrayOf("events"), object :
        Callable<List<EventEntity>> {
      public override fun call(): List<EventEntity> {
        // Rows are mapped field for field as in the other read methods. Adding a column to
        // EventEntity means updating every one of these mappings.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfEventSubtype: Int = getColumnIndexOrThrow(_cursor, "eventSubtype")
          val _cursorIndexOfStartsAt: Int = getColumnIndexOrThrow(_cursor, "startsAt")
          val _cursorIndexOfEndsAt: Int = getColumnIndexOrThrow(_cursor, "endsAt")
          val _cursorIndexOfAmountValue: Int = getColumnIndexOrThrow(_cursor, "amountValue")
          val _cursorIndexOfAmountUnit: Int = getColumnIndexOrThrow(_cursor, "amountUnit")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          val _result: MutableList<EventEntity> = ArrayList<EventEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: EventEntity
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpEventType: String
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType)
            val _tmpEventSubtype: String?
            if (_cursor.isNull(_cursorIndexOfEventSubtype)) {
              _tmpEventSubtype = null
            } else {
              _tmpEventSubtype = _cursor.getString(_cursorIndexOfEventSubtype)
            }
            val _tmpStartsAt: String
            _tmpStartsAt = _cursor.getString(_cursorIndexOfStartsAt)
            val _tmpEndsAt: String?
            if (_cursor.isNull(_cursorIndexOfEndsAt)) {
              _tmpEndsAt = null
            } else {
              _tmpEndsAt = _cursor.getString(_cursorIndexOfEndsAt)
            }
            val _tmpAmountValue: Double?
            if (_cursor.isNull(_cursorIndexOfAmountValue)) {
              _tmpAmountValue = null
            } else {
              _tmpAmountValue = _cursor.getDouble(_cursorIndexOfAmountValue)
            }
            val _tmpAmountUnit: String?
            if (_cursor.isNull(_cursorIndexOfAmountUnit)) {
              _tmpAmountUnit = null
            } else {
              _tmpAmountUnit = _cursor.getString(_cursorIndexOfAmountUnit)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpMetaJson: String
            _tmpMetaJson = _cursor.getString(_cursorIndexOfMetaJson)
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            _item = EventEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpEventSubtype,_tmpStartsAt,_tmpEndsAt,_tmpAmountValue,_tmpAmountUnit,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query returns to the pool only on garbage collection, for the same reason as in
      // observeRecentForSubject.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * One-shot read of the single newest event of a type for a subject, or null when the subject has
   * none of that type. If several events share the top startsAt, the query does not fix which of
   * them is returned.
   */
  public override suspend fun latestForSubjectByType(subjectId: Long, eventType: String):
      EventEntity? {
    val _sql: String =
        "SELECT * FROM events WHERE subjectId = ? AND eventType = ? ORDER BY startsAt DESC LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    _statement.bindString(_argIndex, eventType)
    // The signal is passed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // With inTransaction false, this read runs without being wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<EventEntity?>
        {
      public override fun call(): EventEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfEventSubtype: Int = getColumnIndexOrThrow(_cursor, "eventSubtype")
          val _cursorIndexOfStartsAt: Int = getColumnIndexOrThrow(_cursor, "startsAt")
          val _cursorIndexOfEndsAt: Int = getColumnIndexOrThrow(_cursor, "endsAt")
          val _cursorIndexOfAmountValue: Int = getColumnIndexOrThrow(_cursor, "amountValue")
          val _cursorIndexOfAmountUnit: Int = getColumnIndexOrThrow(_cursor, "amountUnit")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // moveToFirst returns false on an empty result, which gives the null return. LIMIT 1
          // means at most one row is ever read.
          val _result: EventEntity?
          if (_cursor.moveToFirst()) {
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpEventType: String
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType)
            val _tmpEventSubtype: String?
            if (_cursor.isNull(_cursorIndexOfEventSubtype)) {
              _tmpEventSubtype = null
            } else {
              _tmpEventSubtype = _cursor.getString(_cursorIndexOfEventSubtype)
            }
            val _tmpStartsAt: String
            _tmpStartsAt = _cursor.getString(_cursorIndexOfStartsAt)
            val _tmpEndsAt: String?
            if (_cursor.isNull(_cursorIndexOfEndsAt)) {
              _tmpEndsAt = null
            } else {
              _tmpEndsAt = _cursor.getString(_cursorIndexOfEndsAt)
            }
            val _tmpAmountValue: Double?
            if (_cursor.isNull(_cursorIndexOfAmountValue)) {
              _tmpAmountValue = null
            } else {
              _tmpAmountValue = _cursor.getDouble(_cursorIndexOfAmountValue)
            }
            val _tmpAmountUnit: String?
            if (_cursor.isNull(_cursorIndexOfAmountUnit)) {
              _tmpAmountUnit = null
            } else {
              _tmpAmountUnit = _cursor.getString(_cursorIndexOfAmountUnit)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpMetaJson: String
            _tmpMetaJson = _cursor.getString(_cursorIndexOfMetaJson)
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            _result =
                EventEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpEventSubtype,_tmpStartsAt,_tmpEndsAt,_tmpAmountValue,_tmpAmountUnit,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          // Unlike the flows, this query runs once, so it goes back to the pool right after the
          // cursor closes.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Looks up one event by exact localId and returns null when none matches. If several rows share
   * the id, LIMIT 1 means only the first one is read.
   */
  public override suspend fun findByLocalId(localId: String): EventEntity? {
    val _sql: String = "SELECT * FROM events WHERE localId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, localId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<EventEntity?>
        {
      public override fun call(): EventEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfEventSubtype: Int = getColumnIndexOrThrow(_cursor, "eventSubtype")
          val _cursorIndexOfStartsAt: Int = getColumnIndexOrThrow(_cursor, "startsAt")
          val _cursorIndexOfEndsAt: Int = getColumnIndexOrThrow(_cursor, "endsAt")
          val _cursorIndexOfAmountValue: Int = getColumnIndexOrThrow(_cursor, "amountValue")
          val _cursorIndexOfAmountUnit: Int = getColumnIndexOrThrow(_cursor, "amountUnit")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // A row that has no serverId comes back with a null serverId rather than 0, because of
          // the isNull check below.
          val _result: EventEntity?
          if (_cursor.moveToFirst()) {
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpEventType: String
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType)
            val _tmpEventSubtype: String?
            if (_cursor.isNull(_cursorIndexOfEventSubtype)) {
              _tmpEventSubtype = null
            } else {
              _tmpEventSubtype = _cursor.getString(_cursorIndexOfEventSubtype)
            }
            val _tmpStartsAt: String
            _tmpStartsAt = _cursor.getString(_cursorIndexOfStartsAt)
            val _tmpEndsAt: String?
            if (_cursor.isNull(_cursorIndexOfEndsAt)) {
              _tmpEndsAt = null
            } else {
              _tmpEndsAt = _cursor.getString(_cursorIndexOfEndsAt)
            }
            val _tmpAmountValue: Double?
            if (_cursor.isNull(_cursorIndexOfAmountValue)) {
              _tmpAmountValue = null
            } else {
              _tmpAmountValue = _cursor.getDouble(_cursorIndexOfAmountValue)
            }
            val _tmpAmountUnit: String?
            if (_cursor.isNull(_cursorIndexOfAmountUnit)) {
              _tmpAmountUnit = null
            } else {
              _tmpAmountUnit = _cursor.getString(_cursorIndexOfAmountUnit)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpMetaJson: String
            _tmpMetaJson = _cursor.getString(_cursorIndexOfMetaJson)
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            _result =
                EventEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpEventSubtype,_tmpStartsAt,_tmpEndsAt,_tmpAmountValue,_tmpAmountUnit,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Looks up the event with this server id, or returns null. Rows whose serverId is NULL never
   * match, since NULL = ? is never true in SQL.
   */
  public override suspend fun findByServerId(serverId: Long): EventEntity? {
    val _sql: String = "SELECT * FROM events WHERE serverId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, serverId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<EventEntity?>
        {
      public override fun call(): EventEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfEventSubtype: Int = getColumnIndexOrThrow(_cursor, "eventSubtype")
          val _cursorIndexOfStartsAt: Int = getColumnIndexOrThrow(_cursor, "startsAt")
          val _cursorIndexOfEndsAt: Int = getColumnIndexOrThrow(_cursor, "endsAt")
          val _cursorIndexOfAmountValue: Int = getColumnIndexOrThrow(_cursor, "amountValue")
          val _cursorIndexOfAmountUnit: Int = getColumnIndexOrThrow(_cursor, "amountUnit")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // The mapping is identical to findByLocalId; only the WHERE column differs.
          val _result: EventEntity?
          if (_cursor.moveToFirst()) {
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpEventType: String
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType)
            val _tmpEventSubtype: String?
            if (_cursor.isNull(_cursorIndexOfEventSubtype)) {
              _tmpEventSubtype = null
            } else {
              _tmpEventSubtype = _cursor.getString(_cursorIndexOfEventSubtype)
            }
            val _tmpStartsAt: String
            _tmpStartsAt = _cursor.getString(_cursorIndexOfStartsAt)
            val _tmpEndsAt: String?
            if (_cursor.isNull(_cursorIndexOfEndsAt)) {
              _tmpEndsAt = null
            } else {
              _tmpEndsAt = _cursor.getString(_cursorIndexOfEndsAt)
            }
            val _tmpAmountValue: Double?
            if (_cursor.isNull(_cursorIndexOfAmountValue)) {
              _tmpAmountValue = null
            } else {
              _tmpAmountValue = _cursor.getDouble(_cursorIndexOfAmountValue)
            }
            val _tmpAmountUnit: String?
            if (_cursor.isNull(_cursorIndexOfAmountUnit)) {
              _tmpAmountUnit = null
            } else {
              _tmpAmountUnit = _cursor.getString(_cursorIndexOfAmountUnit)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpMetaJson: String
            _tmpMetaJson = _cursor.getString(_cursorIndexOfMetaJson)
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            _result =
                EventEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpEventSubtype,_tmpStartsAt,_tmpEndsAt,_tmpAmountValue,_tmpAmountUnit,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * No type converters are needed, because every EventEntity field is bound and read as a plain
   * string, long or double.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
