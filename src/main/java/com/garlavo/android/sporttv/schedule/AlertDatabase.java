/*
 * Stores schedule alerts in a private SQLite table where each channel and start time pair has at
 * most one row. The class is a process-wide singleton: createInstance must run before getInstance.
 * Construction opens the file, recreating it if opening fails, and rebuilds the table when the
 * stored version differs. SQL strings are built once in the static block. Queries turn cursor rows
 * into Alert objects in a HashSet, and inserts use REPLACE, so a second alert for the same channel
 * and start time overwrites the first. Operations after construction run under LOCK, and failures
 * are logged and become null, false or 0.
 */
package com.garlavo.android.sporttv.schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garlavo.android.sporttv.util.ScheduleUtil;

import java.io.Serializable;
import java.util.HashSet;

final public class AlertDatabase {
	
	private static final String TAG = "AlertDatabase";
	private static final String TABLE_NAME = "Alert";
	public static final int DATABASE_VERSION = 4;
	public static final String DATABASE_NAME = "garlavo_snlive_alert.db";
	
	private static final String COLUMN_CHANNEL = "channel";
	private static final String COLUMN_START_TIME = "start_time";
	private static final String COLUMN_DAY = "day";
	private static final String COLUMN_END_TIME = "end_time";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_DESCRIPTION = "description";
	private static final String COLUMN_ALERT_MESSAGE = "alertMessage";
	
	/**
	 * Must equal the seven placeholders in SQL_REPLACE_INTO and the slots 0 to 6 written by
	 * fillInsertArguments.
	 */
	private static final int INSERT_ARGUMENTS_COUNT = 7;
	
	private static final String SQL_QUERY_PREFIX;
	private static final String WHERE_CLAUSE_EXACT;
	private static final String WHERE_CLAUSE_EXPIRED;
	
	private static final String SQL_REPLACE_INTO;
	
	/**
	 * One static monitor serializes every query, insert and delete, since SQLiteDatabase locking
	 * is turned off in initDatabase.
	 */
	private static final Object LOCK = new Object();
	
	private static AlertDatabase sInstance;
	
	/**
	 * Stays null if opening failed; every operation then returns null, false or 0 without touching
	 * SQL.
	 */
	private SQLiteDatabase mDatabase;
	
	static {
		// For example, SQL_QUERY_PREFIX becomes "SELECT
		// channel,start_time,day,end_time,title,description,alertMessage FROM Alert". Both WHERE
		// clauses end in ';', so callers must append them last.
		final StringBuilder sb = new StringBuilder(32);
		//init SQL_QUERY_PREFIX
		sb.append("SELECT ")
		.append(COLUMN_CHANNEL).append(',')
		.append(COLUMN_START_TIME).append(',')
		.append(COLUMN_DAY).append(',')
		.append(COLUMN_END_TIME).append(',')
		.append(COLUMN_TITLE).append(',')
		.append(COLUMN_DESCRIPTION).append(',')
		.append(COLUMN_ALERT_MESSAGE)
		.append(" FROM ").append(TABLE_NAME);
		SQL_QUERY_PREFIX = sb.toString();
		//init SQL_REPLACE_INTO
		sb.setLength(0);
		sb.append("REPLACE INTO ").append(TABLE_NAME)
			.append(" (")
			.append(COLUMN_CHANNEL).append(',')
			.append(COLUMN_START_TIME).append(',')
			.append(COLUMN_DAY).append(',')
			.append(COLUMN_END_TIME).append(',')
			.append(COLUMN_TITLE).append(',')
			.append(COLUMN_DESCRIPTION).append(',')
			.append(COLUMN_ALERT_MESSAGE)
			.append(") VALUES (?,?,?,?,?,?,?);");
		SQL_REPLACE_INTO = sb.toString();
		//init WHERE_CLAUSE_EXACT
		sb.setLength(0);
		sb.append(COLUMN_CHANNEL).append(" = ? AND ")
			.append(COLUMN_START_TIME).append(" = ?;");
		WHERE_CLAUSE_EXACT = sb.toString();
		//init WHERE_CLAUSE_EXPIRED
		sb.setLength(0);
		sb.append(COLUMN_END_TIME).append(" <= ?;");
		WHERE_CLAUSE_EXPIRED = sb.toString();
	}
	
