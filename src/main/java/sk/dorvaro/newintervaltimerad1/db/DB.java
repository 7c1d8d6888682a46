/*
 * Stores and reads workout data in the app's private SQLite database through static methods, each
 * of which opens the database, runs one query or write, and closes it again before returning.
 * Insert and update methods first run the matching CREATE TABLE IF NOT EXISTS statement, so a
 * table is created the first time something is written to it. Read methods skip that step; if the
 * table is missing, they log the exception and return an empty list, null or -1. Intervals point
 * at their training through the training id column, and insertTrainingWithIntervalsFromJSON calls
 * insertTraining and then passes the new row id to insertIntervals. Exceptions are caught and
 * logged, so callers receive -1, 0, null or an empty list instead of an exception.
 */
package sk.dorvaro.newintervaltimerad1.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

/**
 * Holds only static members: the table and column name constants, the CREATE statements built from
 * them, and the data access methods.
 */
public class DB {

	/**
	 * Kept private so the class is used only through its static members.
	 */
	private DB() {

	}

	/* database name - newtimer.db
	 TABLES: 
	 	- trainings
	 	- intervals
	 	- stats
	 	- users
	 	- awards
	 */

	public static final String DATABASE_NAME 	= "newtimer.db";

	/**
	 * Primary key column present in every table here; deleteEntry, updateTraining,
	 * setTrainingLastUsed, updateInterval and getTraining all match rows by it.
	 */
	public static final String _ID 				= "_id";

	public static final String TABLE_STATS 				= "stats";
	/**
	 * One row per finished session. insertStat refuses a row whose timestamp already exists, so
	 * the timestamp acts as a unique key. The training id is stored as TEXT here and as NUMERIC in
	 * the intervals table.
	 */
	public static final String CREATE_TABLE_STATS 		= "CREATE TABLE IF NOT EXISTS " + TABLE_STATS +  " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ DB.ROW_WHEN + " NUMERIC,"
			+ DB.ROW_WORK + " NUMERIC,"
			+ DB.ROW_REST + " NUMERIC,"
			+ DB.ROW_TOTAL + " NUMERIC,"
			+ DB.ROW_TRAINING_ID + " TEXT,"
			+ DB.ROW_KCAL + " NUMERIC );";

	/**
	 * These column names are compile-time constant strings, so the CREATE statements above can use
	 * them even though they are declared later. If one were given a non-constant initializer, the
	 * earlier statement would read null for it and build a broken column list.
	 */
	public static final String ROW_TRAINING_ID	= "trainingid";
	public static final String ROW_WHEN 		= "time_when";
	public static final String ROW_WORK 		= "time_workout";
	public static final String ROW_REST 		= "time_rest";
	public static final String ROW_TOTAL 		= "time_total";
	public static final String ROW_KCAL 		= "kcal";

	/**
	 * last_used is set to the current time in milliseconds by insertTraining and
	 * setTrainingLastUsed; updateTraining leaves it unchanged.
	 */
	public static final String TABLE_TRAININGS 				= "trainings";
	public static final String CREATE_TABLE_TRAININGS 		= "CREATE TABLE IF NOT EXISTS " + TABLE_TRAININGS +  " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ DB.ROW_WEB_ID + " INTEGER,"
			+ DB.ROW_NAME + " TEXT,"
			+ DB.ROW_USER_ID + " NUMERIC,"
			+ DB.ROW_IS_DOWNLOADED + " NUMERIC, "
			+ ROW_TOTAL + " NUMERIC, "
			+ ROW_KCAL + " NUMERIC, "
			+ DB.ROW_LAST_USED + " NUMERIC );";

	public static final String ROW_WEB_ID = "webid";
	public static final String ROW_NAME = "row_name";
	public static final String ROW_USER_ID = "userid";
	public static final String ROW_IS_DOWNLOADED = "is_downloaded";
	public static final String ROW_LAST_USED = "last_used";

