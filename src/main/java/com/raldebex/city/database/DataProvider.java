/*
 * A content provider over one SQLite database: each path under AUTHORITY maps through the
 * UriMatcher to a table whose name and columns come from the TABLES and COLUMNS arrays, which also
 * drive table creation. Queries, inserts, deletes and updates find the table with table(), narrow
 * pollcomment/ID uris with selection() and selectionArgs(), and notify observers of the uri after
 * each write; query cursors are registered on the same uri so they hear those changes. The static
 * add methods turn model objects into ContentValues keyed by the same column names.
 */
package com.raldebex.city.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.city.models.Comment;
import com.raldebex.city.models.Community;
import com.raldebex.city.models.Match;
import com.raldebex.city.models.Poll;
import com.raldebex.city.models.RssItem;
import com.raldebex.city.models.Standing;
import com.raldebex.city.models.Tweet;
import com.raldebex.city.models.Video;

import java.util.Date;

/**
 * The app's local copy of what the servers sent, one table per list. Dates are stored as epoch
 * milliseconds. content://AUTHORITY/pollcomment/POLL_ID reads or deletes the comments of one poll.
 */
public class DataProvider extends ContentProvider {

	/**
	 * Every uri below and every matcher entry is built on this authority, so it must match the one
	 * the provider is declared under.
	 */
	public static final String AUTHORITY = "com.raldebex.city.provider";

	/**
	 * Each path equals an entry of TABLES, and the matcher maps it to that entry's index.
	 */
	public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/rss");
	public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/community");
	public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/poll");
	public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomment");
	public static final Uri URI_TWITTER = Uri.parse("content://" + AUTHORITY + "/twitter");
	public static final Uri URI_MATCH = Uri.parse("content://" + AUTHORITY + "/matches");
	public static final Uri URI_VIDEO = Uri.parse("content://" + AUTHORITY + "/videos");
	public static final Uri URI_TABLE = Uri.parse("content://" + AUTHORITY + "/standings");

	/**
	 * The first column of every projection is _id, which table creation skips because it writes
	 * _id itself as the autoincrement key; the remaining names become untyped columns in the same
	 * order.
	 */
	public static final String[] projection_rss = { "_id", "title", "description", "link", "site", "pubDate", "image" };
	public static final String[] projection_community = { "_id", "id", "user", "message", "link", "date" };
	public static final String[] projection_poll = { "_id", "id", "user", "title", "date", "lastComment", "iLikeNum",
			"iDislikeNum", "iDontcareNum", "nbComments" };
	public static final String[] projection_pollcomment = { "_id", "id", "idPoll", "user", "message", "date", "link" };
	public static final String[] projection_twitter = { "_id", "id", "user", "message", "date", "image" };
	public static final String[] projection_match = { "_id", "id", "date", "competition", "homeTeam", "awayTeam",
			"homeScore", "awayScore" };
	public static final String[] projection_video = { "_id", "id", "title", "url", "image", "date" };
	public static final String[] projection_table = { "_id", "position", "team", "played", "points" };