	private AlertDatabase(Context context) {
		context = context.getApplicationContext();
		try {
			mDatabase = open(context);
		} catch (SQLiteException e) {
			// On failure mDatabase stays null, and initDatabase then does nothing.
			Log.e(TAG, "Failed to open cookie database.", e);
		}
		initDatabase(context);
	}
	
	public static void createInstance(Context context) {
		// Not synchronized; the first successful call wins, and later calls are ignored even with
		// another context.
		if (sInstance == null) {
			sInstance = new AlertDatabase(context);
		}
	}
	
	public static AlertDatabase getInstance() {
		AlertDatabase instance = sInstance;
		if (instance == null) {
			throw new IllegalStateException("Please create an instance first.");
		} else {
			return instance;
		}
	}

	private void initDatabase(Context context) {
		if (mDatabase != null) {
			// A new file reports version 0, so it also takes this path. Drop, create and
			// setVersion commit together. If upgrade throws, setTransactionSuccessful is skipped,
			// the transaction rolls back, and the exception leaves the constructor and
			// createInstance.
			if (mDatabase.getVersion() != DATABASE_VERSION) {
				mDatabase.beginTransaction();
				try {
					upgrade(mDatabase);
					mDatabase.setTransactionSuccessful();
				} finally {
					endTransactionQuietly(mDatabase);
				}
			}
			mDatabase.setLockingEnabled(false);
		}
	}
	
	public HashSet<Alert> query() {
		return innerQuery(SQL_QUERY_PREFIX + ';', null);
	}
	
	public HashSet<Alert> query(int day) {
		final StringBuilder sb = new StringBuilder(32);
		sb.append(SQL_QUERY_PREFIX).append(" WHERE ").append(COLUMN_DAY).append(" = ?;");
		final String sql = sb.toString();
		final String[] selectionArgs = {String.valueOf(day)};
		return innerQuery(sql, selectionArgs);
	}
	
	public Alert queryExactly(String channel, long startTime) {
		final StringBuilder sb = new StringBuilder(32);
		sb.append(SQL_QUERY_PREFIX).append(" WHERE ").append(WHERE_CLAUSE_EXACT);
		final String sql = sb.toString();
		final String[] selectionArgs = {String.valueOf(channel), String.valueOf(startTime)};
		final HashSet<Alert> alerts = innerQuery(sql, selectionArgs);
		// The unique key allows at most one matching row. innerQuery returns null rather than an
		// empty set when nothing matches, so this yields null in that case.
		return alerts != null ? alerts.iterator().next() : null;
	}
	
