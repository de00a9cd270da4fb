/*
 * Stores per-user remote config maps as JSON files under the app's files directory, in one folder
 * per app key with a subfolder per user. The subfolder carrying the DTD_Active_ prefix marks the
 * current user, and DTD_Default_ marks default users. A DeviceCounting marker file switches folder
 * selection into device mode. writeConfig writes a NewConfig file, activateNewConfig renames it to
 * ActiveConfig and promotes the in-memory map, and readConfig loads both files plus any
 * test-config overlay. File work is handed to QueueManager.remoteConfigStorageQueue, and
 * awaitIfRead blocks for up to five seconds until a read has finished.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RemoteConfigStorage : IRemoteConfigStorage {
    /**
     * Active config held in memory. It is null until readConfig finds an ActiveConfig file or
     * activateNewConfig promotes a new map, and clearLocalConfigs sets it back to null.
     */
    private var localActiveConfig: MutableMap<String, ConfigValue>? = null
    /**
     * Pending config, filled from the NewConfig file or by updateNewConfig and promoted by
     * activateNewConfig.
     */
    private var localNewConfig: MutableMap<String, ConfigValue>? = null

    /**
     * Single slot: each setOnCompleteCallback call replaces the previous callback, and readConfig
     * invokes it at the end of its queued work.
     */
    private var onComplete: (() -> Unit)? = null
    private var appKey: String? = null
    internal var fileDirectory: File? = null
    /**
     * Set to true only after readConfig finishes without throwing, and cleared by resetIsReady.
     * awaitIfRead returns at once while it is true.
     */
    private var isRead: Boolean = false
    private val lock = Any()

    override var currentConfigIsUsed: Boolean = false
    override val activeConfig: MutableMap<String, ConfigValue>?
        get() = localActiveConfig

    /**
     * The folder last written by writeConfig or resolved by readConfig. activateNewConfig,
     * deleteActiveConfigFiles and deleteTestExperimentFiles act only on this folder.
     */
    internal var activeUserFolder: File? = null
    /**
     * Last id seen by isUserCanBeChanged or isUserCanBeReplaced. An empty id is stored as null,
     * which turns the default-folder check back on.
     */
    private var prevUserId: String? = null

    companion object {
        /**
         * The prefixes stack in this order: the active folder of default user "42" is named
         * DTD_Active_DTD_Default_42.
         */
        const val A_ = "DTD_Active_"
        const val D_ = "DTD_Default_"
        const val DEVICE_COUNTING = "DeviceCounting"
        const val NEW_CONFIG_NAME = "NewConfig"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val ELTENIX_REMOTES = "eltenix_remotes"

        const val NEW_TEST_CONFIG = "NewTestConfig"
        const val ACTIVE_TEST_CONFIG = "ActiveTestConfig"
    }

    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        // fileDirectory is assigned inside the queued block, not here. Until that block runs, the
        // methods that need the directory do nothing or return false.
        QueueManager.remoteConfigStorageQueue {
            fileDirectory = createRemoteConfigFolder(context, appKey)
        }
    }

    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: MutableMap<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {
        QueueManager.remoteConfigStorageQueue {
            try {
                fileDirectory?.apply {
                    // For example, a default user "42" gives "DTD_Default_42", so the folder
                    // becomes "DTD_Active_DTD_Default_42"; a normal user "42" gives
                    // "DTD_Active_42".
                    val prefixString = if (isDefault) D_ + userId else userId

                    // Only the first active-prefixed folder in the listing is checked. If it
                    // belongs to someone else, it loses the prefix (for example, DTD_Active_7
                    // becomes 7), so only the new user's folder stays active.
                    this.listFiles()?.firstOrNull { file -> file.name.startsWith(A_) }
                        ?.let { oldActiveFolder ->
                            val folderUserId = oldActiveFolder.name.removePrefix(A_)

                            if (folderUserId != prefixString) {
                                try {
                                    oldActiveFolder.renameTo(File(this, folderUserId))
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }
                        }

                    val activeFolder = File(this, A_ + prefixString)
                    // If this user's folder was already active, it is reused as is; otherwise it
                    // is created.
                    if (!activeFolder.exists()) activeFolder.mkdirs()

                    activeUserFolder = activeFolder

                    // Only NewConfig is written here. ActiveConfig stays untouched until
                    // activateNewConfig renames one onto the other.
                    val configFile = File(activeFolder, NEW_CONFIG_NAME)

                    val json = config.toJson().toString()
                    configFile.writeText(json)

                    // An empty testConfig leaves any earlier NewTestConfig file in place.
                    if (testConfig.isNotEmpty()) {

                        val testConfigFile = File(activeFolder, NEW_TEST_CONFIG)
                        val stringConfig = testConfig.toJson().toString()
                        testConfigFile.writeText(stringConfig)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }


    override fun readConfig(userId: String?) {
        // The flag is read on the caller's thread, before the work is queued.
        val isTestExperiment = Core.instance.abTestInitialData.cacheTestExperiment
        QueueManager.remoteConfigStorageQueue {
            try {
                val directory = fileDirectory ?: return@remoteConfigStorageQueue
                val files = directory.listFiles() ?: return@remoteConfigStorageQueue
                val activeFolder = getActiveFolder(directory, files, userId)

                // Test overlay files are removed when the cached experiment is not a test, so they
                // are not merged below.
                if (activeFolder != null && !isTestExperiment) {
                    deleteTestExperimentFiles(activeFolder)
                }

                val configFile = File(activeFolder, NEW_CONFIG_NAME)
                val configActiveFile = File(activeFolder, ACTIVE_CONFIG_NAME)

                val testConfigFile = File(activeFolder, NEW_TEST_CONFIG)
                val testConfigActiveFile = File(activeFolder, ACTIVE_TEST_CONFIG)

                // Test config entries are applied with putAll after the base file, so a key
                // present in both takes its value from the test file.
                localNewConfig = configFile.takeIf { it.exists() }
                    ?.let { fromJson(JSONObject(it.readText())).toMutableMap() }
                    ?.also { config ->
                        if (testConfigFile.exists()) {
                            config.putAll(fromJson(JSONObject(testConfigFile.readText())))
                        }
                    }


                localActiveConfig = configActiveFile.takeIf { it.exists() }
                    ?.let { fromJson(JSONObject(it.readText())).toMutableMap() }
                    ?.also { config ->
                        if (testConfigActiveFile.exists()) {
                            config.putAll(fromJson(JSONObject(testConfigActiveFile.readText())))
                        }
                    }


                // Assigned even when no folder was resolved, so later activation and deletion
                // follow this read's result.
                activeUserFolder = activeFolder
                isRead = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // Runs after every read attempt that gets past the early returns; a missing directory
            // or listing leaves the task before this line and never triggers the callback.
            onComplete?.invoke()
        }
    }

    // Picks the config folder for the user, moving the active prefix onto it when needed.
    private fun getActiveFolder(dir: File, files: Array<File>, userId: String?): File? {
        // Each prefixed folder is stored under its prefix category, and any other folder under its
        // own name. When several folders share a category, the last one listed wins.
        val fullNameMap = mutableMapOf<String, File>()
        var isCounting = false

        files.forEach {
            val name = it.name
            when {
                // The marker check comes first, so the DeviceCounting file itself never enters the
                // map.
                name.startsWith(DEVICE_COUNTING) -> isCounting = true
                // This check must come before the plain A_ check, because every
                // DTD_Active_DTD_Default_x name also starts with DTD_Active_.
                name.startsWith("${A_}${D_}") ->
                    fullNameMap["${A_}${D_}"] = it

                name.startsWith(A_) ->
                    fullNameMap[A_] = it

                name.startsWith(D_) ->
                    fullNameMap[D_] = it

                else -> fullNameMap[name] = it
            }
        }

        // A null id never renames anything; it only returns an existing active folder, preferring
        // the active default one.
        return if (userId == null) {
            fullNameMap["${A_}${D_}"]
                ?: fullNameMap[A_]
        } else {
            // With an empty id in device mode and no active default folder, the first map entry is
            // renamed to the active-default form, for example DTD_Active_7 becomes
            // DTD_Active_DTD_Default_7.
            if (userId.isEmpty()) {
                fullNameMap["${A_}${D_}"]
                    ?: if (isCounting) {
                        val firstFolder = fullNameMap.values.firstOrNull()
                        val name = firstFolder?.name?.removePrefix(A_)
                        val target = File(
                            dir,
                            "${A_}${D_}$name"
                        )
                        firstFolder?.renameTo(target)
                        target
                    } else {
                        // In user mode, a default folder is made active (DTD_Default_5 becomes
                        // DTD_Active_DTD_Default_5), and the plain active folder loses its prefix.
                        val defaultActiveFolder = fullNameMap[D_]?.let {
                            renameFolderWithPrefix(it, A_, it.name)
                        }

                        val activeFolder = fullNameMap[A_]

                        deleteFolderPrefix(activeFolder, A_)

                        defaultActiveFolder
                    }

            } else {
                // In device mode, whichever folder comes first is renamed to the active prefix
                // plus this userId.
                if (isCounting) {
                    renameFolderWithPrefix(fullNameMap.values.firstOrNull(), A_, userId)
                } else {
                    val activeFolder = fullNameMap["${A_}${D_}"]
                        ?: fullNameMap[A_]

                    val nameFromActiveFolder =
                        activeFolder?.name?.removePrefix(A_)
                    // DTD_Active_DTD_Default_u strips to DTD_Default_u, which never equals "u", so
                    // only a plain active folder for this user skips the renaming.
                    if (nameFromActiveFolder == userId) {
                        activeFolder
                    } else {
                        val defaultFolder =
                            fullNameMap["${A_}${D_}"]
                        val nonDefaultActiveFolder =
                            fullNameMap[A_]
                        val userFolder = fullNameMap[userId]

                        // The user's own unprefixed folder is preferred. Otherwise the active
                        // default folder is taken over, for example DTD_Active_DTD_Default_9
                        // becomes DTD_Active_u.
                        val renamedFolder = if (userFolder == null) {
                            renameFolderWithPrefix(defaultFolder, A_, userId)
                        } else {
                            renameFolderWithPrefix(userFolder, A_, userId)
                        }
                        // Demotes the previous active folders so that only the returned folder
                        // keeps the active prefix.
                        deleteFolderPrefix(defaultFolder, A_)
                        deleteFolderPrefix(nonDefaultActiveFolder, A_)
                        renamedFolder
                    }
                }
            }
        }
    }

    /**
     * Only an unprefixed folder named fromUserId is matched; active or default-prefixed folders
     * are left alone.
     */
    override fun renameConfig(fromUserId: String, toUserId: String) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let {
                try {
                    val fileFrom = File(it, fromUserId)
                    if (fileFrom.exists()) {
                        val fileTo = File(it, toUserId)
                        fileFrom.renameTo(fileTo)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {

        QueueManager.remoteConfigStorageQueue(
            RenameActiveConfigFolderTask(
                userId = userId,
                storage = this,
                isCurrentConfigDefault = isDefaultUser
            )
        )
    }

    /**
     * Updates memory only; no file is written.
     */
    override fun updateNewConfig(newConfig: MutableMap<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    /**
     * The in-memory swap happens at once on the caller's thread, while the file renames are
     * queued. A null pending map leaves the active map unchanged.
     */
    override fun activateNewConfig() {
        localNewConfig?.let {
            localActiveConfig = it
        }

        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let {
                    val newConfig = File(it, NEW_CONFIG_NAME)
                    val activeConfigFile = File(it, ACTIVE_CONFIG_NAME)
                    if (newConfig.exists()) {
                        // The old ActiveConfig is deleted first, so the rename has a free target
                        // name.
                        if (activeConfigFile.exists()) activeConfigFile.delete()
                        newConfig.renameTo(activeConfigFile)
                    }

                    val newTestConfig = File(it, NEW_TEST_CONFIG)
                    val activeTestConfigFile = File(it, ACTIVE_TEST_CONFIG)
                    if (newTestConfig.exists()) {
                        if (activeTestConfigFile.exists()) activeTestConfigFile.delete()
                        newTestConfig.renameTo(activeTestConfigFile)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs directly on the caller's thread, not on the storage queue. A map is reset to empty, not
     * null, only when its matching file existed.
     */
    override fun deleteActiveConfigFiles() {
        activeUserFolder?.apply {
            try {
                val newConfig = File(this, NEW_CONFIG_NAME)
                val activeConfig = File(this, ACTIVE_CONFIG_NAME)

                val newTestConfig = File(this, NEW_TEST_CONFIG)
                val testActiveConfig = File(this, ACTIVE_TEST_CONFIG)

                if (newConfig.exists()) {
                    localNewConfig = mutableMapOf()
                    newConfig.delete()
                }

                if (activeConfig.exists()) {
                    localActiveConfig = mutableMapOf()
                    activeConfig.delete()
                }

                if (newTestConfig.exists()) newTestConfig.delete()
                if (testActiveConfig.exists()) testActiveConfig.delete()

            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun deleteTestExperimentFiles() {
        QueueManager.remoteConfigStorageQueue {

            // The field is read when the queued block runs, not when the method is called.
            val activeUserFolder = activeUserFolder ?: return@remoteConfigStorageQueue
            deleteTestExperimentFiles(activeUserFolder)
        }
    }

    /**
     * Deletes folders whose name, with any DTD_Default_ prefix removed, matches an id. For ids
     * ["5"], folders 5 and DTD_Default_5 are removed, but DTD_Active_5 is kept.
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                fileDirectory?.listFiles()?.forEach { file ->

                    val fileName = file.name

                    val name = if (fileName.startsWith(D_)) {
                        fileName.removePrefix(D_)
                    } else fileName

                    usersIds.forEach {
                        if (name == it) {
                            file.deleteRecursively()
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun resetIsReady() {
        isRead = false
    }

    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * The marker file's presence alone signals device counting to getActiveFolder,
     * isUserCanBeChanged and isUserCanBeReplaced.
     */
    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {

            fileDirectory?.let {
                try {
                    val deviceCountingFile = File(it, DEVICE_COUNTING)
                    if (isUserCounting) {

                        if (deviceCountingFile.exists()) deviceCountingFile.delete()

                    } else {

                        if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. It returns false in device mode or when there is
     * no directory or listing.
     */
    override fun isUserCanBeChanged(userId: String): Boolean = fileDirectory?.let {

        if (File(it, DEVICE_COUNTING).exists()) {
            return false
        } else {


            val files = it.listFiles() ?: return false

            // Uses contains rather than startsWith, so the prefix anywhere in the name counts.
            val isExistDefault: Boolean = files.find { file ->
                file.name.contains(A_ + D_)
            } != null


            val activeUserId: String? = files.find { file ->
                file.name.contains(A_)
            }?.name?.removePrefix(A_)

            // A change is blocked when an active default folder exists, no previous user is
            // remembered, and no folder of any prefix belongs to userId.
            val result = if (isExistDefault && prevUserId == null) {

                val isExistCurrentUser = files.find { file ->
                    val folderName = file.name
                    val name = when {
                        folderName.startsWith(A_) -> folderName.removePrefix(A_)
                        else -> folderName
                    }.let { name ->
                        if (name.startsWith(D_)) {
                            name.removePrefix(D_)
                        } else {
                            name
                        }
                    }
                    name == userId
                } != null

                !isExistCurrentUser
            } else false

            // Recorded before the decision is returned, even when the change is refused.
            prevUserId = userId.takeIf { s -> s.isNotEmpty() }


            // For example, with only DTD_Active_3 present, "3" gives false and "4" gives true.
            !result && userId != activeUserId
        }

    } ?: false

    /**
     * Returns true only when some folder, whatever its prefixes, belongs to fromUserId and the
     * active folder's name after DTD_Active_ equals toUserId.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {

        if (fromUserId == toUserId) return false

        return fileDirectory?.let {

            if (File(it, DEVICE_COUNTING).exists()) {
                return false
            } else {


                val files = it.listFiles() ?: return false

                val fromUserFolder = files.find { file ->
                    val folderName = file.name
                    val name = when {
                        folderName.startsWith(A_) -> folderName.removePrefix(
                            A_
                        )

                        else -> folderName
                    }.let { name ->
                        if (name.startsWith(D_)) {
                            name.removePrefix(D_)
                        } else {
                            name
                        }
                    }
                    name == fromUserId
                }

                fromUserFolder?.let {

                    val activeFile = files.find { file ->
                        file.name.contains(A_)
                    } ?: return false

                    val activeFolderName =
                        activeFile.name.removePrefix(A_)


                    // prevUserId changes only once a from-folder and an active folder have both
                    // been found.
                    prevUserId = toUserId.takeIf { s -> s.isNotEmpty() }

                    activeFolderName == toUserId
                } ?: false
            }
        } ?: false
    }

    /**
     * The await result is ignored, so after five seconds this returns even if no read completed,
     * for example when readConfig left early without invoking the callback.
     */
    override fun awaitIfRead() {

        if (isRead) return

        val latch = CountDownLatch(1)
        // The callback registration also queues a check of isRead, so a read that finishes between
        // the check above and this call still releases the latch.
        setOnCompleteCallback(AwaitIfReadCallback(latch))
        latch.await(5, TimeUnit.SECONDS)
    }

    private fun createRemoteConfigFolder(context: Context, appKey: String): File? {

        return try {
            val rootFolder = File(context.filesDir, ELTENIX_REMOTES)

            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }

            val file = File(rootFolder, appKey)
            if (!file.exists()) {
                file.mkdirs()
            }
            file
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Moves the folder to the root directory under its name with the prefix removed. It returns
     * the new path whether or not the rename succeeded.
     */
    private fun deleteFolderPrefix(folder: File?, prefix: String): File? = folder?.let {
        val folderName = it.name
        val userId = folderName.removePrefix(prefix)

        val newFolder = File(fileDirectory, userId)

        it.renameTo(newFolder)

        return newFolder
    }

    private fun renameFolderWithPrefix(
        folder: File?,
        prefix: String,
        newName: String
    ): File? = folder?.let {

        // Always builds the target in fileDirectory, whatever the folder's current parent is.
        val newFolder = File(fileDirectory, "$prefix$newName")

        it.renameTo(newFolder)

        return newFolder
    }

    /**
     * Each entry looks like {"key":{"valueString":sourceCode}}. Only the first inner pair is read,
     * and entries whose code matches no DTDRemoteConfigSource value are dropped.
     */
    private fun fromJson(json: JSONObject): MutableMap<String, ConfigValue> = buildMap {
        json.keys().forEach { key ->
            val innerObj = json.getJSONObject(key)
            val innerKeys = innerObj.keys()
            var value: Int = 0
            val keyStr: String = if (innerKeys.hasNext()) {
                val innerKey = innerKeys.next()
                value = innerObj.getInt(innerKey)
                innerKey
            } else ""

            DTDRemoteConfigSource.values().find { it.value == value }?.let {
                put(key, ConfigValue(keyStr, it))
            }
        }
    }.toMutableMap()

    /**
     * The inverse of fromJson: each entry is written as {key:{value.toString():source.value}}, and
     * put replaces whatever JSONObject(this) first created for that key.
     */
    private fun Map<String, ConfigValue>.toJson(): JSONObject = JSONObject(this).apply {
        forEach { (key, v) ->
            val obj = JSONObject()
            obj.put(v.value.toString(), v.source.value)
            put(key, obj)
        }
    }


    private fun setOnCompleteCallback(callback: () -> Unit) {
        // Stored before the check is queued, so both the end of readConfig and this queued check
        // can fire the same callback.
        onComplete = callback

        QueueManager.remoteConfigStorageQueue {
            if (isRead) onComplete?.invoke()
        }
    }

    /**
     * Removes only the two test overlay files; the base NewConfig and ActiveConfig files are kept.
     */
    private fun deleteTestExperimentFiles(activeFolder: File) {
        try {

            val newTestConfig = File(activeFolder, NEW_TEST_CONFIG)
            val testActiveConfig = File(activeFolder, ACTIVE_TEST_CONFIG)

            if (newTestConfig.exists()) newTestConfig.delete()
            if (testActiveConfig.exists()) testActiveConfig.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
