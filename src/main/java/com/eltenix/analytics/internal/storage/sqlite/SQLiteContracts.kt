/*
 * Defines the SDK database schema as SQL text, plus the migration steps that extend it.
 * createTables gives the base tables, and the updateV3 to updateV9 functions each add one
 * version's changes; SQLiteBase runs them in that order on every create and upgrade. Steps that
 * add tables rely on IF NOT EXISTS. Steps that add columns first read the table's current column
 * names and return an empty list when the column is already there, so a replay does not fail on
 * existing tables or columns. updateV5 is the one step that executes its statements itself instead
 * of returning them.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

object SQLiteContracts : BaseColumns {

    /**
     * Projects is the table most others reference by projectId. The UNIQUE applicationKey allows
     * only one row per key, and configuration falls back to an empty JSON object.
     */
    private const val createTableProjects = "CREATE TABLE IF NOT EXISTS projects (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "applicationKey TEXT NOT NULL UNIQUE,\n" +
            "activeUserId INTEGER,\n" +
            "trackingAvailable INTEGER,\n" +
            "applicationBundle TEXT,\n" +
            "applicationVersion TEXT,\n" +
            "applicationBuildVersion TEXT,\n" +
            "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
            "isReferralSent TEXT,\n" +
            "savedTime INTEGER,\n" +
            "categoriesVersion INTEGER,\n" +
            "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
            ");"


    /**
     * The table name is a parameter so that updateV5 can build usersTemp with exactly the same
     * columns, in the same order, as users.
     */
    private fun createUserTable(tableName: String) =
        "CREATE TABLE IF NOT EXISTS $tableName (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                "level INTEGER DEFAULT 1 NOT NULL,\n" +
                "sessionId INTEGER,\n" +
                "userId TEXT,\n" +
                "previousUserId TEXT,\n" +
                "lastForegroundTime INTEGER,\n" +
                "lastBackgroundTime INTEGER,\n" +
                "isDefaultUser INTEGER,\n" +
                "isResourceAggregationEnable INTEGER \n" +
                ");"


    /**
     * Events, like the other per-user tables below, point at users(_id) rather than at projects
     * directly.
     */
    private const val createTableEvents = "CREATE TABLE IF NOT EXISTS events (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
            "code TEXT,\n" +
            "eventJson TEXT\n" +
            ");"

    private const val createTableReports = "CREATE TABLE IF NOT EXISTS reports (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
            "packagesJson TEXT,\n" +
            "uuid TEXT DEFAULT '{}' NOT NULL\n" +
            ");"

    private const val createTableLevelResources = "CREATE TABLE IF NOT EXISTS levelResource (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
            "type INTEGER NOT NULL,\n" +
            "name TEXT,\n" +
            "amount INTEGER NOT NULL\n" +
            ");"

    private const val createTableCurrencyAccrualResources =
        "CREATE TABLE IF NOT EXISTS currencyAccrualResources (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                "type INTEGER NOT NULL,\n" +
                "name TEXT,\n" +
                "amount INTEGER NOT NULL,\n" +
                "source TEXT,\n" +
                "timestamp INTEGER NOT NULL\n" +
                ");"

    private const val createTableDeviceIdentifiers =
        "CREATE TABLE IF NOT EXISTS deviceIdentifiers (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                "deviceIdentifier TEXT,\n" +
                "previousDeviceIdentifier TEXT,\n" +
                "eltenixId INTEGER,\n" +
                "crossPlatformEltenixId INTEGER,\n" +
                "uuid TEXT\n" +
                ");"

    private const val createElteNixUuidEntry = "CREATE TABLE IF NOT EXISTS elteNixUuid (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "uuid TEXT\n" +
            ");"

    private const val createTablePaymentMarks =
        "CREATE TABLE IF NOT EXISTS paymentMarks (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    private const val createTableTutorialMarks =
        "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                "step INTEGER\n" +
                ");"

    private const val createPeopleCardEntry = "CREATE TABLE IF NOT EXISTS peopleCards (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
            "json TEXT DEFAULT '[]',\n" +
            "updated INTEGER DEFAULT 0 NOT NULL,\n" +
            "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
            "changedKeys TEXT\n" +
            ");"

    private const val createTableMessagingCategory =
        "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "identifier TEXT,\n" +
                "buttons TEXT" +
                ");"

    private const val createSdkToolsTable = "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "metadata TEXT DEFAULT '[]');"


    private const val createSubscriptionTable = "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
            "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
            ");"

    private const val createTableAbTestsProject = "CREATE TABLE IF NOT EXISTS abTestProject (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
            "version INTEGER NOT NULL,\n" +
            "userProperties TEXT\n" +
            ");"


    private const val createTableAbTestExperiments =
        "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                "experimentId INTEGER,\n" +
                "creationDate INTEGER, \n" +
                "updateDate INTEGER, \n" +
                "completionDate INTEGER, \n" +
                "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                "parameters TEXT, \n" +
                "conditions TEXT \n" +
                ");"


    private const val createTableAbTestExperimentsState =
        "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                "runAbility TEXT, \n" +
                "involvement TEXT \n" +
                ");"

    private const val createTableAutoPurchasesMarks =
        "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    /**
     * Column names come from RemoteConfigParametersEntry, so code that reads the table with those
     * constants matches the schema. The isInvalidated column is not here; updateV9 adds it.
     */
    private const val createTableRemoteConfigParameters =
        "CREATE TABLE IF NOT EXISTS ${RemoteConfigParametersEntry.tableName} (\n" +
                "${RemoteConfigParametersEntry.id} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "${RemoteConfigParametersEntry.projectId} INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id),\n" +
                "${RemoteConfigParametersEntry.userId} INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ,\n" +
                "${RemoteConfigParametersEntry.remoteVersion} INTEGER DEFAULT 0 NOT NULL,\n" +
                "${RemoteConfigParametersEntry.defaults} TEXT, \n" +
                "${RemoteConfigParametersEntry.parameters} TEXT \n" +
                ");"

    /**
     * The added column has no default, so rows that already exist get NULL in it.
     */
    private const val updateIdentifiersTable =
        "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    /**
     * With DEFAULT 1, every deviceIdentifiers row that exists when the column is added reads 1 for
     * isValid.
     */
    private const val updateIdentifiersTableAddIsValidField =
        "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    /**
     * With DEFAULT 0, rows saved before this step read 0 for isInvalidated.
     */
    private const val addIsInvalidatedFieldToRemoteConfigParameters =
        "ALTER TABLE ${RemoteConfigParametersEntry.tableName} ADD COLUMN ${RemoteConfigParametersEntry.isInvalidated} INTEGER DEFAULT 0"

    /**
     * Returns the 14 base create statements. The A/B test, auto purchase and remote config tables
     * are not in this list; updateV4, updateV7 and updateV8 add them.
     */
    internal fun createTables(): List<String> {
        return listOf(
            createTableProjects,
            createUserTable("users"),
            createTableEvents,
            createTableReports,
            createTableLevelResources,
            createTableCurrencyAccrualResources,
            createTableDeviceIdentifiers,
            createElteNixUuidEntry,
            createTablePaymentMarks,
            createTableTutorialMarks,
            createPeopleCardEntry,
            createTableMessagingCategory,
            createSdkToolsTable,
            createSubscriptionTable
        )
    }

    /**
     * Adds eltenixIdTimestamp only when it is missing, so the step can run again without failing
     * on a duplicate column.
     */
    internal fun updateV3(db: SQLiteDatabase): List<String> {

        // The query is run only to learn the column names. These come from the result's shape, so
        // they are reported even when the table has no rows. The cursor is closed before use
        // because its column list has already been copied out.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = cursor.columnNames
        cursor.close()

        // Example: on a table whose columns end at uuid, the check fails and one ALTER is
        // returned. On the next run the column is found and the list is empty. The match is exact
        // and case-sensitive.
        return if (!columnNames.asSequence().contains("eltenixIdTimestamp")) {
            listOf(
                updateIdentifiersTable
            )
        } else {
            emptyList()
        }

    }

    /**
     * Returns the statements without checking anything, relying on IF NOT EXISTS in each one.
     */
    internal fun updateV4(): List<String> {
        return listOf(
            createTableAbTestsProject,
            createTableAbTestExperiments,
            createTableAbTestExperimentsState
        )
    }


    // Rebuilds the users table when it has any index.
    internal fun updateV5(db: SQLiteDatabase) {
        val cursor = db.rawQuery("PRAGMA INDEX_LIST('users')", null)

        // Starting empty means a users table with no index leaves the name empty and skips the
        // rebuild.
        var indexName: String = ""
        if (cursor.moveToFirst()) {
            do {
                // Each row overwrites the last, so only the final index name is kept. Example:
                // rows a then b leave b, which is enough because only emptiness is tested.
                indexName = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }

        cursor.close()

        if (indexName.isNotEmpty()) {
            // The copy has the same column order as users, which the SELECT * insert below needs
            // in order to place each value in its matching column.
            db.execSQL(createUserTable("usersTemp"))

            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")

            // Dropping users also drops its indexes. After the rename, the rebuilt table has none,
            // so a later run of this step finds no index and does nothing.
            db.execSQL("DROP TABLE IF EXISTS users")

            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Uses the same column-check pattern as updateV3, this time for isValid on deviceIdentifiers.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {

        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = cursor.columnNames
        cursor.close()

        return if (!columnNames.asSequence().contains("isValid")) {
            listOf(
                updateIdentifiersTableAddIsValidField
            )
        } else {
            emptyList()
        }

    }

    /**
     * Relies on IF NOT EXISTS, so it can run again without an error.
     */
    internal fun updateV7(): List<String> {
        return listOf(
            createTableAutoPurchasesMarks
        )
    }

    /**
     * Adds the remote config table that updateV9 later reads, so this step must run first.
     */
    internal fun updateV8(): List<String> {
        return listOf(
            createTableRemoteConfigParameters
        )
    }

    /**
     * Uses the same column-check pattern as updateV3, for the isInvalidated column on the remote
     * config table.
     */
    internal fun updateV9(db: SQLiteDatabase): List<String> {

        // If the remote config table did not exist, this query would fail. That is why the order
        // in SQLiteBase puts updateV8 first.
        val cursor = db.rawQuery("SELECT * FROM ${RemoteConfigParametersEntry.tableName}", null)
        val columnNames = cursor.columnNames
        cursor.close()

        return if (!columnNames.asSequence().contains(RemoteConfigParametersEntry.isInvalidated)) {
            listOf(
                addIsInvalidatedFieldToRemoteConfigParameters
            )
        } else {
            emptyList()
        }

    }
}
