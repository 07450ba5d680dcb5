/*
 * Robolectric tests that pin down the provider's contract through the application's
 * ContentResolver. They cover how inserts replace rows by product id, how each URI form orders,
 * filters and types its rows, and how an item URI narrows updates and deletes. They also check
 * which changes notify observers, that unknown URIs and inserts without a product id are refused,
 * that a version-2 database is upgraded, and that the package declares its C2D message permission.
 * Rows go in through values() and come back one column at a time through column(), with item()
 * building single-row URIs.
 */
package com.torritra.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torritra.il.Manifest;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.provider.PublicationProvider.SubscriptionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test reaches the provider that the manifest registers, through the application's resolver. */
@RunWith(RobolectricTestRunner.class)
public class PublicationProviderTest {
    /**
     * Counts such as three links or zero rows after a delete assume each test starts from an empty
     * database in a fresh Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Takes alternating column names and values and stores each value as its String.valueOf text,
     * so values(IssueData.LAST_READ_PAGE, 7) puts "7". An odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** The given column of each row, in the cursor's order. */
    private List<String> column(Uri uri, String column, String sortOrder) {
        List<String> result = new ArrayList<>();
        // A null sortOrder leaves ordering to the provider, which is what most assertions check.
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column.
        try (Cursor cursor = resolver.query(uri, null, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return result;
    }

    /**
     * Uri.encode keeps the whole id in one path segment, so an id with a space still reaches the
     * provider intact.
     */
    private static Uri item(Uri base, String id) {
        return Uri.withAppendedPath(base, Uri.encode(id));
    }

    private void insertIssues() {
        resolver.insert(IssueData.CONTENT_URI, values(IssueData.PRODUCT_ID, "may", IssueData.COVER_DATE, "2024-05-01"));
        resolver.insert(IssueData.CONTENT_URI, values(IssueData.PRODUCT_ID, "june", IssueData.COVER_DATE, "2024-06-01"));
    }

    @Test
    public void issuesAreReplacedByProductIdAndListedNewestFirst() {
        insertIssues();
        // Inserting may again replaces the earlier may row instead of adding a third. The returned
        // URI is the collection URI, not an item URI.
        Uri returned = resolver.insert(IssueData.CONTENT_URI,
                values(IssueData.PRODUCT_ID, "may", IssueData.ISSUE_NAME, "May", IssueData.COVER_DATE, "2024-05-01"));

        assertEquals(IssueData.CONTENT_URI, returned);
        // Default order is newest cover date first, so 2024-06-01 comes before 2024-05-01.
        assertEquals(Arrays.asList("june", "may"), column(IssueData.CONTENT_URI, IssueData.PRODUCT_ID, null));
        // june was never named and reads back the default empty string, while may carries the name
        // from the replacing insert.
        assertEquals(Arrays.asList("", "May"), column(IssueData.CONTENT_URI, IssueData.ISSUE_NAME, null));
        assertEquals(Arrays.asList("may", "june"),
                column(IssueData.CONTENT_URI, IssueData.PRODUCT_ID, IssueData.COVER_DATE + " ASC"));
    }

    @Test
    public void oneIssueIsFoundByItsProductIdEvenWithAQuote() {
        insertIssues();
        resolver.insert(IssueData.CONTENT_URI, values(IssueData.PRODUCT_ID, "editor's pick"));

        // The id with an apostrophe must match exactly its own row.
        assertEquals(Arrays.asList("june"), column(item(IssueData.CONTENT_ID_URI_BASE, "june"), IssueData.PRODUCT_ID, null));
        assertEquals(Arrays.asList("editor's pick"),
                column(item(IssueData.CONTENT_ID_URI_BASE, "editor's pick"), IssueData.PRODUCT_ID, null));
    }

    @Test
    public void subscriptionsAreListedByProductIdAndFoundOneByOne() {
        resolver.insert(SubscriptionData.CONTENT_URI, values(SubscriptionData.PRODUCT_ID, "yearly.sub"));
        resolver.insert(SubscriptionData.CONTENT_URI,
                values(SubscriptionData.PRODUCT_ID, "monthly.sub", SubscriptionData.SUBSCRIPTION_PRICE, 4.99));

        // Without a sort order, subscriptions come back ascending by product id.
        assertEquals(Arrays.asList("monthly.sub", "yearly.sub"),
                column(SubscriptionData.CONTENT_URI, SubscriptionData.PRODUCT_ID, null));
        assertEquals(Arrays.asList("4.99"),
                column(item(SubscriptionData.CONTENT_ID_URI_BASE, "monthly.sub"), SubscriptionData.SUBSCRIPTION_PRICE, null));
    }

    @Test
    public void linksAreKeptPerProductAndListedByPage() {
        resolver.insert(LinkData.CONTENT_URI, values(LinkData.LINK_ID, 1, LinkData.PRODUCT_ID, "may", LinkData.PAGE, 9));
        resolver.insert(LinkData.CONTENT_URI, values(LinkData.LINK_ID, 2, LinkData.PRODUCT_ID, "may", LinkData.PAGE, 3));
        // Link id 1 is stored for both may and june and both rows stay, so a link is identified by
        // link id and product id together.
        resolver.insert(LinkData.CONTENT_URI, values(LinkData.LINK_ID, 1, LinkData.PRODUCT_ID, "june", LinkData.PAGE, 5));

        assertEquals(3, column(LinkData.CONTENT_URI, LinkData.LINK_ID, null).size());
        // The item URI takes a product id and lists that product's links by page: link 2 on page
        // 3, then link 1 on page 9.
        assertEquals(Arrays.asList("2", "1"), column(item(LinkData.CONTENT_ID_URI_BASE, "may"), LinkData.LINK_ID, null));
    }

    @Test
    public void updatesReachOnlyTheRowsOfTheirUriAndClause() {
        insertIssues();
        ContentValues read = values(IssueData.LAST_READ_PAGE, 7);

        assertEquals(1, resolver.update(item(IssueData.CONTENT_ID_URI_BASE, "may"), read, null, null));
        // A collection URI with a clause updates only the rows the clause selects, here june.
        assertEquals(1, resolver.update(IssueData.CONTENT_URI, values(IssueData.ISSUE_NAME, "June"),
                IssueData.COVER_DATE + "=?", new String[] {"2024-06-01"}));
        // The clause alone matches both issues, but the item URI restricts it to may, so the count
        // is 1.
        assertEquals(1, resolver.update(item(IssueData.CONTENT_ID_URI_BASE, "may"), values(IssueData.ISSUE_NAME, "May"),
                IssueData.PRODUCT_ID + "='may' OR " + IssueData.PRODUCT_ID + "='june'", null));

        assertEquals(Arrays.asList("June", "May"), column(IssueData.CONTENT_URI, IssueData.ISSUE_NAME, null));
        // june's LAST_READ_PAGE was never set and reads back as the default 0.
        assertEquals(Arrays.asList("0", "7"), column(IssueData.CONTENT_URI, IssueData.LAST_READ_PAGE, null));
    }

    @Test
    public void deletesTakeOneRowByIdAndClauseOrAWholeTable() {
        insertIssues();

        // The id and the clause must both hold, so may with june's cover date matches nothing.
        assertEquals(0, resolver.delete(item(IssueData.CONTENT_ID_URI_BASE, "may"), IssueData.COVER_DATE + "=?",
                new String[] {"2024-06-01"}));
        assertEquals(1, resolver.delete(item(IssueData.CONTENT_ID_URI_BASE, "may"), IssueData.COVER_DATE + "=?",
                new String[] {"2024-05-01"}));
        assertEquals(Arrays.asList("june"), column(IssueData.CONTENT_URI, IssueData.PRODUCT_ID, null));
        // A collection URI with no clause deletes every remaining row, here only june.
        assertEquals(1, resolver.delete(IssueData.CONTENT_URI, null, null));
        assertEquals(0, column(IssueData.CONTENT_URI, IssueData.PRODUCT_ID, null).size());
    }

    @Test
    public void eachUriFormHasItsMimeType() {
        // Each data kind reports CONTENT_TYPE for its collection and CONTENT_ITEM_TYPE for an
        // item, whether or not the id exists.
        assertEquals(IssueData.CONTENT_TYPE, resolver.getType(IssueData.CONTENT_URI));
        assertEquals(IssueData.CONTENT_ITEM_TYPE, resolver.getType(item(IssueData.CONTENT_ID_URI_BASE, "may")));
        assertEquals(SubscriptionData.CONTENT_TYPE, resolver.getType(SubscriptionData.CONTENT_URI));
        assertEquals(SubscriptionData.CONTENT_ITEM_TYPE, resolver.getType(item(SubscriptionData.CONTENT_ID_URI_BASE, "y.sub")));
        assertEquals(LinkData.CONTENT_TYPE, resolver.getType(LinkData.CONTENT_URI));
        assertEquals(LinkData.CONTENT_ITEM_TYPE, resolver.getType(item(LinkData.CONTENT_ID_URI_BASE, "may")));
    }

    @Test
    public void changesNotifyTheirUriAndNoChangeNotifiesNothing() {
        List<Uri> notified = new ArrayList<>();
        // With notifyForDescendants true, notifications on the item URIs below the issue
        // collection reach this observer too.
        resolver.registerContentObserver(IssueData.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });
        Uri may = item(IssueData.CONTENT_ID_URI_BASE, "may");

        resolver.insert(IssueData.CONTENT_URI, values(IssueData.PRODUCT_ID, "may"));
        resolver.update(may, values(IssueData.ISSUE_NAME, "May"), null, null);
        // Updating or deleting the absent issue none changes no rows and must notify nothing.
        resolver.update(item(IssueData.CONTENT_ID_URI_BASE, "none"), values(IssueData.ISSUE_NAME, "None"), null, null);
        resolver.delete(item(IssueData.CONTENT_ID_URI_BASE, "none"), null, null);
        resolver.delete(may, null, null);

        // Expected order: the collection URI from the insert, then may's item URI from the update
        // and again from the delete.
        assertEquals(Arrays.asList(IssueData.CONTENT_URI, may, may), notified);
    }

    @Test
    public void unknownUrisAndEmptyInsertsChangeNothing() {
        // pages matches no provider URI, so every call on it is refused without throwing.
        Uri unknown = Uri.parse("content://" + PublicationProvider.AUTHORITY + "/pages");

        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(Uri.EMPTY, resolver.insert(unknown, values(IssueData.PRODUCT_ID, "may")));
        assertEquals(0, resolver.update(unknown, values(IssueData.ISSUE_NAME, "May"), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        assertNull(resolver.getType(unknown));

        // An insert with no product id, whether empty or holding only a name, is refused and adds
        // no row.
        assertEquals(Uri.EMPTY, resolver.insert(IssueData.CONTENT_URI, new ContentValues()));
        assertEquals(Uri.EMPTY, resolver.insert(IssueData.CONTENT_URI, values(IssueData.ISSUE_NAME, "May")));
        assertEquals(0, column(IssueData.CONTENT_URI, IssueData.PRODUCT_ID, null).size());
    }

    @Test
    public void aVersionTwoDatabaseKeepsItsRowsAndGainsTheLaterColumns() {
        // Builds a version-2 publication.db by hand before the provider has opened it, so the
        // provider must upgrade this file in place.
        SQLiteDatabase old = context.openOrCreateDatabase("publication.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE issues (_id TEXT PRIMARY KEY, links_last_modified TEXT NOT NULL DEFAULT '')");
        old.execSQL("CREATE TABLE subscription (_id TEXT PRIMARY KEY)");
        old.execSQL("CREATE TABLE links (_id INTEGER, page INTEGER, product_id TEXT, PRIMARY KEY (_id, product_id))");
        old.execSQL("INSERT INTO issues VALUES ('may', '2024-05-02')");
        old.execSQL("INSERT INTO subscription VALUES ('yearly.sub')");
        old.execSQL("INSERT INTO links VALUES (1, 3, 'may')");
        old.setVersion(2);
        old.close();

        // The later columns must now exist with these defaults, beside the one old row each table
        // keeps.
        assertEquals(Arrays.asList(""), column(IssueData.CONTENT_URI, IssueData.LINKS_LAST_MODIFIED, IssueData.PRODUCT_ID));
        assertEquals(Arrays.asList(""), column(IssueData.CONTENT_URI, IssueData.ISSUE_LOCALIZED_PRICE, IssueData.PRODUCT_ID));
        assertEquals(Arrays.asList((String) null), column(IssueData.CONTENT_URI, IssueData.MAZ_PRODUCT_ID, IssueData.PRODUCT_ID));
        assertEquals(Arrays.asList("0"), column(SubscriptionData.CONTENT_URI, SubscriptionData.PREFERRED_FREE_TRIAL, null));
        assertEquals(Arrays.asList((String) null), column(LinkData.CONTENT_URI, LinkData.LINK_NAME, null));
    }

    @Test
    public void thePackageDeclaresTheC2dMessagePermission() throws Exception {
        // getPermissionInfo throws NameNotFoundException when the permission is undeclared, which
        // fails the test through the throws clause.
        PermissionInfo permission = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);

        assertEquals("com.torritra.il", permission.packageName);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
    }
}
