/*
 * Stores and reads per-placement ad show counters in the AdCap table through Room, exposing each
 * operation as a suspend function that takes a Continuation and returns Object. Writes bind an
 * AdCap's five fields to an upsert statement inside a write transaction. Reads bind the placement
 * id, map at most one row back into an AdCap, and resolve to null when nothing matches. The
 * increment operation runs the interface's default implementation against this same instance
 * inside one Room transaction, so all of its database work commits or rolls back together.
 */
package com.moloco.sdk.internal.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdCapDao_Impl implements AdCapDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AdCap> __insertionAdapterOfAdCap;

  public AdCapDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdCap = new EntityInsertionAdapter<AdCap>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes any existing row that conflicts on a unique constraint and
        // inserts the new one, so insertOrUpdate behaves as an upsert rather than failing on a
        // duplicate.
        return "INSERT OR REPLACE INTO `AdCap` (`placementId`,`dayAdsShown`,`dayStartUtcMillis`,`hourAdsShown`,`hourStartUtcMillis`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdCap value) {
        if (value.getPlacementId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlacementId());
        }
        stmt.bindLong(2, value.getDayAdsShown());
        if (value.getDayStartUtcMillis() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDayStartUtcMillis());
        }
        stmt.bindLong(4, value.getHourAdsShown());
        if (value.getHourStartUtcMillis() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getHourStartUtcMillis());
        }
      }
    };
  }

  @Override
  @Nullable
  public Object insertOrUpdate(final AdCap adCap,
      Continuation<? super Unit> $completion) {
    // The true flag marks this as a transactional write for Room's coroutine executor. The
    // explicit begin/end still brackets the insert, and only reaching setTransactionSuccessful
    // commits it, so an exception from the insert rolls it back in the finally block.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAdCap.insert(adCap);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object incrementAdShowCountAndTrySetDayHourStartTime(final String placementId,
      final long timestampMillis, Continuation<? super Unit> $completion) {
    // withTransaction makes every query the default implementation issues through this instance
    // share one transaction, so a read-modify-write on the counters can't interleave with another
    // writer.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> AdCapDao.DefaultImpls.incrementAdShowCountAndTrySetDayHourStartTime(AdCapDao_Impl.this, placementId, timestampMillis, __cont), $completion);
  }

  @Override
  @Nullable
  public Object get(final String placementId, Continuation<? super AdCap> $completion) {
    final String _sql = "SELECT * FROM adcap WHERE placementId == ? LIMIT 1";
    // One argument slot is taken from Room's statement pool. It is returned by release() in the
    // finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and since `placementId == NULL` is never true in SQLite, get(null)
    // always resolves to null.
    if (placementId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, placementId);
    }
    // The signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AdCap>() {
      @Override
      @Nullable
      public AdCap call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved once by name before reading. A missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfPlacementId = CursorUtil.getColumnIndexOrThrow(_cursor, "placementId");
          final int _cursorIndexOfDayAdsShown = CursorUtil.getColumnIndexOrThrow(_cursor, "dayAdsShown");
          final int _cursorIndexOfDayStartUtcMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dayStartUtcMillis");
          final int _cursorIndexOfHourAdsShown = CursorUtil.getColumnIndexOrThrow(_cursor, "hourAdsShown");
          final int _cursorIndexOfHourStartUtcMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hourStartUtcMillis");
          final AdCap _result;
          // With LIMIT 1 the cursor holds zero or one row, so an empty cursor yields a null AdCap
          // rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpPlacementId;
            if (_cursor.isNull(_cursorIndexOfPlacementId)) {
              _tmpPlacementId = null;
            } else {
              _tmpPlacementId = _cursor.getString(_cursorIndexOfPlacementId);
            }
            final int _tmpDayAdsShown;
            _tmpDayAdsShown = _cursor.getInt(_cursorIndexOfDayAdsShown);
            final Long _tmpDayStartUtcMillis;
            if (_cursor.isNull(_cursorIndexOfDayStartUtcMillis)) {
              _tmpDayStartUtcMillis = null;
            } else {
              _tmpDayStartUtcMillis = _cursor.getLong(_cursorIndexOfDayStartUtcMillis);
            }
            final int _tmpHourAdsShown;
            _tmpHourAdsShown = _cursor.getInt(_cursorIndexOfHourAdsShown);
            final Long _tmpHourStartUtcMillis;
            if (_cursor.isNull(_cursorIndexOfHourStartUtcMillis)) {
              _tmpHourStartUtcMillis = null;
            } else {
              _tmpHourStartUtcMillis = _cursor.getLong(_cursorIndexOfHourStartUtcMillis);
            }
            _result = new AdCap(_tmpPlacementId,_tmpDayAdsShown,_tmpDayStartUtcMillis,_tmpHourAdsShown,_tmpHourStartUtcMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The entity needs no type converters, so the list is empty.
    return Collections.emptyList();
  }
}
