/*
 * Implements SyncStateDao on a RoomDatabase. upsert writes one SyncStateEntity through a replacing
 * insert inside a transaction. get reads at most one row for a subjectId and returns null when
 * none exists.
 */
package org.jalnorix.amilia.data.db.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import java.util.concurrent.Callable
import org.jalnorix.amilia.data.db.entity.SyncStateEntity

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class SyncStateDao_Impl(
  private val db: RoomDatabase,
) : SyncStateDao {
  /**
   * Reused for every upsert. It binds subjectId and cursor into the INSERT OR REPLACE.
   */
  private val insertionAdapterOfSyncStateEntity: EntityInsertionAdapter<SyncStateEntity> =
      SyncStateInsertionAdapter(db)


  /**
   * Returns the new row id. If any step throws, setTransactionSuccessful is skipped and
   * endTransaction rolls the write back.
   */
  public override suspend fun upsert(state: SyncStateEntity): Long = CoroutinesRoom.execute(db, true,
      object : Callable<Long> {
    public override fun call(): Long {
      db.beginTransaction()
      try {
        val _result: Long = insertionAdapterOfSyncStateEntity.insertAndReturnId(state)
        db.setTransactionSuccessful()
        return _result
      } finally {
        db.endTransaction()
      }
    }
  })

  public override suspend fun get(subjectId: Long): SyncStateEntity? {
    val _sql: String = "SELECT * FROM sync_state WHERE subjectId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    // The id is bound before the query runs, and the statement is used once and released after
    // that call.
    _statement.bindLong(_argIndex, subjectId)
    // Lets cancelling the calling coroutine cancel the query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(db, false, _cancellationSignal, object : Callable<SyncStateEntity?>
        {
      public override fun call(): SyncStateEntity? {
        val _cursor: Cursor = query(db, _statement, false, null)
        try {
          val _cursorIndexOfSubjectId: Int = getColumnIndexOrThrow(_cursor, "subjectId")
          // The column named cursor holds a text value and has nothing to do with the Android
          // Cursor being read here.
          val _cursorIndexOfCursor: Int = getColumnIndexOrThrow(_cursor, "cursor")
          val _result: SyncStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpSubjectId: Long
            _tmpSubjectId = _cursor.getLong(_cursorIndexOfSubjectId)
            val _tmpCursor: String
            _tmpCursor = _cursor.getString(_cursorIndexOfCursor)
            _result = SyncStateEntity(_tmpSubjectId,_tmpCursor)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Released after the cursor is closed, since get runs the statement only once.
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