	/**
	 * The position column orders the intervals inside one training; getIntervals sorts by it in
	 * ascending order.
	 */
	public static final String TABLE_INTERVALS 				= "intervals";
	public static final String CREATE_TABLE_INTERVALS 		= "CREATE TABLE IF NOT EXISTS " + TABLE_INTERVALS +  " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ ROW_TRAINING_ID + " NUMERIC,"
			+ DB.ROW_POSITION_IN_TRAINING + " NUMERIC,"
			+ ROW_NAME + " TEXT,"
			+ ROW_TOTAL + " NUMERIC,"
			+ DB.ROW_COLOR + " NUMERIC,"
			+ DB.ROW_DIFFICULTY + " NUMERIC,"
			+ DB.ROW_TICK_SOUND + " TEXT,"
			+ DB.ROW_WARN_START_SECS + " NUMERIC,"
			+ DB.ROW_WARN_START_SOUND + " TEXT,"
			+ DB.ROW_WARN_END_SECS + " NUMERIC,"
			+ DB.ROW_WARN_END_SOUND + " TEXT);";

	public static final String ROW_POSITION_IN_TRAINING 	= "position_";
	public static final String ROW_COLOR 					= "color";
	public static final String ROW_DIFFICULTY 				= "difficulty";
	public static final String ROW_TICK_SOUND 				= "tick_sound";
	public static final String ROW_WARN_START_SECS 			= "warn_start_secs";
	public static final String ROW_WARN_START_SOUND 		= "warn_start_sound";
	public static final String ROW_WARN_END_SECS 			= "warn_end_secs";
	public static final String ROW_WARN_END_SOUND 			= "warn_end_sound";

	public static final String TABLE_USERS 				= "users";
	public static final String CREATE_TABLE_USERS 		= "CREATE TABLE IF NOT EXISTS " + TABLE_USERS +  " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ ROW_WEB_ID + " INTEGER,"
			+ ROW_NAME + " TEXT,"
			+ DB.ROW_EMAIL + " TEXT,"
			+ DB.ROW_POINTS + " NUMERIC );";

	public static final String ROW_EMAIL 				= "email";
	public static final String ROW_POINTS 				= "points";

	/**
	 * Holds at most one row per award id, because insertAward checks for that id before inserting.
	 */
	public static final String TABLE_AWARDS 		= "awards";
	public static final String CREATE_TABLE_AWARDS 	= "CREATE TABLE IF NOT EXISTS " + TABLE_AWARDS +  " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ ROW_WHEN + " NUMERIC,"
			+ DB.ROW_AWARD_ID + " NUMERIC);";

	public static final String ROW_ROUNDS = "rounds";
	public static final String ROW_AWARD_ID = "award_id";	

	/**
	 * Deletes by primary key and returns the number of rows removed. An entryID of -1 removes
	 * every row in the table. tableName is placed directly into the statement, so it must be an
	 * existing table such as one of the TABLE_ constants; otherwise delete throws, the exception
	 * is logged and -1 is returned.
	 */
	public static int deleteEntry(Context ctx, String tableName, long entryID) {
		int ret = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			if (entryID == -1) {
				ret = myDB.delete(tableName, null, null);
			} else {
				ret = myDB.delete(tableName, _ID + " = " + entryID, null);	
			}

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the new row id cast to int. It returns -1 when a stat with the same timestamp
	 * already exists or when any step throws. For example, inserting two stats that both have when
	 * = 5000 stores the first and returns -1 for the second.
	 */
	public static int insertStat(Context ctx, DBStat stat) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_STATS);

			// Duplicates are detected only by an exact timestamp match; the training and the times
			// are not compared.
			String query = "SELECT * FROM " + TABLE_STATS + " WHERE " + ROW_WHEN + " = " + stat.getWhen();

			Cursor c = myDB.rawQuery(query, null);
			// Any matching row stops the insert here, and the method returns -1 as the failure
			// result does.
			if (c.getCount() > 0) {
				c.close();
				myDB.close();
				return -1;
			}
			c.close();

			ContentValues cv = new ContentValues();
			cv.put(ROW_WHEN, stat.getWhen());
			cv.put(ROW_WORK, stat.getWorkout());
			cv.put(ROW_REST, stat.getRest());
			cv.put(ROW_TOTAL, stat.getTotal());
			cv.put(ROW_KCAL, stat.getKcal());
			cv.put(ROW_TRAINING_ID, stat.getTraining());

