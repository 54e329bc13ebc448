/*
 * Implements SubjectDao on a RoomDatabase by running SQL against the subjects table and mapping
 * each row to a SubjectEntity. Writes use two shared statement objects held as fields: an
 * insertion adapter that replaces conflicting rows, and a reusable DELETE statement. Each write
 * runs inside its own transaction through CoroutinesRoom.execute. observeAll and observeOne return
 * Flows that run their query again whenever the subjects table is invalidated, while getAll runs
 * once and returns. All three reads map columns by name and turn SQL NULL into Kotlin null for the
 * five optional text columns.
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
import org.jalnorix.amilia.data.db.entity.SubjectEntity

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class SubjectDao_Impl(
  private val db: RoomDatabase,
) : SubjectDao {
  /**
   * Created once per DAO and reused by upsertAll. It binds each SubjectEntity into an INSERT OR
   * REPLACE, so writing an existing row again replaces that row instead of failing.
   */
  private val insertionAdapterOfSubjectEntity: EntityInsertionAdapter<SubjectEntity> =
      SubjectInsertionAdapter(db)


  /**
   * Shared DELETE statement. Every acquire must be paired with a release, as deleteAll does, so
   * the compiled statement can be handed to the next caller.
   */
  private val preparedStmtOfDeleteAll: SharedSQLiteStatement = SubjectDeleteAllStatement(db)

  /**
   * Inserts or replaces every item in one transaction and returns the row ids in the same order as
   * items; an empty list gives an empty result. The true flag asks Room to run the block as a
   * transaction on its transaction executor.
   */
  public override suspend fun upsertAll(items: List<SubjectEntity>): List<Long> =
      CoroutinesRoom.execute(db, true, object : Callable<List<Long>> {
    public override fun call(): List<Long> {
      db.beginTransaction()
      try {
        // If any row fails, the exception skips setTransactionSuccessful. endTransaction then
        // rolls back the rows already written in this call, so none of the batch is kept.
        val _result: List<Long> = insertionAdapterOfSubjectEntity.insertAndReturnIdsList(items)
        db.setTransactionSuccessful()
        return _result
      } finally {
        // endTransaction commits only when the transaction was marked successful; otherwise it
        // rolls back.
        db.endTransaction()
      }
    }
  })

  /**
   * Removes every row in subjects and returns how many were deleted, for example 3 after three
   * subjects were stored, or 0 on an empty table.
   */
  public override suspend fun deleteAll(): Int = CoroutinesRoom.execute(db, true, object :
      Callable<Int> {
    public override fun call(): Int {
      // Acquired before the transaction starts and released in the outer finally, so the statement
      // is returned even if beginTransaction or the delete throws.
      val _stmt: SupportSQLiteStatement = preparedStmtOfDeleteAll.acquire()
      try {
        db.beginTransaction()
        try {
          // executeUpdateDelete returns the number of rows the DELETE affected.
          val _result: Int = _stmt.executeUpdateDelete()
          db.setTransactionSuccessful()
          return _result
        } finally {
          db.endTransaction()
        }
      } finally {
        preparedStmtOfDeleteAll.release(_stmt)
      }
    }
  })

  /**
   * Returns a Flow of all subjects sorted by display name, ignoring case. The Flow emits a fresh
   * list each time a write invalidates the subjects table, including the writes made through this
   * DAO.
   */
  public override fun observeAll(): Flow<List<SubjectEntity>> {
    // NOCASE folds only ASCII letters. With it, "anna" sorts before "Bob"; the default binary
    // order would put "Bob" first because 'B' is 66 and 'a' is 97.
    val _sql: String = "SELECT * FROM subjects ORDER BY displayName COLLATE NOCASE ASC"
    // The statement has zero bind arguments and lives as long as the Flow, because call runs again
    // on each invalidation.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // false means the query is not wrapped in a transaction; "subjects" names the table whose
    // changes trigger a new query.
    return CoroutinesRoom.createFlow(db, false, arrayOf("subjects"), object :
        Callable<List<SubjectEntity>> {
      public override fun call(): List<SubjectEntity> {
        val _cursor: Cursor = query(db, _statement, false, null)
        try {
          // Column indexes are looked up by name. A missing column throws here instead of letting
          // the code read the wrong column.
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "displayName")
          val _cursorIndexOfBirthDate: Int = getColumnIndexOrThrow(_cursor, "birthDate")
          val _cursorIndexOfGender: Int = getColumnIndexOrThrow(_cursor, "gender")
          val _cursorIndexOfAvatarPath: Int = getColumnIndexOrThrow(_cursor, "avatarPath")
          val _cursorIndexOfAgeLabel: Int = getColumnIndexOrThrow(_cursor, "ageLabel")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          // getCount sizes the list up front, and the list stays empty when the table has no rows.
          val _result: MutableList<SubjectEntity> = ArrayList<SubjectEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: SubjectEntity
            val _tmpServerId: Long
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            // For each optional column, isNull is checked first so that a SQL NULL becomes a
            // Kotlin null.
            val _tmpBirthDate: String?
            if (_cursor.isNull(_cursorIndexOfBirthDate)) {
              _tmpBirthDate = null
            } else {
              _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate)
            }
            val _tmpGender: String?
            if (_cursor.isNull(_cursorIndexOfGender)) {
              _tmpGender = null
            } else {
              _tmpGender = _cursor.getString(_cursorIndexOfGender)
            }
            val _tmpAvatarPath: String?
            if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
              _tmpAvatarPath = null
            } else {
              _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath)
            }
            val _tmpAgeLabel: String?
            if (_cursor.isNull(_cursorIndexOfAgeLabel)) {
              _tmpAgeLabel = null
            } else {
              _tmpAgeLabel = _cursor.getString(_cursorIndexOfAgeLabel)
            }
            val _tmpUpdatedAt: String?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            }
            // Arguments are positional, so their order must match the order of SubjectEntity's
            // constructor parameters.
            _item =
                SubjectEntity(_tmpServerId,_tmpDisplayName,_tmpBirthDate,_tmpGender,_tmpAvatarPath,_tmpAgeLabel,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          // Closed in finally so the cursor is freed even if reading a column throws.
          _cursor.close()
        }
      }

      // The statement is released only when this callable is finalized, not after each call,
      // because every emission reuses the same statement. Releasing it earlier would hand it back
      // to the pool while the Flow still needs it.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Flow of the single subject with the given serverId. It emits null while no such row exists and
   * a new value after each change to subjects.
   */
  public override fun observeOne(subjectId: Long): Flow<SubjectEntity?> {
    val _sql: String = "SELECT * FROM subjects WHERE serverId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    // Bound once here, so every later run of the query uses this same id.
    _statement.bindLong(_argIndex, subjectId)
    return CoroutinesRoom.createFlow(db, false, arrayOf("subjects"), object :
        Callable<SubjectEntity?> {
      public override fun call(): SubjectEntity? {
        val _cursor: Cursor = query(db, _statement, false, null)
        try {
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "displayName")
          val _cursorIndexOfBirthDate: Int = getColumnIndexOrThrow(_cursor, "birthDate")
          val _cursorIndexOfGender: Int = getColumnIndexOrThrow(_cursor, "gender")
          val _cursorIndexOfAvatarPath: Int = getColumnIndexOrThrow(_cursor, "avatarPath")
          val _cursorIndexOfAgeLabel: Int = getColumnIndexOrThrow(_cursor, "ageLabel")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          val _result: SubjectEntity?
          if (_cursor.moveToFirst()) {
            val _tmpServerId: Long
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpBirthDate: String?
            if (_cursor.isNull(_cursorIndexOfBirthDate)) {
              _tmpBirthDate = null
            } else {
              _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate)
            }
            val _tmpGender: String?
            if (_cursor.isNull(_cursorIndexOfGender)) {
              _tmpGender = null
            } else {
              _tmpGender = _cursor.getString(_cursorIndexOfGender)
            }
            val _tmpAvatarPath: String?
            if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
              _tmpAvatarPath = null
            } else {
              _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath)
            }
            val _tmpAgeLabel: String?
            if (_cursor.isNull(_cursorIndexOfAgeLabel)) {
              _tmpAgeLabel = null
            } else {
              _tmpAgeLabel = _cursor.getString(_cursorIndexOfAgeLabel)
            }
            val _tmpUpdatedAt: String?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            }
            _result =
                SubjectEntity(_tmpServerId,_tmpDisplayName,_tmpBirthDate,_tmpGender,_tmpAvatarPath,_tmpAgeLabel,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Same lifetime rule as in observeAll: the bound statement must outlive every run of the
      // Flow.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * One-shot form of observeAll's query that suspends until the whole list has been read.
   */
  public override suspend fun getAll(): List<SubjectEntity> {
    val _sql: String = "SELECT * FROM subjects ORDER BY displayName COLLATE NOCASE ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // The signal lets cancelling the calling coroutine also cancel the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(db, false, _cancellationSignal, object :
        Callable<List<SubjectEntity>> {
      public override fun call(): List<SubjectEntity> {
        val _cursor: Cursor = query(db, _statement, false, null)
        try {
          val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_cursor, "serverId")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "displayName")
          val _cursorIndexOfBirthDate: Int = getColumnIndexOrThrow(_cursor, "birthDate")
          val _cursorIndexOfGender: Int = getColumnIndexOrThrow(_cursor, "gender")
          val _cursorIndexOfAvatarPath: Int = getColumnIndexOrThrow(_cursor, "avatarPath")
          val _cursorIndexOfAgeLabel: Int = getColumnIndexOrThrow(_cursor, "ageLabel")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updatedAt")
          val _result: MutableList<SubjectEntity> = ArrayList<SubjectEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: SubjectEntity
            val _tmpServerId: Long
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpBirthDate: String?
            if (_cursor.isNull(_cursorIndexOfBirthDate)) {
              _tmpBirthDate = null
            } else {
              _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate)
            }
            val _tmpGender: String?
            if (_cursor.isNull(_cursorIndexOfGender)) {
              _tmpGender = null
            } else {
              _tmpGender = _cursor.getString(_cursorIndexOfGender)
            }
            val _tmpAvatarPath: String?
            if (_cursor.isNull(_cursorIndexOfAvatarPath)) {
              _tmpAvatarPath = null
            } else {
              _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath)
            }
            val _tmpAgeLabel: String?
            if (_cursor.isNull(_cursorIndexOfAgeLabel)) {
              _tmpAgeLabel = null
            } else {
              _tmpAgeLabel = _cursor.getString(_cursorIndexOfAgeLabel)
            }
            val _tmpUpdatedAt: String?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt)
            }
            _item =
                SubjectEntity(_tmpServerId,_tmpDisplayName,_tmpBirthDate,_tmpGender,_tmpAvatarPath,_tmpAgeLabel,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // Released right after use here because call runs only once, unlike in the Flow readers.
          _statement.release()
        }
      }
    })
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to Long or String, so no type
     * converters are needed.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
