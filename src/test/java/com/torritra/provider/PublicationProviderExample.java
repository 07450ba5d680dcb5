/*
 * Fills the provider with two issues, one subscription and two links through the application's
 * resolver. It then walks five URIs: the three collections, one issue, and the links of one issue.
 * For each it prints the MIME type the provider reports and dumps every row the query returns.
 * Nothing is asserted, so the output is only for reading.
 */
package com.torritra.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.provider.PublicationProvider.SubscriptionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example client: writes and reads the provider through the application's ContentResolver,
 * which finds it by its authority in the manifest. Run it with
 * mvn test -Dtest=PublicationProviderExample
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationProviderExample {

    @Test
    public void run() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // The two issues have distinct product ids, so each insert adds a row instead of replacing
        // one.
        resolver.insert(IssueData.CONTENT_URI, issue("issue.2024.05", "May 2024", "2024-05-01"));
        resolver.insert(IssueData.CONTENT_URI, issue("issue.2024.06", "June 2024", "2024-06-01"));

        ContentValues subscription = new ContentValues();
        subscription.put(SubscriptionData.PRODUCT_ID, "yearly.sub");
        subscription.put(SubscriptionData.SUBSCRIPTION_PRICE, 49.99);
        subscription.put(SubscriptionData.SUBSCRIPTION_START_DATE, "2024-01-01");
        resolver.insert(SubscriptionData.CONTENT_URI, subscription);

        // link() gives both links the product id issue.2024.06, and a link row is kept per link id
        // and product id together.
        resolver.insert(LinkData.CONTENT_URI, link(1, 3, "https://example.com/ad"));
        resolver.insert(LinkData.CONTENT_URI, link(2, 1, "https://example.com/cover"));

        Uri oneIssue = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, "issue.2024.06");
        // The links item URI takes a product id, not a link id, so it selects every link of that
        // issue.
        Uri issueLinks = Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, "issue.2024.06");
        for (Uri uri : new Uri[] {IssueData.CONTENT_URI, oneIssue, SubscriptionData.CONTENT_URI,
                LinkData.CONTENT_URI, issueLinks}) {
            System.out.println(uri + "  (" + resolver.getType(uri) + ")");
            // Null projection, selection and sort return all columns in the provider's default
            // order, and try-with-resources closes each cursor before the next URI.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                DatabaseUtils.dumpCursor(cursor, System.out);
            }
        }
    }

    /**
     * Columns left out here take the issue table's defaults when read back.
     */
    private static ContentValues issue(String productId, String name, String coverDate) {
        ContentValues values = new ContentValues();
        values.put(IssueData.PRODUCT_ID, productId);
        values.put(IssueData.ISSUE_NAME, name);
        values.put(IssueData.COVER_DATE, coverDate);
        return values;
    }

    private static ContentValues link(int id, int page, String url) {
        ContentValues values = new ContentValues();
        values.put(LinkData.LINK_ID, id);
        values.put(LinkData.PRODUCT_ID, "issue.2024.06");
        values.put(LinkData.PAGE, page);
        values.put(LinkData.LINK_URL, url);
        return values;
    }
}
