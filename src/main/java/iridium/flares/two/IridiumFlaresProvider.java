/*
 * Serves two SQLite tables through a ContentProvider: each URI is matched to a code, the code
 * picks the table, and an item URI's trailing number is used as the row id. Rows are added with
 * insert, read with query and removed one at a time with delete, while update always throws.
 * onCreate only builds the helper, and the database itself is opened on the first read or write.
 */
package iridium.flares.two;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the flares and positions of the alarms in SQLite, at content://iridium.flare.pro.IridiumFlares/
 * flares and /positions, with the columns named in Flare and Position.
 */
public class IridiumFlaresProvider extends ContentProvider {

	private static final String DATABASE_NAME = "iridium_flares.db";
	private static final int DATABASE_VERSION = 1;

	private static final int FLARES = 1;
	private static final int FLARE_ID = 2;
	private static final int POSITIONS = 3;
	private static final int POSITION_ID = 4;

	/**
	 * The # pattern matches only a numeric segment, so a path such as flares/abc gets NO_MATCH and
	 * is refused by table, getType and delete.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(Flare.AUTHORITY, Flare.TABLE_NAME, FLARES);
		uriMatcher.addURI(Flare.AUTHORITY, Flare.TABLE_NAME + "/#", FLARE_ID);
		uriMatcher.addURI(Position.AUTHORITY, Position.TABLE_NAME, POSITIONS);
		uriMatcher.addURI(Position.AUTHORITY, Position.TABLE_NAME + "/#", POSITION_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column names come from the constants in Flare and Position, so renaming one there
			// renames the column; SQLiteOpenHelper runs onCreate only when the file is new, and
			// with DATABASE_VERSION fixed and onUpgrade empty, a schema change here reaches only
			// freshly created databases.
			db.execSQL("CREATE TABLE " + Flare.TABLE_NAME + " ("
					+ Flare._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Flare.FLARE_AT_CENTER_ID + " INTEGER, "
					+ Flare.POSITION_ID + " INTEGER, "
					+ Flare.DATE_TIME + " INTEGER, "
					+ Flare.FLARE_DETAILS_HREF + " TEXT, "
					+ Flare.MAGNITUDE + " INTEGER, "
					+ Flare.AZIMUTH + " INTEGER, "
					+ Flare.ELEVATION + " INTEGER, "
					+ Flare.DISTANCE_TO_CENTER + " REAL, "
					+ Flare.SATELLITE_NAME + " TEXT, "
					+ Flare.SATELLITE_DETAILS_HREF + " TEXT, "
					+ Flare.FLARE_PATH_DIRECTION + " REAL, "
					+ Flare.DETAILED + " INTEGER, "
					+ Flare.MAIN_DATA + " INTEGER);");
			db.execSQL("CREATE TABLE " + Position.TABLE_NAME + " ("
					+ Position._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Position.LATITUDE + " REAL, "
					+ Position.LONGITUDE + " REAL, "
					+ Position.ALTITUDE + " REAL, "
					+ Position.ACCURACY + " REAL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Both the table code and the item code of a kind give the same table name, so callers handle
	 * the id themselves; an unmatched URI throws IllegalArgumentException.
	 */
	private static String table(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case FLARES:
		case FLARE_ID:
			return Flare.TABLE_NAME;
		case POSITIONS:
		case POSITION_ID:
			return Position.TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Returns false, without throwing, for a URI that matches nothing.
	 */
	private static boolean isItem(Uri uri) {
		int match = uriMatcher.match(uri);
		return match == FLARE_ID || match == POSITION_ID;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case FLARES:
			return Flare.CONTENT_TYPE;
		case FLARE_ID:
			return Flare.CONTENT_ITEM_TYPE;
		case POSITIONS:
			return Position.CONTENT_TYPE;
		case POSITION_ID:
			return Position.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be written, so the returned URI
		// then ends in /-1. The id is appended to the given URI as it is, so inserting at flares
		// gives flares/<new id>.
		long id = databaseHelper.getWritableDatabase().insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	/** An item URI reads its one row; a table URI reads the rows that the selection picks. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		// For an item URI the caller's selection and arguments are replaced, not combined:
		// flares/7 reads only the row whose _id is 7.
		if (isItem(uri)) {
			selection = "_id=?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		// A null sort order falls back to Flare.DEFAULT_SORT_ORDER for either table.
		return databaseHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null,
				sortOrder == null ? Flare.DEFAULT_SORT_ORDER : sortOrder);
	}

	/** Deletes the one row of an item URI. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A table URI is refused rather than deleting many rows; the caller's selection is never
		// used.
		if (!isItem(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return databaseHelper.getWritableDatabase().delete(table(uri), "_id=?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Rows are not updated");
	}
}
