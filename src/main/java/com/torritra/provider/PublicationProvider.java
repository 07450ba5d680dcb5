/*
 * Serves the app's issues, subscription and links SQLite tables through a content provider reached
 * by content URIs under AUTHORITY. Each URI is matched to a table code: a bare table path
 * addresses the whole table, and a path with one more segment adds an equality filter on that
 * table's PRODUCT_ID column before the call reaches the database. The nested data classes hold the
 * table names, column names, MIME types and default sort orders that callers and the provider
 * share. DatabaseHelper builds or upgrades the schema when an operation first asks for a database.
 * Query, insert, delete and update are synchronized and turn exceptions into a null cursor,
 * Uri.EMPTY or a count of 0.
 */
package com.torritra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class PublicationProvider extends ContentProvider {
	/**
	 * Maps incoming URIs to the table codes below and yields NO_MATCH for any path not registered
	 * in the constructor.
	 */
	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Authority part of every content URI served here; the content resolver routes only URIs with
	 * this authority to the provider.
	 */
	public static final String AUTHORITY = "com.torritra.il.maz.provider";
    
	/**
	 * A plain code addresses a whole table and the _ID code a table path with one extra segment;
	 * the switches below let each ID case fall through into its table case.
	 */
	private static final int ISSUES = 1;
	private static final int ISSUE_ID = 2;
	
	private static final int SUBSCRIPTIONS = 10;
	private static final int SUBSCRIPTION_ID = 20;
	
	private static final int LINKS = 100;
	private static final int LINK_ID = 200;
	
	/**
	 * The '*' wildcard matches exactly one segment, so issues/abc gives ISSUE_ID while
	 * issues/abc/def matches nothing; the subscription table is reached through the singular path
	 * 'subscription'.
	 */
	public PublicationProvider() {
		mUriMatcher.addURI(AUTHORITY, "issues", ISSUES);
		mUriMatcher.addURI(AUTHORITY, "issues/*", ISSUE_ID);
		
		mUriMatcher.addURI(AUTHORITY, "subscription", SUBSCRIPTIONS);
		mUriMatcher.addURI(AUTHORITY, "subscription/*", SUBSCRIPTION_ID);
		
		mUriMatcher.addURI(AUTHORITY, "links", LINKS);
		mUriMatcher.addURI(AUTHORITY, "links/*", LINK_ID);
	}
	
	@Override
	public boolean onCreate() {
		// Only the helper is created here; no database file is opened until an operation first
		// asks for a readable or writable database.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
		
	}

	@Override
	public synchronized String getType(Uri uri) {
		// Stays null for any URI the matcher does not recognise.
		String mimeType = null;
		switch (mUriMatcher.match(uri)) {
		case ISSUES:
			mimeType = IssueData.CONTENT_TYPE;
			break;
		case ISSUE_ID:
			mimeType = IssueData.CONTENT_ITEM_TYPE;
			break;
		case SUBSCRIPTIONS:
			mimeType = SubscriptionData.CONTENT_TYPE;
			break;
		case SUBSCRIPTION_ID:
			mimeType = SubscriptionData.CONTENT_ITEM_TYPE;
			break;
		case LINKS:
			mimeType = LinkData.CONTENT_TYPE;
			break;
		case LINK_ID:
			mimeType = LinkData.CONTENT_ITEM_TYPE;
			break;
		}
		return mimeType;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			switch (mUriMatcher.match(uri)) {
				// ID cases add a filter on the table's PRODUCT_ID column and have no break, so
				// they fall into the table case that sets the table and sort order. The segment is
				// passed through Uri.decode and quoted by sqlEscapeString, which doubles single
				// quotes: a'b becomes 'a''b'.
				case ISSUE_ID:
					qb.appendWhere(IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
				case ISSUES:
					qb.setTables(IssueData.TABLE_NAME);
					
					// A caller's order wins; only a null or empty sortOrder falls back to the
					// table default.
					if (TextUtils.isEmpty(sortOrder)) {
						sortOrder = IssueData.DEFAULT_SORT_ORDER;
					}
					break;
				case SUBSCRIPTION_ID:
					qb.appendWhere(SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
				case SUBSCRIPTIONS:
					qb.setTables(SubscriptionData.TABLE_NAME);
					
					if (TextUtils.isEmpty(sortOrder)) {
						sortOrder = SubscriptionData.DEFAULT_SORT_ORDER;
					}				
					
					break;
				// For links PRODUCT_ID names the product_id column, not _id, so links/<product>
				// returns every link of that product rather than a single row.
				case LINK_ID:
					qb.appendWhere(LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
					
				case LINKS:
					qb.setTables(LinkData.TABLE_NAME);
					
					if (TextUtils.isEmpty(sortOrder)) {
						sortOrder = LinkData.DEFAULT_SORT_ORDER;
					}
					
					break;
				// Unknown URIs return null without opening the database.
				case UriMatcher.NO_MATCH:
				default:
					return null;
			}

			// The query builder joins the appended ID filter and the caller's selection with AND,
			// so a row must satisfy both.
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor cursor = qb.query(db, projection, selection, selectionArgs, null /* no group */, null /* no filter */, sortOrder);
			// Registering the request URI lets the cursor's observers hear the notifyChange calls
			// that insert, delete and update make after changing rows.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			
			return cursor;

		} catch (Exception e) {
			// Any failure, including a database that cannot be opened, is printed and reported as
			// a null cursor.
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
	
		try {
			String tableName = null;
	
			switch (mUriMatcher.match(uri)) {
			// An ID URI inserts into the same table as its collection URI; the trailing segment is
			// ignored, so the row's key has to be in values.
			case ISSUE_ID:
			case ISSUES:
				tableName = IssueData.TABLE_NAME;
				break;
			case SUBSCRIPTION_ID:
			case SUBSCRIPTIONS:
				tableName = SubscriptionData.TABLE_NAME;
				break;
			case LINK_ID:
			case LINKS:
				tableName = LinkData.TABLE_NAME;
				break;
			case UriMatcher.NO_MATCH:
			default:
				// Failures are reported as Uri.EMPTY rather than null, here and on every later
				// failure path.
				return Uri.EMPTY;
			}
					
			// Null or empty values are skipped without opening the database.
			if ((values != null) && (values.size() > 0)) {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
					
				// CONFLICT_REPLACE turns a key clash into a replacement: inserting an issue whose
				// _id already exists, or a link whose (_id, product_id) pair exists, deletes the
				// stored row first, so columns absent from values fall back to their defaults.
				long rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					
				// insertWithOnConflict returns -1 on error; on success the request URI itself, not
				// a per-row URI, is announced and returned.
				if (rowId > 0) {
					getContext().getContentResolver().notifyChange(uri, null);	
					return uri;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Uri.EMPTY;
	}

	@Override
	public synchronized int delete(Uri uri, String whereClause, String[] whereArgs) {

		try {
			
			// The writable database is opened before the URI is checked, so even an unmatched URI
			// opens it.
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	
			int count = 0;
			String tableName = null;
			String where = null;
			
			switch (mUriMatcher.match(uri)) {
			// As in query, the ID filter is set and the case falls into its table case.
			case ISSUE_ID:
				where = IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case ISSUES:
				tableName = IssueData.TABLE_NAME;
				break;
			case SUBSCRIPTION_ID:
				where = SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case SUBSCRIPTIONS:
				tableName = SubscriptionData.TABLE_NAME;
				break;
			case LINK_ID:
				where = LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case LINKS:
				tableName = LinkData.TABLE_NAME;
				break;
			case UriMatcher.NO_MATCH:
			default:
				return 0;
			}
	
			// The caller's clause is wrapped in parentheses so its own ORs cannot widen the ID
			// filter: issues/abc with 'a=1 OR b=2' becomes _id='abc' AND (a=1 OR b=2).
			if (whereClause != null) {
				if (where == null) {
					where = whereClause;
				} else {
					where += " AND (" + whereClause + ")";
				}
			}
					
	
			// A null where deletes every row, which is what a collection URI with no clause does;
			// whereArgs bind only to '?' placeholders in the caller's part, since the ID value is
			// inlined as a quoted literal.
			count = db.delete(tableName, where, whereArgs);
			
			// Observers are notified only when at least one row was removed.
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			
			return count;

		} catch (Exception e) {
			// Errors are printed and reported as zero rows deleted.
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		
		try {
			// Follows delete step for step: the same table choice, ID filter and clause merging,
			// and a notification only when rows changed.
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			int count = 0;
			String tableName = null;
			String where = null;
			
			switch (mUriMatcher.match(uri)) {
			case ISSUE_ID:
				where = IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case ISSUES:
				tableName = IssueData.TABLE_NAME;
				break;
			case SUBSCRIPTION_ID:
				where = SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case SUBSCRIPTIONS:
				tableName = SubscriptionData.TABLE_NAME;
				break;
			case LINK_ID:
				where = LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
			case LINKS:
				tableName = LinkData.TABLE_NAME;
				break;
			case UriMatcher.NO_MATCH:
			default:
				return 0;
			}

			if (whereClause != null) {
				if (where == null) {
					where = whereClause;
				} else {
					where += " AND (" + whereClause + ")";
				}
			}
					
			// SQLiteDatabase rejects null or empty values with an exception, which the catch below
			// turns into 0.
			count = db.update(tableName, values, where, whereArgs);

			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}
		
	// ==================================================================================
    public static final class IssueData implements BaseColumns {

        /**
         * The table name doubles as the URI path segment, so CONTENT_URI matches the 'issues'
         * pattern registered in the constructor.
         */
        public static final String TABLE_NAME = "issues";

        // This class cannot be instantiated
        private IssueData() {}

        /*
         * URI definitions
         */

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The content URI base for a single row. Callers append the row's product id to this Uri
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of issues.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.issues";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single issue.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.issues";

       /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = IssueData.COVER_DATE + " COLLATE LOCALIZED DESC";

        /*
         * Column definitions
         */

        public static final String PRODUCT_ID = "_id";
        /**
         * Each name must match a column built in createIssueTable; the key is PRODUCT_ID, a text
         * _id, which ISSUE_ID URIs filter on.
         */
        public static final String ISSUE_NAME  = "issue_name";
        public static final String ISSUE_DESCRIPTION  = "issue_description";
        public static final String ISSUE_PRICE  = "issue_price";
        public static final String ISSUE_LAST_MODIFIED  = "issue_last_modified";
        public static final String COVER_DATE  = "cover_date";
        public static final String BASE_PATH  = "base_path";
        public static final String ISSUELINK_URL  = "issuelink_url";
        public static final String LINKS_LAST_MODIFIED  = "links_last_modified";
        public static final String TABLE_OF_CONTENTS  = "table_of_contents";
        public static final String PAGE_OFFSET  = "page_offset";
        public static final String IS_ISSUE_LANDSCAPE  = "is_issue_landscape";
        /**
         * Stored as text with default 'NO', unlike the integer flags around it.
         */
        public static final String ISSUE_DELETED  = "issue_deleted";
        public static final String DEFAULT_CLIPPING_URL  = "default_clipping_url";
        public static final String DEFAULT_CLIPPING_TEXT  = "default_clipping_text";
        public static final String ISSUE_INVALID  = "issue_invalid";
        public static final String RESOLUTION_USED = "resolution_used";
        public static final String DOWNLOAD_PROGRESS  = "download_progress";
        public static final String PREVIEW_PROGRESS  = "preview_progress";
        public static final String PURCHASE_STATUS  = "purchase_status";
        public static final String LAST_READ_PAGE  = "last_read_page";
        /**
         * Nullable; added to existing databases by the upgrade step from version 4.
         */
        public static final String MAZ_PRODUCT_ID  = "maz_product_id";
        /**
         * Added by the upgrade step from version 5 with an empty-string default.
         */
        public static final String ISSUE_LOCALIZED_PRICE  = "issue_localized_price";
    }

    // ==================================================================================
    public static final class SubscriptionData implements BaseColumns {
        /**
         * Table name and URI path are both 'subscription', the singular form the matcher expects.
         */
        public static final String TABLE_NAME = "subscription";

        public static final String PRODUCT_ID_PRINT_SUB = "print.sub";
        public static final String DUMMY_SUB_EXTENSION = ".sub";
        
        // This class cannot be instantiated
        private SubscriptionData() {}

        /*
         * URI definitions
         */

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The content URI base for a single row. Callers append the row's product id to this Uri
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of subscriptions.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.subscription";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single subscription.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.subscription";

       /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = SubscriptionData.PRODUCT_ID + " COLLATE LOCALIZED ASC";

        /*
         * Column definitions
         */
        public static final String PRODUCT_ID = "_id";
        /**
         * PRODUCT_ID above is the text primary key _id, so subscription/<id> selects at most one
         * row; these names must match createSubscriptionTable.
         */
        public static final String SUBSCRIPTION_PRICE  = "subscription_price";
        public static final String SUBSCRIPTION_INVALID  = "subscription_invalid";
        public static final String PURCHASE_STATUS  = "purchase_status";
        public static final String SUBSCRIPTION_START_DATE  = "subscription_start_date";
        public static final String SUBSCRIPTION_END_DATE  = "subscription_end_date";
        /**
         * FREE_TRIAL and PREFERRED_FREE_TRIAL are added by the upgrade step from version 2 and,
         * unlike the other subscription columns, may hold null.
         */
        public static final String FREE_TRIAL = "free_trial";
		public static final String PREFERRED_FREE_TRIAL = "preferred_free_trial";
		public static final String SUBSCRIPTION_LOCALIZED_PRICE  = "subscription_localized_price";
    }

    // ==================================================================================
    public static final class LinkData implements BaseColumns {
        /**
         * Rows here are keyed by the pair (_id, product_id), so LINK_ID alone does not identify a
         * row across products.
         */
        public static final String TABLE_NAME = "links";

        // This class cannot be instantiated
        private LinkData() {}

        /*
         * URI definitions
         */

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The content URI base for the links of one product. Callers append the product id to this Uri
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of links.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.links";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single link.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.links";

       /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = LinkData.PRODUCT_ID + " COLLATE LOCALIZED DESC, " + LinkData.PAGE + " ASC";

        /*
         * Column definitions
         */
        public static final String LINK_ID = "_id";
        /**
         * PAGE is the second key of the default sort, after product_id descending, so each
         * product's links come out in page order.
         */
        public static final String PAGE  = "page";
		/**
		 * The link and trigger coordinates, sizes and flags are stored as integers defaulting to
		 * 0.
		 */
		public static final String LINK_X1 = "link_x1";
		public static final String LINK_Y1 = "link_y1";
		public static final String LINK_X2 = "link_x2";
		public static final String LINK_Y2 = "link_y2";
		public static final String LINK_HEIGHT = "link_height";
		public static final String LINK_WIDTH = "link_width";
		public static final String LINK_URL = "link_url";
		public static final String LINK_TYPE = "link_type";
		public static final String LINK_MODIFIED = "link_modified";
		public static final String LINK_CREATED = "link_created";
		public static final String LINK_AUTO_TRIGGER = "link_auto_trigger";
		public static final String LINK_FULL_SCREEN = "link_full_screen";
		public static final String LINK_INLINE = "link_inline";
		public static final String LINK_CLIPPINGS_URL = "link_clippings_url";
		public static final String TRIGGER_ID = "trigger_id";
		public static final String TRIGGER_URL = "trigger_url";
		public static final String TRIGGER_X1 = "trigger_x1";
		public static final String TRIGGER_Y1 = "trigger_y1";
		public static final String TRIGGER_X2 = "trigger_x2";
		public static final String TRIGGER_Y2 = "trigger_y2";
		/**
		 * Same column name as IssueData.DEFAULT_CLIPPING_TEXT; added to links by the upgrade step
		 * from version 3.
		 */
		public static final String LINK_DEFAULT_CLIPPING_TEXT = "default_clipping_text";
		/**
		 * LINK_ID URIs filter on this column, not on _id.
		 */
		public static final String PRODUCT_ID  = "product_id";
		/**
		 * Nullable; added by the upgrade step from version 6.
		 */
		public static final String LINK_NAME  = "link_name";
		public static final String LINK_INVALID  = "link_invalid";

    }

    // ==================================================================================
    private static final int DATABASE_VERSION = 7;
    /**
     * Set in onCreate and used by every operation; SQLiteOpenHelper keeps the opened database and
     * hands back the same one on later calls.
     */
    private DatabaseHelper mOpenHelper;
    private static final String DATABASE_NAME = "publication.db";

    /**
     * Builds the three tables at version 7 on a fresh database and migrates older ones;
     * SQLiteOpenHelper compares versions when a database is first requested.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file has no schema yet, so the builders must produce the full current
         * schema; existing databases go through onUpgrade instead.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createIssueTable(db);
            createSubscriptionTable(db);
            createLinkTable(db);
        }

        private void createIssueTable(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE " + IssueData.TABLE_NAME + " (");
			// _id is TEXT, so issue ids are strings, and the primary key below keeps each one
			// unique.
			builder.append(IssueData.PRODUCT_ID + " TEXT NOT NULL,");
			builder.append(IssueData.ISSUE_NAME + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.ISSUE_DESCRIPTION + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.ISSUE_PRICE + " REAL NOT NULL DEFAULT '',");
			builder.append(IssueData.ISSUE_LAST_MODIFIED + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.COVER_DATE + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.BASE_PATH + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.ISSUELINK_URL + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.LINKS_LAST_MODIFIED + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.TABLE_OF_CONTENTS + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.PAGE_OFFSET + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.IS_ISSUE_LANDSCAPE + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.ISSUE_DELETED + " TEXT NOT NULL DEFAULT 'NO',");
			// The two clipping columns and MAZ_PRODUCT_ID are the only issue columns that may hold
			// null.
			builder.append(IssueData.DEFAULT_CLIPPING_URL + " TEXT ,");
			builder.append(IssueData.DEFAULT_CLIPPING_TEXT + " TEXT ,");
			builder.append(IssueData.ISSUE_INVALID + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.RESOLUTION_USED + " TEXT NOT NULL DEFAULT '',");
			builder.append(IssueData.DOWNLOAD_PROGRESS + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.PREVIEW_PROGRESS + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.PURCHASE_STATUS + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.LAST_READ_PAGE  + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(IssueData.MAZ_PRODUCT_ID + " TEXT ,");
			builder.append(IssueData.ISSUE_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',");
			// This key on _id is what CONFLICT_REPLACE in insert detects clashes on.
			builder.append("PRIMARY KEY (" + IssueData.PRODUCT_ID + "),");
			builder.append("UNIQUE (" + IssueData.PRODUCT_ID + ")");
			builder.append(");");
			db.execSQL(builder.toString());
		}

		private void createSubscriptionTable(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE " + SubscriptionData.TABLE_NAME + " (");
			builder.append(SubscriptionData.PRODUCT_ID + " TEXT NOT NULL,");
			builder.append(SubscriptionData.SUBSCRIPTION_PRICE + " REAL NOT NULL DEFAULT 0,");
			builder.append(SubscriptionData.FREE_TRIAL + " TEXT ,");
			builder.append(SubscriptionData.PREFERRED_FREE_TRIAL + " INTEGER DEFAULT 0,");
			builder.append(SubscriptionData.SUBSCRIPTION_INVALID + " INTEGER NOT NULL DEFAULT 0,");
			
			builder.append(SubscriptionData.PURCHASE_STATUS + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(SubscriptionData.SUBSCRIPTION_START_DATE + " TEXT NOT NULL DEFAULT '',");
			builder.append(SubscriptionData.SUBSCRIPTION_END_DATE + " TEXT NOT NULL DEFAULT '',");
			builder.append(SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',");
			builder.append("PRIMARY KEY (" + SubscriptionData.PRODUCT_ID + "),");
			builder.append("UNIQUE (" + SubscriptionData.PRODUCT_ID + ")");
			builder.append(");");
			db.execSQL(builder.toString());
		}
    	
		private void createLinkTable(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE " + LinkData.TABLE_NAME + " (");
			// With a default of 0, inserts that omit _id all get link id 0, so a second such
			// insert for the same product replaces the first.
			builder.append(LinkData.LINK_ID+ " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.PAGE + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_X1 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_Y1 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_X2 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_Y2 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_HEIGHT + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_WIDTH + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_URL + " TEXT NOT NULL DEFAULT '',");
			builder.append(LinkData.LINK_TYPE + " TEXT NOT NULL DEFAULT '',");
			builder.append(LinkData.LINK_MODIFIED + " TEXT NOT NULL DEFAULT '',");
			builder.append(LinkData.LINK_CREATED + " TEXT NOT NULL DEFAULT '',");
			builder.append(LinkData.LINK_AUTO_TRIGGER + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_FULL_SCREEN + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_INLINE + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_CLIPPINGS_URL + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.TRIGGER_ID + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.TRIGGER_URL + " TEXT NOT NULL DEFAULT '',");
			builder.append(LinkData.TRIGGER_X1 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.TRIGGER_Y1 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.TRIGGER_X2 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.TRIGGER_Y2 + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.LINK_DEFAULT_CLIPPING_TEXT + " TEXT ,");
			builder.append(LinkData.LINK_NAME + " TEXT, ");
			builder.append(LinkData.LINK_INVALID + " INTEGER NOT NULL DEFAULT 0,");
			builder.append(LinkData.PRODUCT_ID + " TEXT NOT NULL DEFAULT '',");
			// The composite key lets the same link _id exist under several products; a replacing
			// insert overwrites only the row where both values are equal.
			builder.append("PRIMARY KEY (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + "),");
			builder.append("UNIQUE (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + ")");
			builder.append(");");
			db.execSQL(builder.toString());
		}

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion > oldVersion) {
				// For known versions the existing tables are kept and the changes are applied version by version,
				// so the cases fall through into each other until the current version is reached.
				switch (oldVersion) {
                    // From version 1 the links table is built by the current builder, which
                    // already has columns that later steps add; those later ALTERs on links then
                    // fail, and the empty catches let the chain continue.
                    case 1:
                    	try {
                        	createLinkTable(db);
                        } catch (SQLException e) {
							
						}
                    // Statements in one step share a try, so if the first fails the rest of that
                    // step is skipped while later steps still run; this step also resets
                    // links_last_modified to '' on every issue.
                    case 2:
						try {
							db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME + " ADD " + SubscriptionData.PREFERRED_FREE_TRIAL + " INTEGER DEFAULT 0 ;");
							db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME + " ADD " + SubscriptionData.FREE_TRIAL + " Text ;");
							db.execSQL("UPDATE " + IssueData.TABLE_NAME + " SET " + IssueData.LINKS_LAST_MODIFIED + " = '' ;");
                    	} catch (SQLException e) {
                		}
						
                    case 3:
						try {
	                    	db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME + " ADD " + IssueData.DEFAULT_CLIPPING_URL + " TEXT ;");
	                    	db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME + " ADD " + IssueData.DEFAULT_CLIPPING_TEXT + " TEXT ;");
	                    	db.execSQL("ALTER TABLE " + LinkData.TABLE_NAME + " ADD " + LinkData.LINK_DEFAULT_CLIPPING_TEXT + " TEXT ;");
                    	} catch (SQLException e) {
                		}
                    // Tracing oldVersion 4: this step adds maz_product_id, case 5 adds both
                    // localized price columns, case 6 adds link_name, and case 7 stops the
                    // fall-through.
                    case 4:
						try {
	                    	db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME + " ADD " + IssueData.MAZ_PRODUCT_ID + " TEXT ;");
                    	} catch (SQLException e) {
                		}
                    case 5:
                    	try {
                    		db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME + " ADD " + IssueData.ISSUE_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '';");
                    		db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME + " ADD " + SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '';");
                    	} catch (SQLException e) {
                		}
                    case 6:
                    	try {
                    		db.execSQL("ALTER TABLE " + LinkData.TABLE_NAME + " ADD " + LinkData.LINK_NAME + " TEXT ;");
                    	} catch (SQLException e) {
                		}
					// Version 7 needs no changes and ends the chain.
					case 7:
						break;
					default:
						// Unknown old version: rebuild all tables from scratch
						db.execSQL("DROP TABLE IF EXISTS " + LinkData.TABLE_NAME);
						db.execSQL("DROP TABLE IF EXISTS " + SubscriptionData.TABLE_NAME);
						db.execSQL("DROP TABLE IF EXISTS " + IssueData.TABLE_NAME);
						onCreate(db);
						oldVersion = newVersion;
                } // switch oldVersion

				oldVersion++;
			}
        }
    }
}
