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
import javax.`annotation`.processing.Generated
import org.jalnorix.amilia.data.db.entity.PendingOpEntity

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PendingOpDao_Impl(
  __db: RoomDatabase,
) : PendingOpDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfPendingOpEntity: EntityInsertionAdapter<PendingOpEntity>

  private val __preparedStmtOfUpdateStatus: SharedSQLiteStatement

  private val __preparedStmtOfDelete: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfPendingOpEntity = object : EntityInsertionAdapter<PendingOpEntity>(__db) {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_ops` (`opUuid`,`subjectId`,`actionName`,`payloadJson`,`status`,`createdAtEpochMs`,`lastError`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: PendingOpEntity) {
        statement.bindString(1, entity.opUuid)
        statement.bindLong(2, entity.subjectId)
        statement.bindString(3, entity.actionName)
        statement.bindString(4, entity.payloadJson)
        statement.bindString(5, entity.status)
        statement.bindLong(6, entity.createdAtEpochMs)
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpLastError)
        }
      }
    }
    this.__preparedStmtOfUpdateStatus = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE pending_ops SET status = ?, lastError = ? WHERE opUuid = ?"
        return _query
      }
    }
    this.__preparedStmtOfDelete = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM pending_ops WHERE opUuid = ?"
        return _query
      }
    }
  }

  public override suspend fun upsert(item: PendingOpEntity): Long = CoroutinesRoom.execute(__db, true,
      object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfPendingOpEntity.insertAndReturnId(item)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun updateStatus(
    opUuid: String,
    status: String,
    lastError: String?,
  ): Int = CoroutinesRoom.execute(__db, true, object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateStatus.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, status)
      _argIndex = 2
      if (lastError == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, lastError)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, opUuid)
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
        __preparedStmtOfUpdateStatus.release(_stmt)
      }
    }
  })

  public override suspend fun delete(opUuid: String): Int = CoroutinesRoom.execute(__db, true,
      object : Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDelete.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, opUuid)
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
        __preparedStmtOfDelete.release(_stmt)
      }
    }
  })

  public override suspend fun find(opUuid: String): PendingOpEntity? {
    val _sql: String = "SELECT * FROM pending_ops WHERE opUuid = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, opUuid)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<PendingOpEntity?> {
      public override fun call(): PendingOpEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfOpUuid: Int = getColumnIndexOrThrow(_cursor, "opUuid")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfActionName: Int = getColumnIndexOrThrow(_cursor, "actionName")
          val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_cursor, "payloadJson")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_cursor, "createdAtEpochMs")
          val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "lastError")
          val _result: PendingOpEntity?
          if (_cursor.moveToFirst()) {
            val _tmpOpUuid: String
            _tmpOpUuid = _cursor.getString(_cursorIndexOfOpUuid)
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpActionName: String
            _tmpActionName = _cursor.getString(_cursorIndexOfActionName)
            val _tmpPayloadJson: String
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpCreatedAtEpochMs: Long
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs)
            val _tmpLastError: String?
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
            }
            _result = PendingOpEntity(_tmpOpUuid,_tmpSubjectId,_tmpActionName,_tmpPayloadJson,_tmpStatus,_tmpCreatedAtEpochMs,_tmpLastError)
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

  public override suspend fun queued(limit: Int): List<PendingOpEntity> {
    val _sql: String =
        "SELECT * FROM pending_ops WHERE status IN ('queued','retry') ORDER BY createdAtEpochMs ASC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<PendingOpEntity>> {
      public override fun call(): List<PendingOpEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfOpUuid: Int = getColumnIndexOrThrow(_cursor, "opUuid")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfActionName: Int = getColumnIndexOrThrow(_cursor, "actionName")
          val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_cursor, "payloadJson")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_cursor, "createdAtEpochMs")
          val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "lastError")
          val _result: MutableList<PendingOpEntity> = ArrayList<PendingOpEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: PendingOpEntity
            val _tmpOpUuid: String
            _tmpOpUuid = _cursor.getString(_cursorIndexOfOpUuid)
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpActionName: String
            _tmpActionName = _cursor.getString(_cursorIndexOfActionName)
            val _tmpPayloadJson: String
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpCreatedAtEpochMs: Long
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs)
            val _tmpLastError: String?
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
            }
            _item = PendingOpEntity(_tmpOpUuid,_tmpSubjectId,_tmpActionName,_tmpPayloadJson,_tmpStatus,_tmpCreatedAtEpochMs,_tmpLastError)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend fun queuedForSubject(subjectId: Long, limit: Int): List<PendingOpEntity> {
    val _sql: String =
        "SELECT * FROM pending_ops WHERE subjectId = ? AND status IN ('queued','retry') ORDER BY createdAtEpochMs ASC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<PendingOpEntity>> {
      public override fun call(): List<PendingOpEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfOpUuid: Int = getColumnIndexOrThrow(_cursor, "opUuid")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfActionName: Int = getColumnIndexOrThrow(_cursor, "actionName")
          val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_cursor, "payloadJson")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_cursor, "createdAtEpochMs")
          val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "lastError")
          val _result: MutableList<PendingOpEntity> = ArrayList<PendingOpEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: PendingOpEntity
            val _tmpOpUuid: String
            _tmpOpUuid = _cursor.getString(_cursorIndexOfOpUuid)
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpActionName: String
            _tmpActionName = _cursor.getString(_cursorIndexOfActionName)
            val _tmpPayloadJson: String
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpCreatedAtEpochMs: Long
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs)
            val _tmpLastError: String?
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
            }
            _item = PendingOpEntity(_tmpOpUuid,_tmpSubjectId,_tmpActionName,_tmpPayloadJson,_tmpStatus,_tmpCreatedAtEpochMs,_tmpLastError)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
