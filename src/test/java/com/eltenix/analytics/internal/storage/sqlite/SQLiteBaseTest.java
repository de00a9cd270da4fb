/*
 * Checks that SQLiteBase, given SQLiteContracts.INSTANCE, builds the full schema at version 9 on a
 * fresh database. It also checks that a hand-made version 2 database is brought up to that schema
 * without losing its rows. The second test then reopens the upgraded database after setting its
 * version to 8 and to 10, and expects the same schema text and data both times. strings runs a
 * query and collects one column, so each check compares plain lists.
 */
package com.eltenix.analytics.internal.storage.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteBaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshOpenCreatesTheWholeSchema() {
        SQLiteDatabase db = open();
        // Sorted by name, with SQLite's internal tables and android_metadata left out.
        assertEquals(List.of("abTestExperiments", "abTestExperimentsState", "abTestProject", "autoPurchasesMarks",
                "currencyAccrualResources", "deviceIdentifiers", "elteNixUuid", "events", "levelResource",
                "messagingCategory", "paymentMarks", "peopleCards", "projects", "remoteConfigParameters", "reports",
                "sdkTools", "subscriptions", "tutorialMarkEntry", "users"),
                strings(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata' ORDER BY name"));
        assertAddedColumns(db);
        // 9 is the version the helper stamps after a create or an upgrade.
        assertEquals(9, db.getVersion());
        db.close();
    }

    @Test
    public void olderSchemaIsUpgradedAndReopeningChangesNothing() {
        // Made directly with SQLiteDatabase at the helper's file path, so the helper later finds
        // an existing database there.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(SQLiteBase.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, level INTEGER DEFAULT 1 NOT NULL, sessionId INTEGER, userId TEXT, previousUserId TEXT, lastForegroundTime INTEGER, lastBackgroundTime INTEGER, isDefaultUser INTEGER, isResourceAggregationEnable INTEGER)");
        // The old layout has this index; the upgrade is expected to drop it.
        old.execSQL("CREATE INDEX users_userId ON users (userId)");
        old.execSQL("CREATE TABLE deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, deviceIdentifier TEXT, previousDeviceIdentifier TEXT, eltenixId INTEGER, crossPlatformEltenixId INTEGER, uuid TEXT)");
        old.execSQL("CREATE TABLE remoteConfigParameters (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, userId INTEGER, remoteVersion INTEGER DEFAULT 0 NOT NULL, defaults TEXT, parameters TEXT)");
        old.execSQL("INSERT INTO users (projectId, userId) VALUES (?, ?)", new Object[]{1, "player-1"});
        old.execSQL("INSERT INTO deviceIdentifiers (projectId, deviceIdentifier) VALUES (?, ?)", new Object[]{1, "device-1"});
        old.execSQL("INSERT INTO remoteConfigParameters (projectId, parameters) VALUES (?, ?)", new Object[]{1, "{\"hp\":3}"});
        // Version 2 is below the helper's version, so opening takes the upgrade path instead of
        // the create path.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = open();
        assertAddedColumns(db);
        // An empty index list means the upgrade removed users_userId.
        assertEquals(List.of(), strings(db, "PRAGMA index_list('users')"));
        assertEquals(List.of("player-1"), strings(db, "SELECT userId FROM users"));
        // Existing rows must come out with isValid 1 and isInvalidated 0; concatenation shows the
        // old value and the new column together.
        assertEquals(List.of("device-1 1"), strings(db, "SELECT deviceIdentifier || ' ' || isValid FROM deviceIdentifiers"));
        assertEquals(List.of("{\"hp\":3} 0"), strings(db, "SELECT parameters || ' ' || isInvalidated FROM remoteConfigParameters"));

        // The script runs again on the next upgrade, and nothing at all on a downgrade.
        List<String> schema = strings(db, "SELECT sql FROM sqlite_master ORDER BY name");
        // Setting 8 forces another upgrade to 9, and 10 forces a downgrade; both must leave schema
        // and rows unchanged, so the upgrade must be repeatable on an already upgraded database.
        for (int version : new int[]{8, 10}) {
            db.setVersion(version);
            db.close();
            db = open();
            assertEquals(schema, strings(db, "SELECT sql FROM sqlite_master ORDER BY name"));
            assertEquals(List.of("player-1"), strings(db, "SELECT userId FROM users"));
        }
        db.close();
    }

    private SQLiteDatabase open() {
        // A new helper for each open, so every call reads the version from disk afresh.
        return new SQLiteBase(context, SQLiteContracts.INSTANCE).getWritableDatabase();
    }

    private static void assertAddedColumns(SQLiteDatabase db) {
        List<String> identifiers = strings(db, "SELECT name FROM pragma_table_info('deviceIdentifiers')");
        assertTrue(identifiers.contains("eltenixIdTimestamp") && identifiers.contains("isValid"));
        assertTrue(strings(db, "SELECT name FROM pragma_table_info('remoteConfigParameters')").contains("isInvalidated"));
    }

    private static List<String> strings(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(cursor.getColumnCount() > 1 ? 1 : 0));
        }
        return values;
    }
}
