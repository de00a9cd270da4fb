/*
 * Runs the A/B-test flow. It installs callbacks on the config, user and people services, takes in
 * backend config updates, and looks for suitable experiments using local audience data and
 * incoming events. When it finds some, it requests offers and writes the accepted experiment's
 * parameters into the user's stored remote config. The callbacks from prepareCallbacks receive the
 * answers to requests made in configActualization, so they must be installed before
 * startAbTestLogic. The state is shared through the services: the experiment marker, the
 * suitable-experiment list and the activation task. The event controller's event provider and its
 * report-sending flag decide when a search runs.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.IRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService

/**
 * remoteConfigLsn receives change notifications from updateConfig and also changes how a user
 * change is handled. remoteTestConfigLsn is told only when the active experiment expires and its
 * test files are deleted.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    remoteConfigLsn: DTDRemoteConfigListener? = null,
    remoteTestConfigLsn: RemoteTestConfigListener? = null
) : IAbTestLogic {

    /**
     * When non-null, a successful user change only renames the active config folder instead of
     * running changeUser.
     */
    private var remoteConfigListener: DTDRemoteConfigListener? = null

    private val abTestConfigService: IAbTestConfigService = servicesFactory.abTestConfigService
    private val remoteConfigService: IRemoteConfigService = servicesFactory.remoteConfigService
    private val involvedExpService: IInvolvedExperimentsService =
        servicesFactory.involvedExperimentsService
    private val suitableExpService: ISuitableExperimentsService =
        servicesFactory.suitableExperimentsService
    private val userConfigService: IUserConfigService = servicesFactory.userConfigService
    private val taskService: ITaskService = servicesFactory.taskService

    private val reportService: IReportService = servicesFactory.reportService
    private val userService: IUserService = servicesFactory.userService
    private val projectService: IProjectService = servicesFactory.projectService
    private val peopleService: IPeopleService = servicesFactory.peopleService
    /**
     * Used only in configUpdate, after an expired active experiment has been stopped.
     */
    private val abTestConfigListener = remoteTestConfigLsn
    private var isApplicationForeground: Boolean = true


    init {
        this.remoteConfigListener = remoteConfigLsn
    }

    /**
     * The activation task is stopped first, so a pending timeout cannot restart the search against
     * the new user's state; sending paused for that pending offer resumes. resetConfigState is
     * cleared so the next config update is not skipped.
     */
    private fun changeUser() {
        Logger.debug("[A/B-Test Module] changeUser called")
        taskService.activationTask.stopTask()
        // Sending is resumed only when it is disabled, so an already running sender is not
        // restarted.
        if (!eventController.isReportSendingEnable) startReportSending()
        remoteConfigService.clearUpdatedKeys()
        eventController.setExperimentMarker(null)
        eventController.setEventProvider(null)
        involvedExpService.stopActiveExperiment()
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.clearTemporaryProcessedExperiments()
        suitableExpService.setSuitableExperiments(null)
        // The parameters version is reset before createExperimentState, so the state is rebuilt
        // without the previous user's version.
        remoteConfigService.resetParametersVersion()
        remoteConfigService.createExperimentState()
        userConfigService.setCurrentUserLevel(null)
        suitableExpService.resetAudienceState()
        remoteConfigService.resetConfigState = false
        // Requests the new user's AB config and then restores that user's stored experiment or
        // starts a fresh search.
        configActualization()
    }

    /**
     * The receiveABConfig answer arrives later through configUpdate. Meanwhile this method works
     * from stored state: a saved marker is reactivated, otherwise a local search or an
     * event-driven search begins.
     */
    private fun configActualization() {
        abTestConfigService.receiveABConfig()
        val needMigrateABTest: Boolean = remoteConfigService.needMigrateABTest()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker != null) {
            // User has found experiment last time
            this.eventController.setExperimentMarker(marker)
            involvedExpService.activateExperimentMarker(marker)
            userConfigService.toRemoteConfigParameters(marker)
            // With a marker, the config is rewritten here only when migration is needed; otherwise
            // it waits for the backend update.
            if (needMigrateABTest) {
                updateConfig()
            }
        } else {
            // Normal operation
            if (trySearchLocalExperiment()) return
            // User not had experiment
            userConfigService.toRemoteConfigParameters(null)
            startSearchExperiment()
        }
    }

    /**
     * Returns false when no marker is stored. The result decides whether getConfig and
     * updateConfig split the config into a normal map and a testing map.
     */
    private fun isTestingExperiment(): Boolean {
        val marker: ExperimentMarker = involvedExpService.tryLoadExperimentMarker() ?: return false
        val expId: Long = marker.idKey
        return involvedExpService.isExperimentTesting(expId)
    }

    private fun offerCallBacks() {
        // Handles the backend's offer answer on the incoming queue. An answer within the
        // activation window resolves the offer here; a late one only records refusals, because the
        // timeout handler has already restarted the search.
        abTestConfigService.offerUpdate = { involvedExp: List<InvolvedExperiment>, suitableExp: SuitableExperiments ->
            QueueManager.runIncoming {
                // Captured before stopTask, so the answer is judged by whether the window was
                // still open when it arrived.
                val timeoutValid: Boolean = taskService.activationTask.isTimeoutValid
                taskService.activationTask.stopTask()
                if (timeoutValid) {
                    // successfully
                    if (involvedExp.isEmpty()) {
                        remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [" + suitableExp.suitableExperiments + "] marked as refused")
                        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                            updateConfig()
                        }
                        restartSearchExperiment()
                        return@runIncoming
                    }
                    // Only the first involved experiment is activated; any others in the list are
                    // ignored.
                    val firstInvolvedExp = involvedExp.firstOrNull()

                    firstInvolvedExp?.let {
                        val marker = ExperimentMarker(it.id, it.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[" + marker.idKey + "] group:[" + marker.group + "]")
                        involvedExpService.activateExperimentMarker(marker)

                        // Read only after activateExperimentMarker. Each key is saved with the
                        // AbTest source.
                        val activeExperimentParameterKeys =
                            remoteConfigService.activeExperimentParameterKeys
                        val map =
                            linkedMapOf<String, DTDRemoteConfigSource>().apply {
                                activeExperimentParameterKeys.forEach {
                                    put(it, DTDRemoteConfigSource.AbTest)
                                }
                            }

                        remoteConfigService.saveUpdatedKeys(map)
                        eventController.setExperimentMarker(marker)
                        // Removing the event provider stops further searches. Sending, which
                        // processFoundExperiments paused, resumes before the config is written.
                        eventController.setEventProvider(null)
                        startReportSending()
                        updateConfig()
                    }
                } else {
                    // time is over
                    if (involvedExp.isEmpty()) {
                        remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
                    }
                }
            }
        }

        // The no-connection handler runs on the incoming queue, with this instance passed in.
        abTestConfigService.offerNoConnection = {
            QueueManager.runIncoming { offerNoConnectionAction(this) }
        }

        abTestConfigService.offerUserChanged = offerUserChangedAction
    }

    private fun prepareBackendCallBacks() {
        // Handles a backend config on the incoming queue. It applies parameters and experiments,
        // handles expiry of the active experiment, records key sources and refreshes the audience.
        // It then either stops or goes on to search, in a fixed order of checks.
        abTestConfigService.configUpdate = { remoteConfig ->
            QueueManager.runIncoming {
                val remoteConfigDiff: RemoteConfigDiff = RemoteConfigDiff()
                val remoteParametersProjectVersion: Long? = remoteConfigService.remoteParametersProjectVersion
                // True when no version is stored or the versions differ. For example, stored 5 and
                // incoming 6 replaces the parameters, while stored 6 and incoming 6 updates them
                // in place.
                val isNewProjectConfig: Boolean = remoteParametersProjectVersion == null || remoteParametersProjectVersion != remoteConfig.remoteVersion
                val lastSavedRemoteVersion: Long? = remoteConfigService.lastSavedRemoteVersion
                // The flag set by resetActiveConfigData causes a skip only when a saved version
                // exists; otherwise the update is applied and the flag stays set.
                if (lastSavedRemoteVersion != null && remoteConfigService.resetConfigState) {
                    // Config was reset: drop the saved version and skip this update
                    remoteConfigService.clearVersion()
                    remoteConfigService.resetConfigState = false
                    return@runIncoming
                }

                if (isNewProjectConfig) {
                    remoteConfigDiff.add(remoteConfigService.applyNewRemoteParameters(remoteConfig))
                } else {
                    remoteConfigDiff.add(remoteConfigService.updateCurrentRemoteParameters(remoteConfig))
                }
                // Read before the experiments are re-applied, so these are the keys of the
                // experiment active before this update.
                val activeExperimentParameterKeys: List<String> = remoteConfigService.activeExperimentParameterKeys
                val currentExpProjectVersion: Long? = remoteConfigService.abTestsProjectVersion

                // True when no incoming experiment has isTesting set, which includes an empty
                // list.
                val isAllExperimentExpired: Boolean =
                    remoteConfig.abExperiments.any {
                        it.isTesting
                    }.not()

                // For example, stored version 3, incoming version 3 and no testing experiment only
                // deletes expired ones; any difference re-applies the AB config and the whole
                // experiment list.
                if (currentExpProjectVersion != null && currentExpProjectVersion == remoteConfig.experimentsVersion && isAllExperimentExpired) {
                    // Experiments have not changed
                    remoteConfigService.deleteExpiredExperiments()
                } else {
                    remoteConfigService.applyAbTestConfig(remoteConfig)
                    remoteConfigService.applyExperiments(remoteConfig.abExperiments)
                }
                // Rebuilt after either branch, so the expiry check below sees the new experiment
                // set.
                remoteConfigService.createExperimentState()

                val activeExperimentExpired: Boolean = remoteConfigService.activeExperimentIsExpired()
                if (activeExperimentExpired) {
                    // Experiment has expired
                    involvedExpService.stopActiveExperiment()
                    eventController.setExperimentMarker(null)
                    Core.instance.remoteConfigStorage.deleteTestExperimentFiles()
                    abTestConfigListener?.onDeleteExperimentConfig()
                }

                val map = updateKeysWithActiveExperiment(activeExperimentParameterKeys, remoteConfigDiff, activeExperimentExpired)
                remoteConfigService.saveUpdatedKeys(map)

                // This is the only place the audience state gets backend data; every other call
                // passes null.
                val backendUserData: UserData = remoteConfigService.enrichUserData(remoteConfig.summaryBackendData)
                updateAudienceState(backendUserData)

                // A pending offer is left to its own answer or timeout.
                if (suitableExpService.getSuitableExperiments().isNotEmpty()) {
                    // Если были в списке, то избежать повторного поиска экспериментов
                    return@runIncoming
                }

                // Checked in this order: a running experiment only refreshes the config, a local
                // hit starts an offer, and otherwise pending parameters are applied and the event
                // search begins.
                if (tryUpdateParametersOnActiveExperiment()) {
                    return@runIncoming
                }

                if (trySearchLocalExperiment()) {
                    return@runIncoming
                }

                if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                    updateConfig()
                }
                startSearchExperiment()

            }
        }
        // Unlike offerNoConnection, this handler is not wrapped in QueueManager.runIncoming.
        abTestConfigService.configUpdateNoConnection = { configUpdateNoConnectionAction(this) }
    }

    /**
     * Buffered events are flushed and sending paused before offers are requested. Sending resumes
     * only on an accepted offer, a restart, a user change or stopActivity().
     */
    private fun processFoundExperiments(suitableExperiments: List<Long>) {
        Logger.info("[A/B-Test Module] Suitable experiment is found!") // Подходящий эксперимент найден
        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        // No provider means no second search while the offer is pending.
        eventController.setEventProvider(null)
        suitableExpService.setSuitableExperiments(suitableExperiments)
        abTestConfigService.receiveAbBackendOffers()
        // The block runs when activation times out: the pending ids are processed, then the search
        // restarts with local parameters and sending resumes.
        taskService.activationTask.launchTask {
            timesUpOnActivatingFoundExperiment()
            restartSearchExperiment()
        }
    }

    /**
     * toDefaults is true only from resetConfig; otherwise parameters fall back to local values. In
     * both cases the marker is cleared and the event search is reinstalled.
     */
    private fun restartSearchExperiment(toDefaults: Boolean = false) {
        if (toDefaults) {
            userConfigService.resetParametersToDefaults()
        } else {
            userConfigService.resetParametersToLocal()
        }
        involvedExpService.clearExperimentMarker()
        eventController.setExperimentMarker(null)
        eventController.setEventProvider { event -> searchSuitableExperiment(event) }
        startReportSending()
    }

    /**
     * A null event is used for state-driven checks such as level changes, people card changes and
     * search start; a real event comes from the event provider.
     */
    private fun searchSuitableExperiment(event: EventObject?) {
        if (involvedExpService.isMarkedExperimentFound) return
        val suitableExperiments: List<Long> = suitableExpService.searchSuitableExperiments(event)
        // Sending is stopped while an offer is pending, so a second hit cannot launch another
        // offer until the first is resolved.
        if (eventController.isReportSendingEnable && suitableExperiments.isNotEmpty()) {
            if (event != null) {
                // Заморозить событие он уже не попадет в выборку
                eventController.freezeEvent(event)
            }
            processFoundExperiments(suitableExperiments)
        }
    }


    private fun servicesCallBacks() {
        // The audience is re-evaluated only when no state level exists or the level differs. For
        // example, state 4 and new level 4 does nothing, while new level 5 updates the level and
        // audience and then searches.
        userService.levelIsChanged = { currentLevel: Int ->
            val stateLevel = suitableExpService.audienceStateLevel
            if (stateLevel == null || currentLevel != stateLevel) {
                userConfigService.setCurrentUserLevel(currentLevel)
                updateAudienceState(null)
                searchSuitableExperiment(null)
            }
        }

        userService.usersIdsForDelete = { remoteConfigService.deleteRemoteDataForUsers(it) }

        peopleService.peopleCardIsChanged = {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }

        // If the listener is set and the result is true, only the config folder is renamed for the
        // new active user. A false result, or no listener, runs the full changeUser reset.
        userService.userIsChanged = { result: Boolean ->
            if (remoteConfigListener != null && result) {
                val activeUser = userService.activeUserId
                Core.instance.remoteConfigStorage.renameActiveConfigFolder(activeUser, userService.isDefaultUser)
            } else {
                changeUser()
            }
        }
    }

    /**
     * Called from the activation task when no offer answer came in time.
     */
    private fun timesUpOnActivatingFoundExperiment() {

        val suitableExperiments = suitableExpService.getSuitableExperiments()

        if (suitableExperiments.isNotEmpty()) {
            Logger.warning("[A/B-Test Module] Involved experiments [${suitableExperiments.joinToString(", ")}] was cancelled.\n\tReason: time is over")
            // The pending ids are marked processed here; an empty answer in offerUpdate marks them
            // refused instead.
            suitableExpService.markAsProcessed(suitableExperiments)
        }

        // Parameters that stayed unapplied during the offer are written now.
        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
            updateConfig()
        }
    }

    /**
     * Runs before configActualization at start. A stored testing experiment is marked refused and
     * its marker is cleared, unless caching is requested, so the stored marker is not restored.
     */
    private fun tryClearTestExperiment() {
        if (involvedExpService.isNeedCacheTestingExperiment) return

        val marker = involvedExpService.tryLoadExperimentMarker() ?: return

        val expKeyId = marker.idKey
        if (!involvedExpService.isExperimentTesting(expKeyId)) return

        remoteConfigService.markAsRefused(listOf(expKeyId))
        involvedExpService.clearExperimentMarker()
    }

    /** @return true - if involvedExperiment was found */
    private fun trySearchLocalExperiment(): Boolean {
        // With no local experiments this returns false without touching the audience state.
        if (suitableExpService.hasLocalExperiments()) {
            updateAudienceState(null) // not backend data it's only local search experiment
            val suitableExperiments = suitableExpService.searchSuitableExperiments(null)
            if (suitableExperiments.isNotEmpty()) {
                processFoundExperiments(suitableExperiments)
                return true
            }
        }

        return false
    }

    /** @return true - if active experiment started */
    private fun tryUpdateParametersOnActiveExperiment(): Boolean {
        // Returns true even when nothing is pending, so that configUpdate does not search while an
        // experiment runs.
        if (involvedExpService.isActiveExperimentStarted) {
            if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                updateConfig()
            }
            return true
        }
        return false
    }

    /**
     * Builds the audience from the current level, people parameters, screen size, device language
     * and the stored country, which is null when no user properties are stored. backendUserData is
     * passed through unchanged and may be null.
     */
    private fun updateAudienceState(backendUserData: UserData?) {

        val currentLevel: Int = userConfigService.getCurrentUserLevel()
        val params = peopleService.getParameters(true)

        val userInfo = People(currentLevel, 0, params, null)

        val screenInches = projectService.deviceResolution.screenInches
        val language = projectService.deviceConstants.language
        val country = remoteConfigService.getUserProperties()?.country

        val userData = AudienceLocalData(screenInches, country, language, null, currentLevel)

        // Old check marks are removed first, so audiences are checked again against the new state.
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(userData, userInfo, backendUserData)
    }

    private fun updateConfig() {
        // With no active user nothing is written and the listener is not notified.
        val userId = userService.activeUserId ?: return
        userConfigService.toRemoteConfigParameters(null)
        val userConfig = userConfigService.userConfig
        // Read after toRemoteConfigParameters, so the listener receives the changes from this
        // rebuild.
        val changedKeys = userConfigService.changedConfigParams
        val isTestingExperiment = isTestingExperiment()

        remoteConfigService.clearUpdatedKeys()
        val storage = Core.instance.remoteConfigStorage
        storage.updateNewConfig(userConfig)

        // A testing experiment's parameters are stored in a separate map; otherwise the testing
        // map is empty.
        if (isTestingExperiment) {
            val normalConfig = userConfigService.configWithoutTestingExperiment
            val testingConfig = userConfigService.testExperimentConfig
            storage.writeConfig(userId, userService.isDefaultUser, normalConfig, testingConfig)
        } else {
            storage.writeConfig(userId, userService.isDefaultUser, userConfig, emptyMap())
        }

        // The listener gets one change key for each changed entry.
        remoteConfigListener?.let { listener ->
            val updateList = changedKeys.map { DTDRemoteConfigChangeKey(it.key, it.value) }
            listener.onChanged(DTDRemoteConfigUpdate(updateList))
        }
    }

    private fun updateKeysWithActiveExperiment(
        experimentKeys: List<String>,
        remoteConfigDiff: RemoteConfigDiff,
        experimentIsExpired: Boolean
    ): Map<String, DTDRemoteConfigSource> {
        // Keys of an expired experiment fall back to Remote or Defaults; keys of a running one are left out
        val map = linkedMapOf<String, DTDRemoteConfigSource>()
        val copyRemoteConfigDiff = remoteConfigDiff.copy()

        // For example, if the experiment has expired with keys [a, b], the diff updates [a, c] and
        // deletes [d], and the defaults include b, then a, b and c become Remote and d becomes
        // Defaults. If it has not expired, keys [a] with updated [a, c] and deleted [a, d] give c
        // as Remote and d as Defaults.
        if (experimentIsExpired) {
            val listOfDefaultsRemote = remoteConfigService.actualRemoteDefaultKeys
            experimentKeys.forEach {
                if (copyRemoteConfigDiff.updatedKeys.contains(it) || listOfDefaultsRemote.contains(it)) {
                    map[it] = DTDRemoteConfigSource.Remote
                } else {
                    map[it] = DTDRemoteConfigSource.Defaults
                }
            }
        } else {
            experimentKeys.forEach {
                copyRemoteConfigDiff.updatedKeys.remove(it)
                copyRemoteConfigDiff.deletedKeys.remove(it)
            }
        }

        // Existing entries win, so an expired experiment's key keeps the source chosen above.
        copyRemoteConfigDiff.updatedKeys.forEach {
            if (!map.containsKey(it)) {
                map[it] = DTDRemoteConfigSource.Remote
            }
        }

        copyRemoteConfigDiff.deletedKeys.forEach {
            if (!map.containsKey(it)) {
                map[it] = DTDRemoteConfigSource.Defaults
            }
        }

        return map
    }

    private fun startReportSending() {
        // Frozen events are cleared before sending restarts, then the buffer is flushed.
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    private fun startSearchExperiment() {
        // One immediate search runs with no event; later events are searched through the provider.
        updateAudienceState(null) // not backend data
        searchSuitableExperiment(null)
        eventController.setEventProvider { event: EventObject -> searchSuitableExperiment(event) }
    }


    /**
     * Builds the same normal and testing split as updateConfig without writing it; a fixed literal
     * user id is used when none is active.
     */
    override fun getConfig(): UserRemoteConfig {
        userConfigService.toRemoteConfigParameters(null)
        val isTestingExperiment: Boolean = isTestingExperiment()
        return if (isTestingExperiment) {
            val normalConfig = userConfigService.configWithoutTestingExperiment
            val testingExperimentConfig = userConfigService.testExperimentConfig

            val userId = userService.activeUserId ?: "dtd_empty_user"
            UserRemoteConfig(normalConfig, testingExperimentConfig, userId, userService.isDefaultUser)
        } else {
            val userId = userService.activeUserId ?: "dtd_empty_user"
            UserRemoteConfig(userConfigService.userConfig, emptyMap(), userId, userService.isDefaultUser)
        }
    }

    override fun invalidateActiveConfig() = remoteConfigService.invalidateActiveConfig()

    /**
     * userService identifier requests are disabled before the callbacks are installed.
     */
    override fun prepareCallbacks() {
        userService.disableIdentifierRequests()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    override fun resetActiveConfigData() {
        // The flag makes the next configUpdate that has a saved version drop that version instead
        // of applying the update.
        remoteConfigService.resetConfigState = true
        remoteConfigService.deleteActiveConfig()
        remoteConfigService.clearUpdatedKeys()
    }

    override fun resetConfig() {
        val activeMarker = involvedExpService.tryLoadExperimentMarker()
        val offerTimeExperiments = suitableExpService.getSuitableExperiments()

        // An active marker takes precedence; only without one are the pending offer ids processed.
        when {
            activeMarker != null -> {
                suitableExpService.markAsProcessed(listOf(activeMarker.idKey))
                Logger.warning("[A/B-Test Module] Involved experiment [${activeMarker.idKey}] canceled!")
            }
            offerTimeExperiments.isNotEmpty() -> {
                suitableExpService.markAsProcessed(offerTimeExperiments)
                Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$offerTimeExperiments] canceled!")
            }
        }

        involvedExpService.stopActiveExperiment()
        taskService.activationTask.stopTask()
        // Stopping the task first keeps the timeout handler from restarting the search on top of
        // this reset.
        restartSearchExperiment(toDefaults = true)
    }

    override fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration) {
        tryClearTestExperiment()
        // The level is set before configActualization, so the audience it builds uses it.
        userConfigService.setCurrentUserLevel(analyticsConfig.currentLevel)
        configActualization()
    }

    override fun startActivity() {
        this.isApplicationForeground = true
        // The provider is installed only when no experiment has been found and none is set
        // already.
        if (involvedExpService.isMarkedExperimentFound || eventController.getEventProvider() != null) return
        eventController.setEventProvider { searchSuitableExperiment(it) }
    }

    override fun stopActivity() {
        this.isApplicationForeground = false
        // A valid timeout means an offer is pending; leaving the app abandons it, resumes sending,
        // marks the ids processed and clears the marker.
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()
            startReportSending()
            suitableExpService.markAsProcessed(suitableExpService.getSuitableExperiments())
            involvedExpService.clearExperimentMarker()
        }
        // The provider is removed in every case, so no search runs in the background.
        eventController.setEventProvider(null)
    }

}
