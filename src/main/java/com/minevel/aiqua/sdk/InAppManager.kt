/*
 * Matches fetched in-app campaigns against incoming events and shows the chosen one as an overlay
 * on the activity in front. A fetched payload enters through updateCampaigns, which sends inbox
 * entries to AiqInbox and merges the rest with the stored display history into the campaigns map.
 * onEventTriggered scans that map, runs time, cap, interval, cycle, condition and precondition
 * checks, and hands the first match to a CampaignCountdownTimer started on the main thread with
 * the campaign's delay. The lifecycle callbacks track the current activity through a weak
 * reference and rebuild an existing overlay on resume, so a campaign on screen follows the user
 * between activities. Displays, closes and merges all change the shared campaigns map and write it
 * back through saveCampaigns.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventAdapter
import com.minevel.aiqua.sdk.inapp.ConditionEvaluator
import com.minevel.aiqua.sdk.inapp.ImageCache
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.Parameter
import com.minevel.aiqua.sdk.inapp.model.Campaign
import com.minevel.aiqua.sdk.inapp.model.CampaignContent
import com.minevel.aiqua.sdk.inapp.model.CampaignEntry
import com.minevel.aiqua.sdk.inapp.model.CampaignMedia
import com.minevel.aiqua.sdk.inapp.model.CampaignMeta
import com.minevel.aiqua.sdk.inapp.model.CampaignPayload
import com.minevel.aiqua.sdk.inapp.model.TriggerCondition
import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionChecker
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.quantumgraph.sdk.AiqInbox
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * This class registers as the ActivityLifecycleCallbacks and displays matching in-app campaigns
 * on the current activity.
 */
