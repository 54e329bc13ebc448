/*
 * Implements GrowthDao on a RoomDatabase. The constructor builds one insertion adapter and two
 * reusable delete statements, and the write methods run through them. Each write is a suspend call
 * through CoroutinesRoom.execute and runs inside an explicit transaction that commits only once
 * setTransactionSuccessful is reached, so a thrown exception rolls the work back. The read returns
 * a Flow that re-runs its query whenever the growth table is invalidated and maps each row to a
 * GrowthEntity. The insert column list, its bind indexes and the constructor argument order in the
 * read must all stay aligned with GrowthEntity.
 */
package org.jalnorix.amilia.data.db.dao

import android.database.Cursor

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

import java.util.concurrent.Callable

import kotlinx.coroutines.flow.Flow

import org.jalnorix.amilia.data.db.entity.GrowthEntity

@Suppress(
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
    "DEPRECATION",
)
public class GrowthDao_Impl(
    __db: RoomDatabase,
) : GrowthDao {
  private val __db: RoomDatabase

  /**
   * Writes whole GrowthEntity rows with INSERT OR REPLACE, so an insert whose key already exists
   * replaces that row.
   */
  private val __insertionAdapterOfGrowthEntity: EntityInsertionAdapter<GrowthEntity>

  /**
   * Compiled once and reused across calls; each acquire is paired with a release in a finally
   * block.
   */
  private val __preparedStmtOfDeleteForSubject: SharedSQLiteStatement

  private val __preparedStmtOfDeleteByLocalId: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfGrowthEntity = object : EntityInsertionAdapter<GrowthEntity>(__db) {
      // The column order here fixes the placeholder positions 1 to 10 that bind fills in.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `growth` (`localId`,`serverId`,`subjectId`,`measuredAt`,`weightKg`,`heightCm`,`headCircumferenceCm`,`noteText`,`syncState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields go through bindNull or the typed bind depending on the value; for example
      // weightKg = null and heightCm = 52.0 bind NULL at index 5 and 52.0 at index 6.
      protected override fun bind(statement: SupportSQLiteStatement, entity: GrowthEntity) {
        statement.bindString(1, entity.localId)
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId)
        }
        statement.bindLong(3, entity.subjectId)
        statement.bindString(4, entity.measuredAt)
        val _tmpWeightKg: Double? = entity.weightKg
        if (_tmpWeightKg == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpWeightKg)
        }
        val _tmpHeightCm: Double? = entity.heightCm
        if (_tmpHeightCm == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpHeightCm)
        }
        val _tmpHeadCircumferenceCm: Double? = entity.headCircumferenceCm
        if (_tmpHeadCircumferenceCm == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpHeadCircumferenceCm)
        }
        val _tmpNoteText: String? = entity.noteText
        if (_tmpNoteText == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpNoteText)
        }
        statement.bindString(9, entity.syncState)
        statement.bindString(10, entity.updatedAt)
      }
    }
    this.__preparedStmtOfDeleteForSubject = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM growth WHERE subjectId = ?"
    }
    this.__preparedStmtOfDeleteByLocalId = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM growth WHERE localId = ?"
    }
  }

  /**
   * Returns the rowid of the written row; the explicit transaction commits only if
   * insertAndReturnId does not throw.
   */
  public override suspend fun upsert(item: GrowthEntity): Long = CoroutinesRoom.execute(__db, true,
      object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfGrowthEntity.insertAndReturnId(item)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * All items share one transaction, so a failure partway through rolls back every row, and the
   * returned ids follow the order of items.
   */
  public override suspend fun upsertAll(items: List<GrowthEntity>): List<Long> =
      CoroutinesRoom.execute(__db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      __db.beginTransaction()
      try {
        val _result: List<Long> = __insertionAdapterOfGrowthEntity.insertAndReturnIdsList(items)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun deleteForSubject(subjectId: Long): Int = CoroutinesRoom.execute(__db,
      true, object : Callable<Int> {
    public override fun call(): Int {
      // The statement is acquired and bound before the transaction, and released in the outer
      // finally so it returns to the shared slot even when the delete throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteForSubject.acquire()
      // Index 1 matches the single placeholder in the delete SQL.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, subjectId)
      try {
        __db.beginTransaction()
        try {
          // Returns the number of deleted rows, which is 0 when the subject has none.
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
   * Same acquire, bind, transaction and release sequence as deleteForSubject, keyed on the localId
   * string instead.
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

  public override fun observeRecentForSubject(subjectId: Long, limit: Int): Flow<List<GrowthEntity>>
      {
    // The statement is bound once when the Flow is created, so subjectId and limit stay fixed for
    // that Flow's lifetime while the Callable re-runs on each change.
    val _sql: String = "SELECT * FROM growth WHERE subjectId = ? ORDER BY measuredAt DESC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, subjectId)
    _argIndex = 2
    // LIMIT is bound as a long; with limit = 40, at most 40 rows come back.
    _statement.bindLong(_argIndex, limit.toLong())
    // Only the growth table is observed, and the read runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("growth"), object : Callable<List<GrowthEntity>> {
      public override fun call(): List<GrowthEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Columns are located by name on each run, so their physical order in the table does not
          // matter; a missing column throws instead of reading the wrong field.
          val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_cursor, "localId")
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          val _cursorIndexOfMeasuredAt: Int = getColumnIndexOrThrow(_cursor, "measuredAt")
          val _cursorIndexOfWeightKg: Int = getColumnIndexOrThrow(_cursor, "weightKg")
          val _cursorIndexOfHeightCm: Int = getColumnIndexOrThrow(_cursor, "heightCm")
          val _cursorIndexOfHeadCircumferenceCm: Int = getColumnIndexOrThrow(_cursor,
              "headCircumferenceCm")
          val _cursorIndexOfNoteText: Int = getColumnIndexOrThrow(_cursor, "noteText")
          val _cursorIndexOfSyncState: Int = getColumnIndexOrThrow(_cursor, "syncState")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // Pre-sized to the cursor's row count so the list does not need to grow while rows are
          // added.
          val _result: MutableList<GrowthEntity> = ArrayList<GrowthEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: GrowthEntity
            val _tmpLocalId: String
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId)
            // Nullable columns are checked with isNull first so that a stored NULL stays null
            // instead of being read as a number.
            val _tmpServerId: Long?
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            }
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpMeasuredAt: String
            _tmpMeasuredAt = _cursor.getString(_cursorIndexOfMeasuredAt)
            val _tmpWeightKg: Double?
            if (_cursor.isNull(_cursorIndexOfWeightKg)) {
              _tmpWeightKg = null
            } else {
              _tmpWeightKg = _cursor.getDouble(_cursorIndexOfWeightKg)
            }
            val _tmpHeightCm: Double?
            if (_cursor.isNull(_cursorIndexOfHeightCm)) {
              _tmpHeightCm = null
            } else {
              _tmpHeightCm = _cursor.getDouble(_cursorIndexOfHeightCm)
            }
            val _tmpHeadCircumferenceCm: Double?
            if (_cursor.isNull(_cursorIndexOfHeadCircumferenceCm)) {
              _tmpHeadCircumferenceCm = null
            } else {
              _tmpHeadCircumferenceCm = _cursor.getDouble(_cursorIndexOfHeadCircumferenceCm)
            }
            val _tmpNoteText: String?
            if (_cursor.isNull(_cursorIndexOfNoteText)) {
              _tmpNoteText = null
            } else {
              _tmpNoteText = _cursor.getString(_cursorIndexOfNoteText)
            }
            val _tmpSyncState: String
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState)
            val _tmpUpdatedAt: String
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            // Arguments are positional and must follow the parameter order of GrowthEntity's
            // constructor.
            _item = GrowthEntity(_tmpLocalId,_tmpServerId,_tmpSubjectId,_tmpMeasuredAt,_tmpWeightKg,_tmpHeightCm,_tmpHeadCircumferenceCm,_tmpNoteText,_tmpSyncState,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          // The cursor is closed even if mapping a row throws.
          _cursor.close()
        }
      }

      // The bound query has to outlive every re-run of the Callable, so it is released back to its
      // pool only when the Callable is finalized.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to a String, Long or Double.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