	/**
	 * Table names, in the order of their uri codes; each table's columns are its projection.
	 */
	private static final String[] TABLES = { "rss", "community", "poll", "pollcomment", "twitter", "matches",
			"videos", "standings" };
	/**
	 * COLUMNS[i] must describe TABLES[i]; moving an entry in one array without the other creates a
	 * table with another table's columns.
	 */
	private static final String[][] COLUMNS = { projection_rss, projection_community, projection_poll,
			projection_pollcomment, projection_twitter, projection_match, projection_video, projection_table };
	/**
	 * Outside 0 to 7, the indexes of TABLES, so it never clashes with a table's code.
	 */
	private static final int POLLCOMMENT_OF_POLL = 100;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code i is the table's index in TABLES, e.g. matches gets 5, which table() uses to index
		// the array back.
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(AUTHORITY, TABLES[i], i);
		}
		// The * matches one path segment, so pollcomment/42 gets this code while plain pollcomment
		// keeps code 3.
		MATCHER.addURI(AUTHORITY, "pollcomment/*", POLLCOMMENT_OF_POLL);
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1; raising it runs onUpgrade, which drops every table and its stored rows.
			super(context, "city.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (int i = 0; i < TABLES.length; i++) {
				// For rss this builds CREATE TABLE rss (_id INTEGER PRIMARY KEY AUTOINCREMENT,
				// title, description, link, site, pubDate, image).
				StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLES[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (int c = 1; c < COLUMNS[i].length; c++) {
					sql.append(", ").append(COLUMNS[i][c]);
				}
				db.execSQL(sql.append(")").toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each table is dropped and then recreated from the current arrays, so the new schema
			// always matches the projections.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The table of the uri; for the comments of one poll, the selection is narrowed to that poll.
	 */
	private static String table(Uri uri) {
		int code = MATCHER.match(uri);
		// Checked before the array lookup because 100 is past the end of TABLES.
		if (code == POLLCOMMENT_OF_POLL)
			return "pollcomment";
		// NO_MATCH is -1, so any uri the matcher doesn't know throws here, and so does every
		// operation that resolves it.
		if (code < 0)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return TABLES[code];
	}

	private static String selection(Uri uri, String selection) {
		if (MATCHER.match(uri) != POLLCOMMENT_OF_POLL)
			return selection;
		// The caller's selection is wrapped in parentheses so an OR inside it can't escape the
		// poll filter; e.g. "user = ?" on pollcomment/42 becomes "(user = ?) AND idPoll = ?".
		return selection == null ? "idPoll = ?" : "(" + selection + ") AND idPoll = ?";
	}

	private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != POLLCOMMENT_OF_POLL)
			return selectionArgs;
		// The poll id goes last to match the ? that selection() appends at the end; e.g. args
		// {"x"} on pollcomment/42 become {"x", "42"}, and null args become {"42"}.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		for (int i = 0; i < count; i++) {
			args[i] = selectionArgs[i];
		}
		args[count] = uri.getLastPathSegment();
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Grouping and having are not used; the selection and its arguments are both derived from
		// the same uri, so their counts of ? and values agree.
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Lets an observer of this uri be told when insert, delete or update call notifyChange for
		// it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row can't be written, and that value then ends
		// the returned uri.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the uri used, e.g. rss becomes rss/12, and pollcomment/42
		// becomes pollcomment/42/12.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection on a plain table deletes all its rows; on pollcomment/ID it deletes
		// only that poll's comments.
		int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports a directory type, including pollcomment/ID, whose type names the
		// pollcomment table.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
	}

	/**
	 * putNull writes an explicit NULL, so an update with a null date clears the stored value
	 * instead of leaving it.
	 */
	private static void putDate(ContentValues values, String key, Date date) {
		if (date == null)
			values.putNull(key);
		else
			values.put(key, date.getTime());
	}

	/**
	 * No id column here: rss rows are keyed only by the _id that SQLite assigns.
	 */
	public static ContentValues addRss(RssItem rssItem) {
		ContentValues values = new ContentValues();
		values.put("title", rssItem.getTitle());
		values.put("description", rssItem.getDescription());
		values.put("link", rssItem.getLink());
		values.put("site", rssItem.getSite());
		putDate(values, "pubDate", rssItem.getPubDate());
		values.put("image", rssItem.getImage());
		return values;
	}

	public static ContentValues addCommunity(Community community) {
		ContentValues values = new ContentValues();
		values.put("id", community.getId());
		values.put("user", community.getUser());
		values.put("message", community.getMessage());
		values.put("link", community.getLink());
		putDate(values, "date", community.getDate());
		return values;
	}

	/**
	 * date and lastComment both go through putDate, so either may be null.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		putDate(values, "date", poll.getDate());
		putDate(values, "lastComment", poll.getLastComment());
		values.put("iLikeNum", poll.getiLikeNum());
		values.put("iDislikeNum", poll.getiDislikeNum());
		values.put("iDontcareNum", poll.getiDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}

	/**
	 * idPoll is the column selection() filters on for pollcomment/ID uris, so a comment without it
	 * doesn't appear under any poll.
	 */
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		putDate(values, "date", comment.getDate());
		values.put("link", comment.getLink());
		return values;
	}

	public static ContentValues addTweet(Tweet tweet) {
		ContentValues values = new ContentValues();
		values.put("id", tweet.getId());
		values.put("user", tweet.getUser());
		values.put("message", tweet.getMessage());
		putDate(values, "date", tweet.getDate());
		values.put("image", tweet.getImage());
		return values;
	}

	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put("id", match.getId());
		putDate(values, "date", match.getDate());
		values.put("competition", match.getCompetition());
		values.put("homeTeam", match.getHomeTeam());
		values.put("awayTeam", match.getAwayTeam());
		values.put("homeScore", match.getHomeScore());
		values.put("awayScore", match.getAwayScore());
		return values;
	}

	public static ContentValues addVideo(Video video) {
		ContentValues values = new ContentValues();
		values.put("id", video.getId());
		values.put("title", video.getTitle());
		values.put("url", video.getUrl());
		values.put("image", video.getImage());
		putDate(values, "date", video.getDate());
		return values;
	}

	/**
	 * Standings carry no server id; position, team, played and points are the whole row besides
	 * _id.
	 */
	public static ContentValues addStanding(Standing standing) {
		ContentValues values = new ContentValues();
		values.put("position", standing.getPosition());
		values.put("team", standing.getTeam());
		values.put("played", standing.getPlayed());
		values.put("points", standing.getPoints());
		return values;
	}
}