class InAppManager(
    private val application: Application,
    private val dbAdapter: LoggedEventAdapter,
    private val preferenceRepository: PreferenceRepository
) : Application.ActivityLifecycleCallbacks {

    // current layout of this activity
    private var inAppContainer: InAppContainerView? = null
    /**
     * Weak so that this long-lived manager does not keep a finished activity reachable; set on
     * start and resume and read through currentActivity.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Simple class name of the activity that last started, resumed or paused; onActivityStopped
     * compares it with the stopping activity.
     */
    private var activityName: String? = null

    // key: notificationId, value a campaign.
    private var campaigns: LinkedHashMap<String, Campaign>? = null
    /**
     * Campaigns restored from storage, keyed by notificationId; filled at the start of
     * mergeCampaigns and set back to null when a merge completes.
     */
    private var historyCampaigns: LinkedHashMap<String, Campaign>? = null
    /**
     * Pending delayed display; only one is kept, and onEventTriggered cancels it before starting
     * the next.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * This is the current activities we decided to hide showing in apps.
     */
    private val hiddenActivities: MutableSet<String> = LinkedHashSet()

    /**
     * Hide in-app campaigns for an activity.
     *
     * @param activity activity to be hidden
     */
    fun hideInAppForActivity(activity: Activity?) {
        // Null activities and classes without a canonical name, such as anonymous classes, are
        // ignored. Names are only ever added; isActivityAllowed reads the set when an activity
        // resumes, so a hidden activity does not get the overlay restored.
        if (activity != null) {
            val className = activity.javaClass.canonicalName
            if (className != null) {
                Loggers.d("hideShowInApp: $className")
                hiddenActivities.add(className)
            }
        }
    }

    /**
     * A built-in InApp campaign type.
     */
    enum class DisplayType(private val typeId: Int) {
        /**
         * Codes come from a campaign's typeCode. displayCampaign records ControlGroup entries but
         * builds no view for them, and updateCampaigns sends Inbox entries to AiqInbox instead of
         * the campaign map.
         */
        ControlGroup(0), Floating(1), Image(2), Sized(3), Inbox(4), Html(5), CreativeStudio(6);

        val code: Int
            get() = typeId

        companion object {
            @JvmStatic
            fun fromCode(type: Int): DisplayType? {
                // Linear search over the constants; an unknown code gives null, which makes
                // displayCampaign throw, preloadImages return early and updateCampaigns treat the
                // entry as a regular in-app campaign.
                for (displayType in DisplayType.values()) {
                    if (displayType.typeId == type) {
                        return displayType
                    }
                }
                return null
            }
        }
    }

    /**
     * Null before any activity has started or once the last one has been garbage collected.
     */
    internal val currentActivity: Activity?
        get() = activityRef?.get()

    /**
     * Reads stored history into historyCampaigns. An empty string is treated as an empty array,
     * giving an empty history map. An object keyed by notificationId is accepted as well as the
     * array that saveCampaigns writes; any other top-level value leaves historyCampaigns as it
     * was, and parse errors are only logged.
     */
    private fun loadCampaignsFromPrefs() {
        var jsonString = preferenceRepository.campaignIdentifier
        if (jsonString.isEmpty()) {
            jsonString = "[]"
        }
        try {
            // nextValue is used only to see which type the text starts with; the string is then
            // parsed again by the matching constructor.
            val value = JSONTokener(jsonString).nextValue()
            if (value is JSONObject) { // Backward compatibility
                restoreHistoryFromObject(JSONObject(jsonString))
            } else if (value is JSONArray) {
                restoreHistoryFromArray(JSONArray(jsonString))
            }
        } catch (throwable: Throwable) {
            Loggers.e(throwable, "Parse JSONString failed.")
        }
    }

    /**
     * Writes each campaign's toJson output as one JSON array under the key campaignIdentifier. A
     * null map is logged and written as an empty array, which replaces whatever was stored before.
     */
    private fun saveCampaigns() {
        if (campaigns == null) {
            Loggers.d("`campaigns` are null")
        }
        try {
            val jsonArray = JSONArray()
            campaigns?.let { campaigns ->
                for ((_, campaign) in campaigns) {
                    jsonArray.put(campaign.toJson())
                }
            }
            saveString("campaignIdentifier", jsonArray.toString(), application)
        } catch (throwable: Throwable) {
            Loggers.e(throwable, "Exception in updateCampaigns")
            EventLogger.getInstance(application)
                .logError(errorObject(application, Exception("Exception in updateCampaigns", throwable)))
        }
    }

    /**
     * Detaches the overlay from its parent, lets it release its resources through destroy, and
     * forgets it; with no overlay it only reassigns null.
     */
    fun removeInAppView() {
        inAppContainer?.let { container ->
            (container.parent as? ViewGroup)?.removeView(container)
            container.destroy()
        }
        inAppContainer = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Loggers.d("activity created - " + activity.javaClass.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Loggers.d("activity destroyed - " + activity.javaClass.simpleName)
    }

    override fun onActivityPaused(activity: Activity) {
        // Recording the name on pause lets onActivityStopped tell whether another activity took
        // over in between.
        activityName = activity.javaClass.simpleName
        Loggers.d("activity paused - " + activity.javaClass.simpleName)
    }

    /**
     * Moves an overlay already on screen to the resumed activity. The container was built for an
     * earlier activity, so its campaign is updated with the view's topMargin, meta and expand
     * status to keep position and state. displayCampaign is then called with triggeredByCondition
     * false, which bypasses the duplicate guard and does not record or log another display.
     */
    override fun onActivityResumed(activity: Activity) {
        activityName = activity.javaClass.simpleName
        activityRef = WeakReference(activity)
        val container = inAppContainer
        val campaign = container?.message
        // Nothing is restored when no overlay exists, the activity is hidden, or the container
        // carries no message.
        if (container != null && isActivityAllowed(activity) && campaign != null) {
            var topMargin = 0
            var meta: CampaignMeta? = null
            // Views are checked in the order floating, sized, html; if none exists, topMargin
            // stays 0 and the campaign's own meta is kept.
            val bigView = container.floatingView
            val sizedView = container.sizedView
            if (bigView != null) {
                topMargin = bigView.topMargin
                meta = bigView.campaign.meta
            } else if (sizedView != null) {
                topMargin = sizedView.topMargin
                meta = sizedView.badge.campaign.meta
            } else {
                val html = container.htmlView
                if (html != null) {
                    topMargin = html.topMargin
                    meta = html.badge.campaign.meta
                }
            }
            campaign.topMargin = topMargin
            if (meta != null) {
                campaign.meta = meta
            }
            campaign.expandStatus = container.expandStatus
            // Posted through runOnUiThread because adding and removing views has to happen on the
            // main thread.
            activity.runOnUiThread { displayCampaign(activity, campaign, false) }
        }
        Loggers.d("activity resumed - " + activity.javaClass.simpleName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Do nothing
    }

    /**
     * Keeps the reference current so onEventTriggered and the first-exit push can reach the
     * activity in front even before it resumes.
     */
    override fun onActivityStarted(activity: Activity) {
        activityName = activity.javaClass.simpleName
        activityRef = WeakReference(activity)
        Loggers.d("activity started - " + activity.javaClass.simpleName)
    }

    /**
     * Sends the configured first-exit push on the first exit only. activityName equals the
     * stopping activity only if no other activity started or resumed after it paused, which is how
     * leaving the app differs here from moving between screens. The flag is cleared before the
     * message is checked, so an exit with no message configured also uses up the first launch.
     */
    override fun onActivityStopped(activity: Activity) {
        try {
            val isFirstAppLaunch = preferenceRepository.isFirstAppLaunch
            Loggers.d("activity stopped - " + activity.javaClass.simpleName)
            Loggers.d("activity name: $activityName")
            Loggers.d("First app launch: $isFirstAppLaunch")
            if (activityName == activity.javaClass.simpleName && isFirstAppLaunch) {
                preferenceRepository.isFirstAppLaunch = false
                val message = preferenceRepository.firstExitPush
                if (message.isNullOrEmpty()) {
                    return
                }
                Loggers.d("message: $message")
                // This local shadows the parameter: the intent is built from the activity held in
                // activityRef, and nothing is enqueued if that reference has been cleared.
                val activity = currentActivity
                if (activity != null) {
                    val messageIntent = Intent(activity, NotificationJobIntentService::class.java)
                    messageIntent.action = "QG"
                    val extras = Bundle()
                    extras.putString("message", message)
                    messageIntent.putExtras(extras)
                    NotificationJobIntentService.enqueueWork(activity, messageIntent)
                    Loggers.d("enqueued the first exit push")
                }
            }
        } catch (e: Exception) {
            // Catching here keeps a preference or service exception from propagating out of the
            // lifecycle callback.
            Loggers.e("Exception: $e")
        }
    }

    /**
     * Update campaign objects with latest fetched payload.
     *
     * @param jsonObject payload whose `inapp` entry holds the campaigns
     */
    fun updateCampaigns(jsonObject: JSONObject) {
        // A payload without an inapp object, or one that fails to parse, leaves the current
        // campaigns as they are.
        val inappData = jsonObject.optJSONObject("inapp") ?: return
        val payload: CampaignPayload = try {
            CampaignPayload.parse(inappData)
        } catch (t: Throwable) {
            Loggers.e(t, "Exception in updateCampaigns")
            EventLogger.getInstance(application)
                .logError(errorObject(application, Exception("Exception in updateCampaigns.", t)))
            return
        }
        val entries: List<CampaignEntry> = payload.entries
        val campaigns = ArrayList<CampaignEntry>()
        val aiqInbox = HashMap<String, AiqInbox>()
        // Inbox entries never reach the in-app map. They go to AiqInbox only while inside their
        // start and end times, which are in seconds and scaled to milliseconds here, and only
        // until AiqInbox.recordLimit entries are collected; with a limit of 2, a third live inbox
        // entry is dropped.
        for (entry in entries) {
            val campaign = entry.campaign
            if (DisplayType.fromCode(campaign.typeCode) == DisplayType.Inbox) {
                if (aiqInbox.size < AiqInbox.recordLimit
                    && System.currentTimeMillis() >= campaign.startTime * 1000
                    && System.currentTimeMillis() < campaign.endTime * 1000
                ) {
                    val notificationId = campaign.notificationId.toString()
                    val inbox: AiqInbox = AiqInbox.getAiqInbox(campaign)
                    // A later entry with the same notificationId replaces an earlier one without
                    // raising the count.
                    aiqInbox[notificationId] = inbox
                }
                continue
            }
            campaigns.add(entry)
        }
        // mergeCampaigns builds a fresh map, so in-app campaigns missing from this payload are
        // dropped.
        mergeCampaigns(campaigns)
        AiqInbox.updateInboxes(application, aiqInbox)
    }

    /**
     * Runs the create, start and resume callbacks by hand so the given activity becomes current,
     * and an existing overlay is attached to it, as if the system had reported it; a null activity
     * is ignored.
     */
    fun onActivityVisible(currentActivity: Activity?) {
        if (currentActivity == null) {
            return
        }
        onActivityCreated(currentActivity, null)
        onActivityStarted(currentActivity)
        onActivityResumed(currentActivity)
    }

    /**
     * Appends the current time to the history that caps, intervals and cycles in
     * findMatchingCampaign count, marks the campaign shown for showOnce, then stores it under its
     * notificationId and persists the whole map at once.
     */
    private fun recordCampaignDisplayed(campaign: Campaign) {
        val notificationId = campaign.notificationId
        campaign.displayHistory.add(System.currentTimeMillis())
        campaign.shown = true
        recordCampaignDisplay(application, campaign.notificationId)
        campaigns?.put(notificationId.toString(), campaign)
        saveCampaigns()
    }

    /**
     * Only the in-memory maps are dropped, so no event matches until the next updateCampaigns; the
     * stored copy stays until saveCampaigns runs, which with a null map writes an empty array.
     */
    fun clearCampaigns() {
        campaigns = null
        historyCampaigns = null
    }

    private fun isActivityAllowed(activity: Activity): Boolean {
        // Classes without a canonical name are treated as hidden.
        val className = activity.javaClass.canonicalName ?: return false
        Loggers.d("hideShowInApp: " + className + " " + !hiddenActivities.contains(className))
        return !hiddenActivities.contains(className)
    }

    /**
     * A campaign without a precondition passes. Otherwise only events logged inside the
     * precondition window are read from the database and checked; a window of 3,600,000 ms
     * considers events from the last hour.
     */
    private fun passesPrecondition(campaign: Campaign): Boolean {
        val precondition: Precondition = campaign.precondition ?: return true
        val windowMillis: Long  = precondition.window.millis
        val since = System.currentTimeMillis() - windowMillis
        val recentLoggedEvents: Array<LoggedEvent> = dbAdapter.findEventsSince(since)
        val matched: Boolean = PreconditionChecker(precondition, ConditionEvaluator()).check(recentLoggedEvents)
        if (matched) {
            Loggers.d("getMatchingCampaign: precondition fulfilled.")
        } else {
            Loggers.d("getMatchingCampaign: precondition not fulfilled.")
        }
        return matched
    }

    /**
     * Called when a new event is received.
     *
     * @param eventName  name of the event.
     * @param parameters parameters of the recent event.
     * @return true when a matching campaign is scheduled for display. Otherwise false.
     */
    fun onEventTriggered(eventName: String, parameters: JSONObject?): Boolean {
        // Returning true means a display was scheduled, not that it was shown. delayTime is in
        // seconds, so 3 gives a 3,000 ms countdown. Nothing is scheduled before any activity has
        // started, because activityRef is still null then.
        try {
            val maybeDisplay = findMatchingCampaign(eventName, parameters)
            Loggers.d("campaigns matched: $maybeDisplay")
            if (activityRef == null || maybeDisplay == null) {
                return false
            }
            val delayInMillis = maybeDisplay.delayTime * 1000
            // Creating the timer from a main-looper post keeps the timer and the display it leads
            // to on the main thread.
            Handler(Looper.getMainLooper()).post {
                // Only the most recent match may display. A timer still counting down, also one
                // that a match just before this one started, is cancelled first.
                countdownTimer?.cancel()
                countdownTimer = CampaignCountdownTimer(
                    this@InAppManager,
                    maybeDisplay,
                    delayInMillis
                ).start()
            }
            return true
        } catch (exception: Exception) {
            Loggers.e("Match and display inApp exception - $exception")
            return false
        }
    }

    /**
     * The event name must match exactly. A blank operator or an empty parameter list matches on
     * the name alone. With and, every condition must hold; with or, the first true one matches;
     * any other operator string evaluates every condition and then returns true. For example, or
     * with results false, true returns at the second; and with true, false returns false at the
     * second.
     */
    private fun matchesCondition(eventName: String, evtCond: TriggerCondition, params: JSONObject?): Boolean {
        if (evtCond.event != eventName) {
            return false
        }
        val operator = evtCond.operator.lowercase(Locale.ROOT)
        if (operator.isBlank()) {
            return true
        }
        val paramConds: List<Parameter> = evtCond.params
        if (paramConds.isEmpty()) {
            return true
        }
        // Parameter conditions cannot be met without parameters, so this is reported as
        // inapp_param_missing and counts as no match.
        if (params == null) {
            EventLogger.getInstance(application).logEvent("inapp_param_missing")
            return false
        }
        val conditionEvaluator = ConditionEvaluator()
        for (cond in paramConds) {
            val result = conditionEvaluator.evaluate(cond, params)
            if (operator == "and") { // all conditions must be true
                if (!result) {
                    return false
                }
            } else if (operator == "or" && result) { // either one is true
                return true
            }
        }
        // Reached only without an early return: for or, no condition was true; for and, all were.
        return operator != "or"
    }

    /**
     * Returns the first campaign in map order that passes, in this order: inside its start and end
     * seconds, not already shown when showOnce, not closed permanently, under maxNumTimesToShow
     * where -1 means no limit, trigger condition, minimum interval since the last display,
     * totalCap per cycle, and then the precondition, which queries the database. A campaign
     * failing any check, including the precondition, is skipped and the next one is tried.
     */
    private fun findMatchingCampaign(eventName: String, parameters: JSONObject?): Campaign? {
        Loggers.d("getMatchingCampaign called")
        val campaignMap = campaigns ?: return null
        for ((_, campaign) in campaignMap) {
            Loggers.d("getMatchingCampaign: campaign $campaign")
            if (campaign.startTime > currentTimeSeconds() || campaign.endTime < currentTimeSeconds()) {
                Loggers.d("getMatchingCampaign: current time < startTime or current time > endTime")
                continue
            }
            if (campaign.showOnce && campaign.shown) {
                Loggers.d("getMatchingCampaign: showOnce && shown")
                continue
            }
            if (campaign.closePermanent) {
                Loggers.d("getMatchingCampaign: closePermanent")
                continue
            }
            val maxNumTimesToShow = campaign.maxNumTimesToShow
            val displayHistory = campaign.displayHistory
            val numTimesShown = displayHistory.size
            if (maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown) {
                Loggers.d("getMatchingCampaign: maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown")
                continue
            }
            val triggerCondition = campaign.triggerCondition
            val match = matchesCondition(eventName, triggerCondition, parameters)
            if (!match) {
                Loggers.d("getMatchingCampaign: condition not matching")
                continue
            }
            val cycle = campaign.cycle
            // Minutes to milliseconds; 30 gives 1,800,000 ms.
            val msgInterval = campaign.msgIntervalMinutes * 1000 * 60
            val currTime = System.currentTimeMillis()
            // A campaign never displayed goes straight to the precondition, without interval or
            // cycle checks.
            if (displayHistory.size == 0) {
                Loggers.d("getMatchingCampaign: displayHistory is empty")
                if (passesPrecondition(campaign)) {
                    return campaign
                }
            } else {
                // The last entry is the most recent display, since recordCampaignDisplayed
                // appends.
                val lastDisplayTimeStamp = displayHistory[numTimesShown - 1]
                Loggers.d("getMatchingCampaign: currTime == $currTime")
                Loggers.d("getMatchingCampaign: lastDisplayTimeStamp == $lastDisplayTimeStamp")
                Loggers.d("getMatchingCampaign: msgInterval == $msgInterval")
                if (currTime - lastDisplayTimeStamp < msgInterval) {
                    Loggers.d("getMatchingCampaign: currTime - lastDisplayTimeStamp < msgInterval")
                    continue
                }
                // totalCap 0 means no cap per cycle.
                val frequency = campaign.totalCap
                if (frequency == 0) {
                    Loggers.d("getMatchingCampaign: MATCH (total cap) !!!")
                    if (passesPrecondition(campaign)) {
                        return campaign
                    }
                } else {
                    // With a cap of N per cycle, the display N places back from the end is looked
                    // at, and a new one is allowed once it lies at least cycle days back. Example:
                    // totalCap 2, cycle 1, history [day 1 10:00, day 2 09:00, day 2 18:00]; index
                    // 3-2=1 picks the day 2 09:00 display, so the campaign is skipped for the rest
                    // of day 2 and can match again from day 3 00:00.
                    if (numTimesShown >= frequency) {
                        val earliestIndexToEval = numTimesShown - frequency
                        val recordTimeStamp = displayHistory[earliestIndexToEval]
                        if (daysBetween(recordTimeStamp, currTime) >= cycle) {
                            Loggers.d("getMatchingCampaign: MATCH !!!")
                            if (passesPrecondition(campaign)) {
                                return campaign
                            }
                        } else {
                            // Not displayed because not satisfied the interval of cycle
                            Loggers.d("getMatchingCampaign: currTime == $currTime recordTimeStamp == $recordTimeStamp cycle == $cycle")
                            continue
                        }
                    } else {
                        // Fewer displays than the cap so far, so the cycle limit cannot be reached
                        // yet.
                        Loggers.d("getMatchingCampaign: numTimesShown < frequency")
                        if (passesPrecondition(campaign)) {
                            return campaign
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Counts whole days, rounded down, from the local start of recordTimeStamp's day to currTime.
     * Example: a record at 23:00 and currTime 01:00 the next day give floor(26 h / 24 h) = 1,
     * although only two hours passed.
     */
    fun daysBetween(recordTimeStamp: Long, currTime: Long): Int {
        val calDate = Calendar.getInstance()
        calDate.timeInMillis = recordTimeStamp
        // The Kotlin indexed assignment calls set(year, month, date, 0, 0, 0), moving the time to
        // the start of that local day down to the second.
        calDate[calDate[Calendar.YEAR], calDate[Calendar.MONTH], calDate[Calendar.DATE], 0, 0] = 0
        return floor(
            (currTime - calDate.timeInMillis).toDouble() / DateUtils.DAY_IN_MILLIS
        ).toInt()
    }

    /**
     * Older stored format: an object whose keys are notificationIds. The map is created before
     * parsing, so after a failure the entries parsed so far stay in historyCampaigns.
     */
    private fun restoreHistoryFromObject(oldCampaigns: JSONObject) {
        try {
            historyCampaigns = LinkedHashMap()
            val keys = oldCampaigns.keys()
            while (keys.hasNext()) {
                val notificationId = keys.next()
                val obj = oldCampaigns.getJSONObject(notificationId)
                val campaign: Campaign = Campaign.parse(obj)
                historyCampaigns?.put(notificationId, campaign)
            }
        } catch (t: Throwable) {
            Loggers.e(t, "Load history campaigns from JSONObject failed.")
            EventLogger.getInstance(application).logError(
                errorObject(application, Exception("Load history campaigns from JSONObject failed.", t))
            )
        }
    }

    /**
     * Format written by saveCampaigns: an array of campaign objects, each keyed by its own
     * notificationId field read as a long. As with the object form, a failure keeps the entries
     * parsed so far.
     */
    private fun restoreHistoryFromArray(oldCampaigns: JSONArray) {
        try {
            historyCampaigns = LinkedHashMap()
            for (i in 0 until oldCampaigns.length()) {
                val obj = oldCampaigns.getJSONObject(i)
                val campaign: Campaign = Campaign.parse(obj)
                val notificationId = obj.getLong("notificationId").toString()
                historyCampaigns?.put(notificationId, campaign)
            }
        } catch (t: Throwable) {
            Loggers.e(t, "Load history campaigns from JSONArray failed.")
            EventLogger.getInstance(application).logError(
                errorObject(application, Exception("Load history campaigns from JSONObject failed.", t))
            )
        }
    }

    /**
     * Fetches the card image through ImageCache and, when the campaign has content media, each
     * header, footer and body item whose type is Image, case-insensitively, through the disk cache
     * under qginapp. Only a missing card image throws, which makes mergeCampaigns leave this
     * campaign out; results of the media fetches are not checked. Unknown and control group types
     * load nothing.
     */
    @Throws(IOException::class)
    fun preloadImages(campaign: Campaign) {
        val displayType: DisplayType? = DisplayType.fromCode(campaign.typeCode)
        if (displayType == null || DisplayType.ControlGroup == displayType) {
            return
        }
        val campaignCard = ImageCache.load(application, campaign.imageUrl)
        if (campaignCard == null) {
            throw IOException("Invalid image url: " + campaign.imageUrl)
        }
        val content: CampaignContent? = campaign.content
        if (content != null) {
            val media: CampaignMedia? = content.media
            if (media != null) {
                val header = media.header
                if (header != null) {
                    val headerMedia = header.item
                    if (headerMedia != null && "Image".equals(headerMedia.type, ignoreCase = true)) {
                        ImageSoundCache.getImageFromDiskCache(application, headerMedia.url, "qginapp")
                    }
                }
                val footer = media.footer
                if (footer != null) {
                    val footerMedia = footer.item
                    if (footerMedia != null && "Image".equals(footerMedia.type, ignoreCase = true)) {
                        ImageSoundCache.getImageFromDiskCache(application, footerMedia.url, "qginapp")
                    }
                }
                val body = media.body
                if (body != null) {
                    val bodyMedia = body.item
                    if (bodyMedia != null && "Image".equals(bodyMedia.type, ignoreCase = true)) {
                        ImageSoundCache.getImageFromDiskCache(application, bodyMedia.url, "qginapp")
                    }
                }
            }
        }
    }

    /**
     * Sets closePermanent so findMatchingCampaign skips the campaign from now on, and persists it;
     * mergeHistory carries the flag into later fetches of the same notificationId. An id not in
     * the map is ignored.
     */
    private fun markCampaignClosed(notificationId: Long) {
        val campaign = campaigns?.get(notificationId.toString())
        if (campaign != null) {
            campaign.closePermanent = true
            saveCampaigns()
        }
    }

    /**
     * Returns null, which drops the fetched campaign, when the stored copy has a higher messageNo.
     * Otherwise the fetched campaign keeps the stored shown flag, display history and close flag,
     * so caps and intervals count across fetches. Example: stored messageNo 5 with three displays
     * and fetched 5 or 6 keeps the three displays; fetched 4 is dropped.
     */
    private fun mergeHistory(next: Campaign, prev: Campaign): Campaign? {
        val oldMessageNumber = prev.messageNo
        val newMessageNumber = next.messageNo
        return if (oldMessageNumber > newMessageNumber) {
            // The stored campaign has a larger messageNo than the fetched one
            null
        } else {
            // Carry over the display state of the stored campaign
            next.shown = prev.shown
            next.displayHistory.clear()
            next.displayHistory.addAll(prev.displayHistory)
            next.closePermanent = prev.closePermanent
            next
        }
    }

    /**
     * Synchronized on the manager so two merges do not interleave over historyCampaigns. Steps:
     * reload stored history, build a new map with history merged in, log qg_inapp_received where
     * asked, convert cornerRadius to pixels, preload images, then drop expired campaigns and
     * persist.
     */
    @Synchronized
    private fun mergeCampaigns(campaignList: List<CampaignEntry>) {
        try {
            // History comes from storage rather than the current map; recordCampaignDisplayed and
            // markCampaignClosed save right away, so their changes are part of it.
            loadCampaignsFromPrefs()
            campaigns = LinkedHashMap()
            for (entry in campaignList) {
                var campaign: Campaign? = entry.campaign
                val notificationId = entry.campaign.notificationId.toString()
                if (historyCampaigns != null) {
                    val oldCampaign = historyCampaigns!![notificationId]
                    if (oldCampaign != null) {
                        campaign = mergeHistory(entry.campaign, oldCampaign)
                    }
                    // Without any stored history this check is skipped, and campaign still holds
                    // the fetched entry.
                    if (campaign == null) {
                        // This is ignored due to smaller messageNo
                        continue
                    }
                }
                if (campaign != null) {
                    if (campaign.logReceived) {
                        val params = JSONObject()
                        params.put("notificationId", entry.campaign.notificationId)
                        params.put("messageNo", campaign.messageNo)
                        EventLogger
                            .getInstance(application)
                            .logEvent("qg_inapp_received", params)
                    }
                    val cornerRadius = campaign.cornerRadius
                    // Fetched radii are in dp and become pixels here; 8 dp at density 2.0 gives 16
                    // px. Each fetch parses new campaign objects, so the conversion is not applied
                    // twice to the same value.
                    if (cornerRadius > 0.0f) {
                        campaign.cornerRadius =
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                cornerRadius,
                                application.resources.displayMetrics
                            )
                    }
                    // Throws IOException when the card image cannot be loaded. Only this
                    // campaign is then skipped.
                    try {
                        preloadImages(campaign)
                        campaigns?.put(notificationId, campaign)
                    } catch (e: IOException) {
                        Loggers.e(e, "FetchingResourcesException")
                    }
                }
            }
            // Expired campaigns are removed only after the map is built, and the result is written
            // back, replacing the stored history with the merged map.
            removeExpiredCampaigns()
            historyCampaigns = null
        } catch (e: IOException) {
            Loggers.e(e, "FetchingResourcesException")
        }
    }

    /**
     * Removing through the iterator drops entries from the LinkedHashMap during iteration without
     * a ConcurrentModificationException. A campaign whose endTime equals the current second stays.
     */
    private fun removeExpiredCampaigns() {
        if (campaigns == null) {
            return
        }
        val iterator = campaigns!!.entries.iterator()
        while (iterator.hasNext()) {
            val (_, campaign) = iterator.next()
            if (campaign.endTime < currentTimeSeconds()) {
                iterator.remove()
            }
        }
        saveCampaigns()
    }

    /**
     * This method displays the campaign on the activity specified.
     *
     * @param activity             the activity to add the in-apps campaign view
     * @param campaign             the campaign to display
     * @param triggeredByCondition whether this display is triggered by a matched condition
     */
    fun displayCampaign(
        activity: Activity,
        campaign: Campaign,
        triggeredByCondition: Boolean
    ) {
        // Builds a container around a clone of the campaign, swaps it in for any current overlay
        // and, for condition-triggered calls only, records and logs the display. Errors are
        // caught: a missing_cstudio_endpoint message is reported as qg_inapp_failed, anything else
        // through logError with the notificationId added.
        try {
            // Skips an event-triggered display of the same notificationId and messageNo already on
            // screen; a resume-driven call passes false and so goes on to rebuild the overlay for
            // the same campaign.
            if (inAppContainer != null &&
                inAppContainer!!.message != null && triggeredByCondition &&
                inAppContainer!!.message!!.notificationId ==
                campaign.notificationId && inAppContainer!!.message!!.messageNo ==
                campaign.messageNo) {
                Loggers.d("ignore displaying same campaign")
                return
            }
            // An unknown type code throws into the catch below, so nothing is shown or recorded.
            val displayType = DisplayType.fromCode(campaign.typeCode)
                ?: throw Exception("Invalid campaign type ${campaign.typeCode}")

            // A control group campaign is a dummy campaign for record only
            if (displayType != DisplayType.ControlGroup) {
                // The container and listener hold the clone; the original campaign is the object
                // recorded and stored below.
                val clonedCampaign = campaign.clone()
                val listener = object : InAppContainerView.ContainerListener {
                    override fun onOpened(view: View, notificationId: Long) {
                        Loggers.d("onCloseCustomInAppPermanently: %s, %s", notificationId, view)
                        // Marks the stored campaign as closed permanently, so it is not matched
                        // again.
                        markCampaignClosed(notificationId)
                    }

                    // Logs a close only when close is true. The overlay is removed only if it
                    // still shows this campaign, so a late callback from a replaced container
                    // leaves the newer overlay in place.
                    override fun onHidden(view: View, notificationId: Long, close: Boolean) {
                        if (close) {
                            InAppTracker.logClosed(view.context, notificationId)
                        }
                        val currentCampaignId = inAppContainer?.message?.notificationId

                        val isCurrent = if (inAppContainer?.message == null) false
                            else clonedCampaign.notificationId == currentCampaignId

                        if (isCurrent) {
                            Loggers.d("onClose: %s", currentCampaignId)
                            removeInAppView()
                        } else {
                            Loggers.d(
                                "onClose (inactive): %d, %s",
                                clonedCampaign.notificationId,
                                currentCampaignId
                            )
                        }
                    }

                    // Logs qg_inapp_displayed for this campaign; the trigger path below does not
                    // log that event for CreativeStudio campaigns.
                    override fun onClosed() {
                        Loggers.d(
                            "onCreativeStudioStarted: %d",
                            campaign.notificationId
                        )
                        InAppTracker.logEvent(
                            activity,
                            "qg_inapp_displayed",
                            campaign.notificationId
                        )
                    }
                }
                val newInAppContainer = InAppContainerView(activity, clonedCampaign, listener)
                // The old overlay is removed only after the new one is built, so a failure while
                // building leaves the current overlay showing.
                newInAppContainer.showMessage(triggeredByCondition)
                newInAppContainer.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                removeInAppView()
                attachContainer(activity, newInAppContainer)
            }

            // Resume-driven calls skip this, so moving an overlay between activities does not
            // count as another display. Control group campaigns are still recorded, with
            // aiq_cg_received as their event.
            if (triggeredByCondition) {
                recordCampaignDisplayed(campaign)
                // Do not log if this is a custom campaign
                if (DisplayType.CreativeStudio != displayType) {
                    val eventName =
                        if (displayType == DisplayType.ControlGroup) "aiq_cg_received"
                        else "qg_inapp_displayed"
                    InAppTracker.logEvent(activity, eventName, campaign.notificationId)
                }
            }
        } catch (t: Throwable) {
            Loggers.e(t, "Exception in displaying campaign [%d].", campaign.notificationId)
            if ("missing_cstudio_endpoint" == t.message) {
                val data = JSONObject()
                data.put("notificationId", campaign.notificationId)
                data.put("reason", "missing_cstudio_endpoint")
                EventLogger.getInstance(application).logEvent("qg_inapp_failed", data)
            } else {
                val error = errorObject(activity, Exception("Exception in displaying campaign.", t))
                // The notificationId is added only when errorObject returns a value, and a failure
                // while adding it is ignored.
                error?.let {
                    try {
                        it.put("notificationId", campaign.notificationId)
                    } catch (ignored: Throwable) {
                    }
                }
                EventLogger.getInstance(application).logError(error)
            }
        }
    }

    /**
     * Adds the overlay as the last child of the activity's content view, so it is drawn after the
     * activity's own views; inAppContainer is set first so later removals find it.
     */
    private fun attachContainer(activity: Activity, newContainer: InAppContainerView) {
        inAppContainer = newContainer
        val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        contentView!!.addView(inAppContainer)
    }

    companion object {

        /**
         * Volatile so the unlocked first read in getOrCreate sees a fully built manager.
         */
        @Volatile
        private var instance: InAppManager? = null

        @JvmStatic
        fun getOrCreate(application: Application): InAppManager {
            instance?.let { return it }

            synchronized(this) {
                val eventAdapter: LoggedEventAdapter = LoggedEventAdapter.getInstance(application)
                val preferenceRepository = PreferenceRepository(application)
                instance?.let { return it }
                val manager = InAppManager(application, eventAdapter, preferenceRepository)
                instance = manager
                application.registerActivityLifecycleCallbacks(manager)
                return manager
            }
        }
    }
}