	public boolean insert(Alert alert) {
		if (alert == null || mDatabase == null) return false;
		Object[] bindArgs = new Object[INSERT_ARGUMENTS_COUNT];
		fillInsertArguments(bindArgs, alert);
		boolean result = false;
		synchronized (LOCK) {
			try {
				// REPLACE deletes any row with the same channel and start_time before inserting,
				// so repeated inserts of one alert leave one row.
				mDatabase.execSQL(SQL_REPLACE_INTO, bindArgs);
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "Failed to insert cookie.", e);
			}
		}
		return result;
	}
	
	public int deleteExactly(String channel, long startTime) {
		final String whereClause = WHERE_CLAUSE_EXACT;
		final String[] whereArgs = {channel, String.valueOf(startTime)};
		return innerDelete(whereClause, whereArgs);
	}
	
	/**
	 * Non-positive times delete nothing. Rows with end_time <= now are removed: with now = 1000, a
	 * row ending at 1000 goes and one ending at 1001 stays. Rows left at the default end_time 0 go
	 * whenever now > 0.
	 */
	public int deleteExpired(long now) {
		int result = 0;
		if (now > 0) {
			final String whereClause = WHERE_CLAUSE_EXPIRED;
			final String[] whereArgs = {String.valueOf(now)};
			result = innerDelete(whereClause, whereArgs);
		}
		return result;
	}
	
	public int clear() {
		// A null where clause deletes every row; the return value is the number removed.
		return innerDelete(null, null);
	}
	
	/**
	 * Returns null when there is no database, no row, or an exception before the first row. An
	 * exception part-way through returns the rows collected so far.
	 */
	private HashSet<Alert> innerQuery(String sql, String[] selectionArgs) {
		if (mDatabase == null) return null;
		synchronized (LOCK) {
			Cursor cursor = null;
			HashSet<Alert> result = null;
			try {
				cursor = mDatabase.rawQuery(sql, selectionArgs);
				if (cursor.moveToFirst()) {
					result = new HashSet<Alert>();
					// One builder is reused for all rows. Every field is set again before each
					// build, so no value carries over from the previous row.
					Alert.Builder builder = new Alert.Builder();
					// Column positions are resolved once per query rather than per row.
					ColumnIndexes indexes = new ColumnIndexes(cursor);
					do {
						Alert datum = generateDatum(cursor, indexes, builder);
						// Rows collapse by channel and start time through Alert.equals and
						// hashCode.
						result.add(datum);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to query cookie.", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;
		}
	}
	
	private int innerDelete(final String whereClause, final String[] whereArgs) {
		if (mDatabase == null) return 0;
		synchronized (LOCK) {
			int result = 0;
			try {
				result = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e(TAG, "Failed to delete expired cookies.", e);
			}
			return result;
		}
	}

	/**
	 * Open the database. If the database cannot be opened, delete it and
	 * create it again.
	 *
	 * @return A database that is able to read and write alerts
	 * @throws SQLiteException
	 *             The database cannot be opened or created.
	 */
	private static SQLiteDatabase open(Context context) throws SQLiteException {
		// If deleteDatabase reports failure, the original exception is rethrown. A failure of the
		// second open propagates to the caller.
		SQLiteDatabase instance;
		try {
			instance = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			if (context.deleteDatabase(DATABASE_NAME)) {
				instance = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			} else {
				throw e;
			}
		}
		if (instance == null) {
			throw new SQLiteException("Instance of database is null.");
		}
		return instance;
	}

	/**
	 * Upgrade the database according to it's version.
	 *
	 * @throws SQLiteException
	 *             An SQLiteException is thrown in any case of problems.
	 */
	private static void upgrade(SQLiteDatabase db) throws SQLiteException {
		final StringBuilder sb = new StringBuilder(32);
		final int oldVersion = db.getVersion();
		// Version 0 means a freshly created file with no table, so there is nothing to drop or
		// warn about.
		if (oldVersion != 0) {
			sb.append("Upgrading database from version ").append(oldVersion).append(" to ");
			sb.append(DATABASE_VERSION).append(", which will destroy all old data.");
			Log.w(TAG, sb.toString());
			sb.setLength(0);
			sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME).append(";");
			db.execSQL(sb.toString());
			sb.setLength(0);
		}
		// The UNIQUE constraint with ON CONFLICT REPLACE makes any insert of an existing channel
		// and start_time pair replace that row. INT4 still gets SQLite INTEGER affinity, so long
		// times keep their full 64-bit value.
		sb.append("CREATE TABLE ").append(TABLE_NAME).append("(")
			.append(COLUMN_CHANNEL).append(" TEXT NOT NULL,")
			.append(COLUMN_START_TIME).append(" INT4 DEFAULT '0',")
			.append(COLUMN_DAY).append(" TINYINT DEFAULT '0',")
			.append(COLUMN_END_TIME).append(" INT4 DEFAULT '0',")
			.append(COLUMN_TITLE).append(" TEXT,")
			.append(COLUMN_DESCRIPTION).append(" TEXT,")
			.append(COLUMN_ALERT_MESSAGE).append(" TEXT,")
			.append("  UNIQUE (")
			.append(COLUMN_CHANNEL).append(',')
			.append(COLUMN_START_TIME).append(") ON CONFLICT REPLACE")
			.append(");");
		db.execSQL(sb.toString());
		// Set inside the caller's transaction, so the next open skips upgrade only if the new
		// table was committed.
		db.setVersion(DATABASE_VERSION);
	}
	
	private static Alert generateDatum(Cursor cursor, ColumnIndexes indexes, Alert.Builder builder) {
		builder.setChannel(cursor.getString(indexes.channel));
		builder.setStartTime(cursor.getLong(indexes.startTime));
		builder.setDay(cursor.getInt(indexes.day));
		builder.setEndTime(cursor.getLong(indexes.endTime));
		builder.setTitle(cursor.getString(indexes.title));
		builder.setDescription(cursor.getString(indexes.description));
		builder.setAlertMessage(cursor.getString(indexes.alertMessage));
		return builder.build();
	}
	
	/**
	 * Slot order must match the column list in SQL_REPLACE_INTO; a reordering there must be
	 * mirrored here.
	 */
	private static void fillInsertArguments(Object[] out, Alert alert) {
		out[0] = alert.channel;
		out[1] = Long.valueOf(alert.startTime);
		out[2] = Integer.valueOf(alert.day);
		out[3] = Long.valueOf(alert.endTime);
		out[4] = alert.title;
		out[5] = alert.description;
		out[6] = alert.alertMessage;
	}
	
	private static void endTransactionQuietly(SQLiteDatabase db) {
		// Only ends a transaction that is still open; errors from ending it are logged, not
		// thrown.
		if (db != null && db.inTransaction()) {
			try {
				db.endTransaction();
			} catch (Exception e) {
				Log.e(TAG, "Failed to end transaction during inserting.", e);
			}
		}
	}
	
	/**
	 * Immutable row value whose identity is its channel and start time. It is Serializable, so it
	 * can be passed around whole.
	 */
	public static class Alert implements Serializable {
		
		private static final long serialVersionUID = 134685835291676866L;
		
		/**
		 * Built as channel + "_" + startTime. For example, channel "news" with start 1200 gives
		 * "news_1200", and a null channel gives "null_1200".
		 */
		public final String id;
		public final String channel;
		public final long startTime;
		public final int day;
		public final long endTime;
		public final String title;
		public final String description;
		public final String alertMessage;
		
		public Alert(Builder builder) {
			id = builder.id;
			channel = builder.channel;
			startTime = builder.startTime;
			day = builder.day;
			endTime = builder.endTime;
			title = builder.title;
			description = builder.description;
			alertMessage = builder.alertMessage;
		}
		
		public int hashCode() {
			// Hashes the id, which encodes exactly the two fields equals compares, so equal alerts
			// hash alike.
			return id.hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Alert)) {
				return false;
			}
			Alert other = (Alert)obj;
			if(other.startTime != startTime) {
				return false;
			}
			return ScheduleUtil.isSame(other.channel, channel);
		}
		
		/**
		 * Mutable and reusable. build snapshots the current values into a new Alert, and reset
		 * returns every field to null or 0.
		 */
		public static class Builder {
			
			private String id;
			private String channel;
			private String title;
			private String description;
			private String alertMessage;
			private int day;
			private long startTime;
			private long endTime;
			
			public Builder() {

			}
			
			public Builder reset() {
				id = null;
				channel = null;
				title = null;
				description = null;
				alertMessage = null;
				day = 0;
				startTime = 0;
				endTime = 0;
				return this;
			}

			public Builder setChannel(String channel) {
				this.channel = channel;
				return this;
			}
			
			public Builder setStartTime(long startTime) {
				this.startTime = startTime;
				return this;
			}
			
			public Builder setDay(int day) {
				this.day = day;
				return this;
			}
			
			public Builder setEndTime(long endTime) {
				this.endTime = endTime;
				return this;
			}
			
			public Builder setTitle(String title) {
				this.title = title;
				return this;
			}
			
			public Builder setDescription(String description) {
				this.description = description;
				return this;
			}
			
			public Builder setAlertMessage(String msg) {
				this.alertMessage = msg;
				return this;
			}
			
			public Alert build() throws IllegalStateException {
				fill();
				return new Alert(this);
			}
			
			private void fill() throws IllegalStateException {
				// The id is recomputed on every build, so it always reflects the current channel
				// and start time.
				id = channel + "_" + startTime;
			}
		}
	}
	
	/**
	 * Holds the cursor positions of each named column; getColumnIndex gives -1 for a column absent
	 * from the result.
	 */
	private static final class ColumnIndexes {
		
		final int channel;
		final int startTime;
		final int day;
		final int endTime;
		final int title;
		final int description;
		final int alertMessage;
		
		ColumnIndexes(Cursor cursor) {
			channel = cursor.getColumnIndex(COLUMN_CHANNEL);
			startTime = cursor.getColumnIndex(COLUMN_START_TIME);
			day = cursor.getColumnIndex(COLUMN_DAY);
			endTime = cursor.getColumnIndex(COLUMN_END_TIME);
			title = cursor.getColumnIndex(COLUMN_TITLE);
			description = cursor.getColumnIndex(COLUMN_DESCRIPTION);
			alertMessage = cursor.getColumnIndex(COLUMN_ALERT_MESSAGE);
		}
	}
}
