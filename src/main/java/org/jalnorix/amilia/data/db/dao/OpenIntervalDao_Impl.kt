/*
 * Implements OpenIntervalDao over a Room database for the open_intervals table. Writes go through
 * an insert-or-replace adapter and two reusable DELETE statements, each run by
 * CoroutinesRoom.execute inside its own transaction. Reads map cursor rows back into
 * OpenIntervalEntity by column name. observeForSubject returns a Flow that re-runs its query
 * whenever open_intervals changes, while findByType is a one-shot suspend lookup that can be
 * cancelled. All methods share the database and the prepared statements created in init, and each
 * statement is acquired and released around every use.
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

import java.util.concurrent.Callable

import kotlinx.coroutines.flow.Flow

import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class OpenIntervalDao_Impl(
  __db: RoomDatabase,
) : OpenIntervalDao {
  /**
   * Every call goes through this database, which owns the transactions and the table-change
   * tracking that the Flow in observeForSubject depends on.
   */
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE means a row that clashes with an existing primary or unique key replaces the
   * old row instead of failing, which is what makes upsert and upsertAll behave as upserts.
   */
  private val __insertionAdapterOfOpenIntervalEntity: EntityInsertionAdapter<OpenIntervalEntity>

  /**
   * Compiled once and reused; each use must acquire it and release it afterwards, or later callers
   * cannot reuse it.
   */
  private val __preparedStmtOfDeleteForSubject: SharedSQLiteStatement

  private val __preparedStmtOfDeleteByType: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfOpenIntervalEntity = object :
        EntityInsertionAdapter<OpenIntervalEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `open_intervals` (`subjectEventKey`,`serverId`,`subjectId`,`eventType`,`startedAt`,`noteText`,`metaJson`,`syncState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Bind positions must follow the column list in createQuery: 1 subjectEventKey through 9
      // updatedAt. Only serverId and noteText may be null and get bindNull; the other fields are
      // bound as non-null values.
      protected override fun bind(statement: SupportSQLiteStatement, entity: OpenIntervalEntity) {
        statement.bindString(1, entity.subjectEventKey)
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId)
        }
        statement.bindLong(3, entity.subjectId)
        statement.bindString(4, entity.eventType)
        statement.bindString(5, entity.startedAt)
        val _tmpNoteText: String? = entity.noteText
        if (_tmpNoteText == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpNoteText)
        }
        statement.bindString(7, entity.metaJson)
        statement.bindString(8, entity.syncState)
        statement.bindString(9, entity.updatedAt)
      }
    }
    this.__preparedStmtOfDeleteForSubject = object : SharedSQLiteStatement(__db) {
      // Removes every interval of the subject, whatever its event type.
      protected override fun createQuery(): String = "DELETE FROM open_intervals WHERE subjectId = ?"
    }
    this.__preparedStmtOfDeleteByType = object : SharedSQLiteStatement(__db) {
      protected override fun createQuery(): String =
          "DELETE FROM open_intervals WHERE subjectId = ? AND eventType = ?"
    }
  }

  /**
   * Returns the SQLite row id of the written row. If the insert throws, finally ends the
   * transaction without it being marked successful, so it rolls back.
   */
  public override suspend fun upsert(item: OpenIntervalEntity): Long = CoroutinesRoom.execute(__db,
      true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfOpenIntervalEntity.insertAndReturnId(item)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * All items share one transaction, so one failing row leaves none stored. The result holds one
   * row id per item in input order, and an empty input gives an empty list.
   */
  public override suspend fun upsertAll(items: List<OpenIntervalEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        val _result: List<Long> = __insertionAdapterOfOpenIntervalEntity.insertAndReturnIdsList(items)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Returns how many rows were deleted, or 0 if the subject had none. The outer finally releases
   * the statement even when the transaction throws.
   */
  public override suspend fun deleteForSubject(subjectId: Long): Int = CoroutinesRoom.execute(__db,
      true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteForSubject.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subjectId)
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
        __preparedStmtOfDeleteForSubject.release(_stmt)
      }
    }
  })

  /**
   * Only rows matching both the subject and the type are removed. For example, if subject 7 has
   * types A and B, deleteByType(7, "A") returns 1 and leaves B.
   */
  public override suspend fun deleteByType(subjectId: Long, eventType: String): Int =
      CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByType.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subjectId)
      _argIndex = 2
      _stmt.bindString(_argIndex, eventType)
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
        __preparedStmtOfDeleteByType.release(_stmt)
      }
    }
  })

  /**
   * The bound query lives as long as the Flow and is re-executed on each invalidation of
   * open_intervals. Rows are in text order of startedAt, which matches time order only if every
   * timestamp uses the same sortable format.
   */
  public override fun observeForSubject(subjectId: Long): Flow<List<OpenIntervalEntity>> {
    val _sql: String = "SELECT * FROM open_intervals WHERE subjectId = ? ORDER BY startedAt ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("open_intervals"), object :
        Callable<List<OpenIntervalEntity>> {
      public override fun call(): List<OpenIntervalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfSubjectEventKey: Int = getColumnIndexOrThrow(_cursor, "subjectEventKey")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "startedAt")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // The list is pre-sized to the cursor's row count, so filling it does not force a
          // resize.
          val _result: MutableList<OpenIntervalEntity> = ArrayList<OpenIntervalEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: OpenIntervalEntity
            val _tmpSubjectEventKey: String
            _tmpSubjectEventKey = _cursor.getString(_cursorIndexOfSubjectEventKey)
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
            val _tmpStartedAt: String
            _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt)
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
            // Arguments are positional and must follow the constructor order of
            // OpenIntervalEntity.
            _item = OpenIntervalEntity(_tmpSubjectEventKey,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpStartedAt,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The statement is released only when this Callable is garbage-collected, because the Flow
      // keeps re-running the same statement.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * With LIMIT 1 and no ORDER BY, SQLite decides which row comes back when several match.
   */
  public override suspend fun findByType(subjectId: Long, eventType: String): OpenIntervalEntity? {
    val _sql: String = "SELECT * FROM open_intervals WHERE subjectId = ? AND eventType = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    _statement.bindString(_argIndex, eventType)
    // The signal lets cancelling the calling coroutine also cancel the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<OpenIntervalEntity?> {
      public override fun call(): OpenIntervalEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfSubjectEventKey: Int = getColumnIndexOrThrow(_cursor, "subjectEventKey")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfEventType: Int = getColumnIndexOrThrow(_cursor, "eventType")
          val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "startedAt")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfMetaJson: Int = getColumnIndexOrThrow(_cursor, "metaJson")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          val _result: OpenIntervalEntity?
          if (_cursor.moveToFirst()) {
            val _tmpSubjectEventKey: String
            _tmpSubjectEventKey = _cursor.getString(_cursorIndexOfSubjectEventKey)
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
            val _tmpStartedAt: String
            _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt)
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
            _result = OpenIntervalEntity(_tmpSubjectEventKey,_tmpServerId,_tmpSubjectId,_tmpEventType,_tmpStartedAt,_tmpNoteText,_tmpMetaJson,_tmpSyncState,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Unlike the Flow query, this statement is used once, so it is released as soon as the
          // cursor closes.
          _statement.release()
        }
      }
    })
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps straight to a String or Long.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