			// SQLiteDatabase.insert returns -1 when the row cannot be written, so callers get the
			// same -1 for a duplicate, a failed insert and an exception.
			tmpID = myDB.insert(TABLE_STATS, null, cv);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}
		return ((int) tmpID);
	}

	/**
	 * Both bounds are inclusive, and -1 leaves a bound open: from -1 becomes 0, and to -1 becomes
	 * the current time in milliseconds. getStats(ctx, -1, -1) therefore returns every stat stamped
	 * up to now, newest first. On error the list built so far is returned; an empty list means no
	 * match or a failure.
	 */
	public static ArrayList<DBStat> getStats(Context ctx, long from, long to) {
		if (from == -1) {
			from = 0;
		}

		if (to == -1) {
			to = System.currentTimeMillis();
		}

		long when, total, work, rest, id;
		int ikcal;
		String training;

		ArrayList<DBStat> statsArray = new ArrayList<DBStat>();

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_STATS 
					+ " WHERE " + ROW_WHEN + " >= " + from 
					+ " AND " + ROW_WHEN + " <= " + to 
					+ " ORDER BY " + DB.ROW_WHEN + " DESC";

			Cursor c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);
			int training_id_column = c.getColumnIndex(ROW_TRAINING_ID);
			int when_column = c.getColumnIndex(ROW_WHEN);
			int total_column = c.getColumnIndex(ROW_TOTAL);
			int work_column = c.getColumnIndex(ROW_WORK);
			int rest_column = c.getColumnIndex(ROW_REST);
			int kcal_column = c.getColumnIndex(ROW_KCAL);

			// The cursor must be positioned on its first row before the do-while reads it; an
			// empty result skips the loop and keeps the empty list.
			c.moveToFirst();
			if (c != null && c.getCount() > 0) {

				statsArray = new ArrayList<DBStat>(c.getCount());

				do {

					id = c.getLong(_id_column);
					when = c.getLong(when_column);
					// The time columns are read as ints and narrowed to int for the DBStat
					// constructor, even though the locals are long.
					work = c.getInt(work_column);
					rest = c.getInt(rest_column);
					total = c.getInt(total_column);
					ikcal = c.getInt(kcal_column);
					training = c.getString(training_id_column);

					DBStat stat = new DBStat(id, training, when, (int)work, (int)rest, (int)total, ikcal);
					statsArray.add(stat);

				} while (c.moveToNext());
			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return statsArray;
	}

	/**
	 * Each of the three flags turns on one duplicate guard that returns -1 without inserting:
	 * checkID rejects a training whose user id already exists, checkWebID one whose web id exists,
	 * and checkName one whose name exists. On success it returns the new row id as an int. The
	 * guards run in that order, and the first match ends the call.
	 */
	public static int insertTraining(Context ctx, DBTraining training, boolean checkID, boolean checkWebID, boolean checkName) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_TRAININGS);

			if (checkID) {
				String query = "SELECT * FROM " + TABLE_TRAININGS + " WHERE " + ROW_USER_ID + " = " + training.getUserId() + ";"; 
				Cursor c = myDB.rawQuery(query, null);
				if (c.getCount() > 0) {
					c.close();
					myDB.close();
					return -1;
				}
				c.close();
			}

			if (checkWebID) {
				String query = "SELECT * FROM " + TABLE_TRAININGS + " WHERE " + ROW_WEB_ID + " = " + training.getWebId() + ";";
				Cursor c = myDB.rawQuery(query, null);
				if (c.getCount() > 0) {
					c.close();
					myDB.close();
					return -1;
				}
				c.close();
			}

			if (checkName) {
				// The name is passed as a bound argument. The id checks above put the numbers
				// directly into the SQL text.
				String query = "SELECT * FROM " + TABLE_TRAININGS + " WHERE " + DB.ROW_NAME + " = ?;";
				Cursor c = myDB.rawQuery(query, new String[] { String.valueOf(training.getName()) });
				if (c.getCount() > 0) {
					c.close();
					myDB.close();
					return -1;
				}
				c.close();
			}

			ContentValues cv = new ContentValues();
			cv.put(DB.ROW_WEB_ID, training.getWebId());
			cv.put(DB.ROW_NAME, training.getName());
			cv.put(DB.ROW_USER_ID, training.getUserId());
			cv.put(DB.ROW_IS_DOWNLOADED, training.isDownloaded());
			cv.put(DB.ROW_TOTAL, training.getTotal());
			cv.put(DB.ROW_KCAL, training.getKcal());
			// last_used starts at the insert time, so a new training counts as just used.
			cv.put(DB.ROW_LAST_USED, System.currentTimeMillis());

			tmpID = myDB.insert(TABLE_TRAININGS, null, cv);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}

		return ((int) tmpID);
	}

	/**
	 * Overwrites every column except last_used on the row whose _id equals training.getId().
	 * Returns the number of rows changed, which is 0 when no row has that id, or -1 on error.
	 */
	public static int updateTraining(Context ctx, DBTraining training) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_TRAININGS);

			ContentValues cv = new ContentValues();
			cv.put(DB.ROW_WEB_ID, training.getWebId());
			cv.put(DB.ROW_NAME, training.getName());
			cv.put(DB.ROW_USER_ID, training.getUserId());
			cv.put(DB.ROW_IS_DOWNLOADED, training.isDownloaded());
			cv.put(DB.ROW_TOTAL, training.getTotal());
			cv.put(DB.ROW_KCAL, training.getKcal());

			tmpID = myDB.update(TABLE_TRAININGS, cv, _ID + " = " + training.getId(), null);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}

		return ((int) tmpID);
	}

	/**
	 * Sets last_used on one training to the current time in milliseconds and returns the number of
	 * rows changed.
	 */
	public static int setTrainingLastUsed(Context ctx, long trainingID) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_TRAININGS);

			ContentValues cv = new ContentValues();
			cv.put(DB.ROW_LAST_USED, System.currentTimeMillis());

			tmpID = myDB.update(TABLE_TRAININGS, cv, _ID + " = " + trainingID, null);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}

		return ((int) tmpID);
	}

	/**
	 * Returns null when no training has this id or when reading throws.
	 */
	public static DBTraining getTraining(Context ctx, long id) {
		long trainingID, webID, userID;
		int total, kcal;
		String name;
		boolean isDownloaded;

		DBTraining training = null;

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_TRAININGS + " WHERE " + _ID + " = " + id + ";";

			Cursor c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);
			int webid_column = c.getColumnIndex(ROW_WEB_ID);
			int name_column = c.getColumnIndex(ROW_NAME);
			int user_id_column = c.getColumnIndex(ROW_USER_ID);
			int is_downloaded_column = c.getColumnIndex(ROW_IS_DOWNLOADED);

			c.moveToFirst();
			if (c != null && c.getCount() > 0) {

				trainingID = c.getLong(_id_column);
				webID = c.getLong(webid_column);
				name = c.getString(name_column);
				userID = c.getLong(user_id_column);
				// Any stored value above zero counts as downloaded; 0 or a missing value reads as
				// false.
				isDownloaded = c.getInt(is_downloaded_column) > 0 ? true : false;
				total = c.getInt(c.getColumnIndex(ROW_TOTAL));
				kcal = c.getInt(c.getColumnIndex(ROW_KCAL));

				long lastUsed = c.getLong(c.getColumnIndex(ROW_LAST_USED));

				training = new DBTraining(trainingID, webID, name, userID, isDownloaded, total, kcal, lastUsed);

			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return training;		
	}

	/**
	 * Returns every training without an ORDER BY, so the order is whatever SQLite returns. The
	 * list is empty when the table has no rows or reading fails.
	 */
	public static ArrayList<DBTraining> getTrainings(Context ctx) {
		long trainingID, webID, userID;
		int total, kcal;
		String name;
		boolean isDownloaded;

		ArrayList<DBTraining> trainingsArray = new ArrayList<DBTraining>();

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_TRAININGS + ";";

			Cursor c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);

			c.moveToFirst();
			if (c != null && c.getCount() > 0) {
				trainingsArray = new ArrayList<DBTraining>(c.getCount());

				do {

					trainingID = c.getLong(_id_column);
					webID = c.getLong(c.getColumnIndex(ROW_WEB_ID));
					name = c.getString(c.getColumnIndex(ROW_NAME));
					userID = c.getLong(c.getColumnIndex(ROW_USER_ID));
					isDownloaded = c.getInt(c.getColumnIndex(ROW_IS_DOWNLOADED)) > 0 ? true : false;
					total = c.getInt(c.getColumnIndex(ROW_TOTAL));
					kcal = c.getInt(c.getColumnIndex(ROW_KCAL));

					long lastUsed = c.getLong(c.getColumnIndex(ROW_LAST_USED));

					DBTraining training = new DBTraining(trainingID, webID, name, userID, isDownloaded, total, kcal, lastUsed);
					trainingsArray.add(training);

				} while (c.moveToNext());
			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return trainingsArray;	
	}

	/**
	 * Expects a JSON object with row_name, time_total and an intervals array. Each interval
	 * element needs position_, row_name, time_total, color, difficulty, warn_start_secs and
	 * warn_end_secs. The whole document is parsed before anything is written, so a missing key
	 * throws JSONException, which is logged, and nothing is stored. When isRestoreTask is true,
	 * the training name is checked, so a training whose name already exists is skipped together
	 * with its intervals.
	 */
	public static void insertTrainingWithIntervalsFromJSON(
			Context context,
			String jsonData, 
			float weight,
			boolean isRestoreTask) {

		ArrayList<Interval> intervalsArray = new ArrayList<Interval>();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);

			String name = jsonObj.getString("row_name");
			int total = jsonObj.getInt("time_total");

			// The ids are -1 because the database assigns the real row id on insert. kcal starts
			// at 0 and is filled in after the loop adds up the calories of the intervals.
			DBTraining tr = new DBTraining(-1, -1, name, -1, false, total, 0, System.currentTimeMillis());

			JSONArray intervals = jsonObj.getJSONArray("intervals");
			int len = intervals.length();

			float difficulty = 0;
			float calories = 0;
			for (int i = 0; i < len; i++) {
				JSONObject interval = intervals.getJSONObject(i);

				// The difficulty is read as a double and narrowed to float. It also picks the
				// default tick sound through Constants.getDefaultSoundForDifficulty.
				difficulty = (float)interval.getDouble("difficulty");

				// The training id of -1 passed here is never stored, because insertIntervals
				// writes the id it is given into every row. The two warning sounds are fixed to
				// the values shown instead of being read from the JSON.
				Interval in = new Interval(-1, -1, interval.getInt("position_"), 
						interval.getString("row_name"), 
						interval.getInt("time_total"), 
						interval.getInt("color"),
						difficulty,
						Constants.getDefaultSoundForDifficulty(difficulty),
						interval.getInt("warn_start_secs"),
						"26",
						interval.getInt("warn_end_secs"),
						"11");

				intervalsArray.add(in);

				// interval length is in seconds, the formula works with minutes
				calories += in.getDifficulty() * 3.5F * weight / 200.0F * (in.getTotal() / 60.0F);

			}
			// The int cast truncates the sum, so a total of 19.6 is stored as 19.
			tr.setKcal((int) calories);

			// Both id guards are off and only the name guard depends on isRestoreTask. A return of
			// -1 means a duplicate name or a failed insert, and in that case the intervals are not
			// written.
			long trainingID = DB.insertTraining(context, tr, false, false, isRestoreTask);

			if (-1 != trainingID) {
				DB.insertIntervals(context, intervalsArray, trainingID);
			}

		} catch (JSONException e) {
			Log.e(Constants.tag, "couldn't parse json!", e);
		}

	}

	/**
	 * Stores one interval with the training id the interval carries, unlike insertIntervals, and
	 * returns the new row id or -1.
	 */
	public static int insertInterval(Context ctx, Interval interval) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_INTERVALS);

			ContentValues cv = new ContentValues();
			cv.put(DB.ROW_NAME, interval.getName());
			cv.put(DB.ROW_TRAINING_ID, interval.getTraining_id());
			cv.put(DB.ROW_POSITION_IN_TRAINING, interval.getPosition());
			cv.put(DB.ROW_TOTAL, interval.getTotal());
			cv.put(DB.ROW_COLOR, interval.getColor());
			cv.put(DB.ROW_DIFFICULTY, interval.getDifficulty());
			cv.put(DB.ROW_TICK_SOUND, interval.getTick_sound());
			cv.put(DB.ROW_WARN_START_SECS, interval.getWarn_start_secs());
			cv.put(DB.ROW_WARN_START_SOUND, interval.getWarn_start_sound());
			cv.put(DB.ROW_WARN_END_SECS, interval.getWarn_end_secs());
			cv.put(DB.ROW_WARN_END_SOUND, interval.getWarn_end_sound());

			tmpID = myDB.insert(TABLE_INTERVALS, null, cv);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}

		return ((int) tmpID);
	}

	/**
	 * Every row gets the trainingID argument as its training id, whatever the interval object
	 * holds. The return value is the row id of the last interval inserted, or -1 for an empty list
	 * or on error.
	 */
	public static int insertIntervals(Context ctx, ArrayList<Interval> intervals, long trainingID) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_INTERVALS);
			// If an exception is thrown partway through the loop, setTransactionSuccessful is
			// skipped and endTransaction rolls back the rows already inserted. A row for which
			// insert returns -1 does not throw, so it does not roll back the others.
			myDB.beginTransaction();

			ContentValues cv = null;
			for (Interval interval : intervals) {
				cv = new ContentValues();
				cv.put(DB.ROW_NAME, interval.getName());
				cv.put(DB.ROW_TRAINING_ID, trainingID);
				cv.put(DB.ROW_POSITION_IN_TRAINING, interval.getPosition());
				cv.put(DB.ROW_TOTAL, interval.getTotal());
				cv.put(DB.ROW_COLOR, interval.getColor());
				cv.put(DB.ROW_DIFFICULTY, interval.getDifficulty());
				cv.put(DB.ROW_TICK_SOUND, interval.getTick_sound());
				cv.put(DB.ROW_WARN_START_SECS, interval.getWarn_start_secs());
				cv.put(DB.ROW_WARN_START_SOUND, interval.getWarn_start_sound());
				cv.put(DB.ROW_WARN_END_SECS, interval.getWarn_end_secs());
				cv.put(DB.ROW_WARN_END_SOUND, interval.getWarn_end_sound());

				tmpID = myDB.insert(TABLE_INTERVALS, null, cv);
			}
			myDB.setTransactionSuccessful();

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {
			if (null != myDB) {
				myDB.endTransaction();
			}
			myDB.close();
		}

		return ((int) tmpID);
	}

	/**
	 * Updates the interval row whose _id equals interval.getId(), including its training id, and
	 * returns the number of rows changed.
	 */
	public static int updateInterval(Context ctx, Interval interval) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_INTERVALS);

			ContentValues cv = new ContentValues();
			cv.put(DB.ROW_NAME, interval.getName());
			cv.put(DB.ROW_TRAINING_ID, interval.getTraining_id());
			cv.put(DB.ROW_POSITION_IN_TRAINING, interval.getPosition());
			cv.put(DB.ROW_TOTAL, interval.getTotal());
			cv.put(DB.ROW_COLOR, interval.getColor());
			cv.put(DB.ROW_DIFFICULTY, interval.getDifficulty());
			cv.put(DB.ROW_TICK_SOUND, interval.getTick_sound());
			cv.put(DB.ROW_WARN_START_SECS, interval.getWarn_start_secs());
			cv.put(DB.ROW_WARN_START_SOUND, interval.getWarn_start_sound());
			cv.put(DB.ROW_WARN_END_SECS, interval.getWarn_end_secs());
			cv.put(DB.ROW_WARN_END_SOUND, interval.getWarn_end_sound());

			tmpID = myDB.update(TABLE_INTERVALS, cv, _ID + " = " + interval.getId(), null);

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {

			if (null != myDB) {
				myDB.close();
			}

		}

		return ((int) tmpID);
	}

	/**
	 * Applies every update inside one transaction, so an exception rolls them all back. The return
	 * value is only the changed-row count of the last interval, usually 1 or 0, or -1 for an empty
	 * list.
	 */
	public static int updateIntervals(Context ctx, ArrayList<Interval> intervals) {
		long tmpID = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_INTERVALS);
			myDB.beginTransaction();

			ContentValues cv = null;
			for (Interval interval : intervals) {
				cv = new ContentValues();
				cv.put(DB.ROW_NAME, interval.getName());
				cv.put(DB.ROW_TRAINING_ID, interval.getTraining_id());
				cv.put(DB.ROW_POSITION_IN_TRAINING, interval.getPosition());
				cv.put(DB.ROW_TOTAL, interval.getTotal());
				cv.put(DB.ROW_COLOR, interval.getColor());
				cv.put(DB.ROW_DIFFICULTY, interval.getDifficulty());
				cv.put(DB.ROW_TICK_SOUND, interval.getTick_sound());
				cv.put(DB.ROW_WARN_START_SECS, interval.getWarn_start_secs());
				cv.put(DB.ROW_WARN_START_SOUND, interval.getWarn_start_sound());
				cv.put(DB.ROW_WARN_END_SECS, interval.getWarn_end_secs());
				cv.put(DB.ROW_WARN_END_SOUND, interval.getWarn_end_sound());

				tmpID = myDB.update(TABLE_INTERVALS, cv, _ID + " = " + interval.getId(), null);
			}
			myDB.setTransactionSuccessful();

		} catch (Exception ex) {
			Log.e(Constants.tag, ex.getMessage());
		} finally {
			if (null != myDB) {
				myDB.endTransaction();
			}
			myDB.close();
		}

		return ((int) tmpID);
	}

	/**
	 * Returns the intervals of one training sorted by position, lowest first, or an empty list.
	 * Each Interval is given the trainingID argument instead of the stored column value.
	 */
	public static ArrayList<Interval> getIntervals(Context ctx, long trainingID) {
		long intervalID;
		int total;
		int position;
		String name;
		float difficulty;

		int color; 
		String tick_sound;
		int warn_start_secs;
		String warn_start_sound;
		int warn_end_secs;
		String warn_end_sound;

		ArrayList<Interval> intervalsArray = new ArrayList<Interval>();

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_INTERVALS 
					+ " WHERE " + ROW_TRAINING_ID + " = " + trainingID
					+ " ORDER BY " + ROW_POSITION_IN_TRAINING + " ASC ;";

			Cursor c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);

			c.moveToFirst();
			if (c != null && c.getCount() > 0) {

				intervalsArray = new ArrayList<Interval>(c.getCount());

				do {

					intervalID = c.getLong(_id_column);		
					position = c.getInt(c.getColumnIndex(ROW_POSITION_IN_TRAINING));	
					name = c.getString(c.getColumnIndex(DB.ROW_NAME));
					total = c.getInt(c.getColumnIndex(ROW_TOTAL));	
					color = c.getInt(c.getColumnIndex(ROW_COLOR));	
					difficulty = c.getFloat(c.getColumnIndex(ROW_DIFFICULTY));	
					tick_sound = c.getString(c.getColumnIndex(ROW_TICK_SOUND));	
					warn_start_secs = c.getInt(c.getColumnIndex(ROW_WARN_START_SECS));	
					warn_start_sound = c.getString(c.getColumnIndex(ROW_WARN_START_SOUND));	
					warn_end_secs = c.getInt(c.getColumnIndex(ROW_WARN_END_SECS));	
					warn_end_sound = c.getString(c.getColumnIndex(ROW_WARN_END_SOUND));	

					Interval interval = new Interval(intervalID, trainingID, position, name, 
							total, color, difficulty, tick_sound, warn_start_secs, warn_start_sound, warn_end_secs, warn_end_sound);
					intervalsArray.add(interval);

				} while (c.moveToNext());
			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return intervalsArray;		
	}

	/**
	 * Both ids must match, so an interval that belongs to another training returns null, as does a
	 * read error.
	 */
	public static Interval getInterval(Context ctx, long trainingID, long intervalID) {
		int total;
		int position;
		String name;
		float difficulty;

		int color; 
		String tick_sound;
		int warn_start_secs;
		String warn_start_sound;
		int warn_end_secs;
		String warn_end_sound;

		Interval interval = null;

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_INTERVALS 
					+ " WHERE " + ROW_TRAINING_ID + " = " + trainingID
					+ " AND " + _ID + " = " + intervalID + ";";

			Cursor c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);

			// moveToFirst returns false for an empty cursor, which leaves the interval null.
			if (c != null && c.moveToFirst()) {

				intervalID = c.getLong(_id_column);		
				position = c.getInt(c.getColumnIndex(ROW_POSITION_IN_TRAINING));	
				name = c.getString(c.getColumnIndex(DB.ROW_NAME));
				total = c.getInt(c.getColumnIndex(ROW_TOTAL));	
				color = c.getInt(c.getColumnIndex(ROW_COLOR));	
				difficulty = c.getFloat(c.getColumnIndex(ROW_DIFFICULTY));	
				tick_sound = c.getString(c.getColumnIndex(ROW_TICK_SOUND));	
				warn_start_secs = c.getInt(c.getColumnIndex(ROW_WARN_START_SECS));	
				warn_start_sound = c.getString(c.getColumnIndex(ROW_WARN_START_SOUND));	
				warn_end_secs = c.getInt(c.getColumnIndex(ROW_WARN_END_SECS));	
				warn_end_sound = c.getString(c.getColumnIndex(ROW_WARN_END_SOUND));	

				interval = new Interval(intervalID, trainingID, position, name, 
						total, color, difficulty, tick_sound, warn_start_secs, warn_start_sound, warn_end_secs, warn_end_sound);

			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return interval;		
	}

	/**
	 * Removes every interval of one training and returns how many rows were deleted. The training
	 * row itself is removed separately, through deleteEntry on TABLE_TRAININGS.
	 */
	public static int deleteIntervals(Context ctx, long trainingID) {
		int ret = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			ret = myDB.delete(TABLE_INTERVALS, ROW_TRAINING_ID + " = " + trainingID, null);
		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the new row id, or -1 when this award id is already stored or an error occurs. Only
	 * the first timestamp recorded for an award id is kept.
	 */
	public static long insertAward(Context ctx, Award award) {
		long ret = -1;
		SQLiteDatabase myDB = null;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_AWARDS);

			String query = "SELECT * FROM " + TABLE_AWARDS + " WHERE " + ROW_AWARD_ID + " = " + award.getAward();

			Cursor c = myDB.rawQuery(query, null);
			if (c.getCount() == 0) {
				ContentValues cv = new ContentValues();
				cv.put(ROW_AWARD_ID, award.getAward());
				cv.put(ROW_WHEN, award.getTimestamp());

				ret = myDB.insert(TABLE_AWARDS, null, cv);
			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return ret;
	}

	/**
	 * Uses the same bounds as getStats: from -1 becomes 0, to -1 becomes the current time. Awards
	 * in the range are returned newest first.
	 */
	public static ArrayList<Award> getAwards(Context ctx, long from, long to) {
		if (from == -1) {
			from = 0;
		}

		if (to == -1) {
			to = System.currentTimeMillis();
		}

		ArrayList<Award> awards = new ArrayList<Award>();

		SQLiteDatabase myDB = null;
		Cursor c = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM " + TABLE_AWARDS 
					+ " WHERE " + ROW_WHEN + " >= " + from 
					+ " AND " + ROW_WHEN + " <= " + to 
					+ " ORDER BY " + DB.ROW_WHEN + " DESC";

			c = myDB.rawQuery(query, null);

			int _id_column = c.getColumnIndex(_ID);
			int when_column = c.getColumnIndex(ROW_WHEN);
			int award_column = c.getColumnIndex(ROW_AWARD_ID);

			c.moveToFirst();
			if (c != null && c.getCount() > 0) {

				awards = new ArrayList<Award>(c.getCount());

				do {

					Award award = new Award(c.getLong(_id_column), c.getLong(when_column), c.getInt(award_column)); 
					awards.add(award);

				} while (c.moveToNext());
			}

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return awards;
	}

	// returns sum of total, workout or rest time depending on given type
	public static int getSum(Context ctx, int type) {
		int ret = -1;
		String what = null;

		switch(type){
		case Constants.AWARD_TOTAL: what = DB.ROW_TOTAL; break;
		case Constants.AWARD_WORK: what = DB.ROW_WORK; break;
		case Constants.AWARD_REST: what = DB.ROW_REST; break;
		default: return ret;
		}

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT SUM(" + what + ") AS sum FROM " + TABLE_STATS;
			Cursor c = myDB.rawQuery(query, null);

			if (c.getCount() == 0) {
				c.close();
				return ret;
			}

			c.moveToFirst();
			ret = c.getInt(0);

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return ret;
	}

	/**
	 * Counts rows in the stats table, which are completed sessions, not rows in the trainings
	 * table. COUNT on the timestamp column skips rows whose timestamp is NULL.
	 */
	public static int getTrainingsCount(Context ctx) {
		int ret = -1;

		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT COUNT(" + DB.ROW_WHEN + ") FROM " + TABLE_STATS;
			Cursor c = myDB.rawQuery(query, null);

			if (c.getCount() == 0) {
				c.close();
				return ret;
			}

			c.moveToFirst();
			ret = c.getInt(0);

			c.close();

		} catch (Exception ex) {
			Log.e("DB", "DB Error", ex);
		} finally {

			if (null != myDB) {
				myDB.close();
			}
		}

		return ret;
	}
}
