/*
 * Holds the table and column names of the remote config parameters table, which SQLiteContracts
 * uses to build its create and alter statements.
 */
package com.eltenix.analytics.internal.storage.sqlite

object RemoteConfigParametersEntry {
    const val id = "_id"
    const val tableName = "remoteConfigParameters"
    const val userId = "userId"
    const val projectId = "projectId"
    const val remoteVersion = "remoteVersion"
    const val defaults = "defaults"
    const val parameters = "parameters"
    const val isInvalidated = "isInvalidated"
}
