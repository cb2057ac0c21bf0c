/*
 * Turns player activity into analytics uploads. The constructor attaches an EventDetector to the
 * player, and its state tracker posts messages to an EventHandler on the main looper. For each
 * message the handler snapshots properties into a one-event JSON batch through EventBuilder, hands
 * the batch to a JobSender that schedules a JobScheduler job for AnalyticsService, and passes the
 * event and its property text to registered listeners. Recurring events re-post themselves on the
 * same handler until the tracker removes them. A properties invalidation message swaps in a fresh
 * PropertiesStore for later events.
 */
package com.amazonaws.ivs.player;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture and broadcast analytics events for ingestion into our analytics service.
 */
class Analytics {
    private static final String ENDPOINT_PROD_URL = "https://player.stats.live-video.net/";
    private static final String ENDPOINT_STAGING_URL = "https://data-staging.stats.live-video.net/";

    private final EventHandler handler;
    private final MediaPlayer player;
    private final Context context;
    private final Configurations config;


    public Analytics(Context context, MediaPlayer player) {
        this(context, player, new Configurations());
    }

    public Analytics(Context applicationContext, MediaPlayer player, Configurations config) {
        this.context = applicationContext;
        this.player = player;
        this.config = config;

        // The "staging" flag in the analytics group selects the staging endpoint, otherwise
        // production is used; the choice is fixed for this instance's sender.
        boolean useStaging = config.getBoolean(Configurations.Group.ANALYTICS, "staging");
        // Bound to the main looper, so every handleMessage call, property snapshot and listener
        // callback runs on the main thread, whatever thread posted the message.
        handler = new EventHandler(
            Looper.getMainLooper(),
            player,
            new JobSender(applicationContext, useStaging ? ENDPOINT_STAGING_URL : ENDPOINT_PROD_URL)
        );

        // One detector is registered as both player listener and playback listener, so it sees
        // state changes as well as control calls such as seeks and quality selection.
        EventDetector eventDetector = new EventDetector(handler);
        player.addListener(eventDetector);
        player.addPlaybackListener(eventDetector);
    }

    public void addListener(Listener listener) {
        handler.addListener(listener);
    }

    public void removeListener(Listener listener) {
        handler.removeListener(listener);
    }

    /**
     * Delivery step for a built batch; EventHandler calls it once per sent event, and JobSender is
     * the implementation wired up by the constructor above.
     */
    static public interface EventSender {
        void schedule(Analytics.Event event, JSONArray events);
    }


    static public enum Event {
        BUFFER_2_SECS("tmp_buffer_2_seconds"),
        BUFFER_EMPTY("tmp_buffer_empty"),
        BUFFER_REFILL("tmp_buffer_refill"),
        MINUTE_WATCHED("tmp_minute_watched"),
        VIDEO_ERROR("tmp_video_error"),
        VIDEO_INIT("tmp_video_init"),
        VIDEO_PLAY("tmp_video_play");

        /**
         * Wire name written into the "event" field of each payload; it differs from the constant's
         * own name().
         */
        final String name;

        Event(String name) {
            this.name = name;
        }
    }

    public static class JobSender implements EventSender {
        private static final int BASE_JOB_ID = 11213;
        /**
         * Static, so the job id sequence is shared by every JobSender in the process.
         */
        private static final AtomicInteger sequenceNum = new AtomicInteger();

        private final String endpointUrl;
        private final Context context;
        private final ComponentName serviceName;

        public JobSender(Context context, String endpointUrl) {
            this.context = context;
            this.endpointUrl = endpointUrl;

            this.serviceName = new ComponentName(context, AnalyticsService.class.getName());
        }

        /**
         * JobScheduler replaces a pending job with the same id, so at most 16 batches wait at
         * once; e.g. the 17th call reuses 11213 and replaces the first batch if that job has not
         * run yet.
         */
        private int nextJobId() {
            // Cycles through 16 job ids starting at BASE_JOB_ID.
            return BASE_JOB_ID + (sequenceNum.getAndIncrement() % 16);
        }

        public void schedule(Analytics.Event event, JSONArray serializedEvents) {
            // If the scheduler service is not available, the batch is dropped without any log.
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Swaps the service's placeholder client for a real one before any job can run in
                // this process.
                AnalyticsService.prepare(context);

                // The payload travels as strings in persistable extras under the keys "url" and
                // "events", which AnalyticsService.send reads back; both sides must use the same
                // keys.
                PersistableBundle extras = new PersistableBundle();
                extras.putString("url", endpointUrl);
                extras.putString("events", serializedEvents.toString());

                int jobId = nextJobId();
                // The job runs no sooner than 5 seconds from now and only while some network
                // connection is available.
                JobInfo jobInfo = new JobInfo.Builder(jobId, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5000)
                    .setExtras(extras)
                    .build();

                jobScheduler.schedule(jobInfo);
            }
        }
    }

    /**
     * Implements a generic event handling pattern:
     *   1. MSG_SEND_EVENT: Schedule an event for transmission to our backend.
     *   2. MSG_SEND_RECURRING_EVENT: Schedule an event for sending and re-occurring sending.
     *   3. MSG_INVALILDATE_PROPERTIES: Invalidates the current properties state for future events.
     */
    static public class EventHandler extends Handler {
        /**
         * For recurring messages arg1 carries the repeat interval in ms and obj the
         * Analytics.Event, which PlayerStateTracker uses to find and cancel them.
         */
        static final int MSG_SEND_EVENT = 1;
        static final int MSG_SEND_RECURRING_EVENT = 2;
        static final int MSG_INVALILDATE_PROPERTIES = 3;

        private final MediaPlayer player;
        private final EventSender sender;
        /**
         * Copy-on-write, so listeners can be added or removed while handleMessage iterates; adding
         * the same listener twice has no effect.
         */
        private final Set<Listener> listeners;
        /**
         * Reassigned only inside handleMessage, on the looper thread.
         */
        private PropertiesStore properties;

        public EventHandler(Looper looper, MediaPlayer player, EventSender sender) {
            super(looper);

            this.player = player;
            this.sender = sender;
            this.listeners = new CopyOnWriteArraySet<Listener>();
            this.properties = new PropertiesStore(player);
        }

        public void addListener(Listener listener) {
            this.listeners.add(listener);
        }

        public void handleMessage(Message msg) {
            // msg.obj is null for MSG_INVALILDATE_PROPERTIES, and arg1 is meaningful only for
            // recurring messages.
            Event eventName = (Event)msg.obj;
            int timeInterval = msg.arg1;

            switch (msg.what) {
                case MSG_SEND_EVENT: {
                    // Standard interface to immediately schedule an event for transmission.
                    JSONObject serialized = EventBuilder.build(eventName, properties);
                    // Each event goes out as its own one-element batch, so every event becomes a
                    // separate job.
                    JSONArray events = EventBuilder.batch(serialized);
                    sender.schedule(eventName, events);

                    for (Listener listener: listeners) {
                        try {
                            // Listeners get only the properties object as text, not the "event"
                            // wrapper; if build failed to add properties the lookup throws and
                            // every listener is skipped with a warning.
                            listener.onEventAvailable(eventName, serialized.getJSONObject("properties").toString());
                        }
                        catch (JSONException e) {
                            Logging.w("Failed to get event properties for " + eventName, e);
                        }
                    }
                } break;
                case MSG_SEND_RECURRING_EVENT: {
                    // Allows for re-occurring events to be scheduled with a fixed interval.
                    JSONObject serialized = EventBuilder.build(eventName, properties);
                    JSONArray events = EventBuilder.batch(serialized);
                    sender.schedule(eventName, events);

                    // Re-posts the same event with the same interval to keep the chain alive; e.g.
                    // MINUTE_WATCHED with arg1 60000 fires again 60 s after this run, until
                    // removeMessages for that event drops the pending copy.
                    sendMessageDelayed(obtainMessage(MSG_SEND_RECURRING_EVENT, timeInterval, -1, eventName), timeInterval);

                    for (Listener listener: listeners) {
                        try {
                            listener.onEventAvailable(eventName, serialized.getJSONObject("properties").toString());
                        }
                        catch (JSONException e) {
                            Logging.w("Failed to get event properties for " + eventName, e);
                        }
                    }
                } break;

                // Messages are handled in posting order, so a VIDEO_INIT posted right after this
                // one is built from the new store.
                case MSG_INVALILDATE_PROPERTIES: {
                    // Invalidates the existing properties cache for future snapshots.
                    this.properties = new PropertiesStore(player);
                } break;
            }
        }

        public void removeListener(Listener listener) {
            this.listeners.remove(listener);
        }
    }

    /**
     * A subset of the underlying analytic events produced as new events are
     * broadcasted. Notably, this does not include all the auxiliary "properties" that would've
     * been otherwise sent.
     */
    public interface Listener {
        void onEventAvailable(Analytics.Event event, String props);
    }

    /**
     * Provides convenience helpers for building event payloads.
     */
    static public class EventBuilder {
        /**
         * Produces {"event": wire name, "properties": the store's value for this event}; a
         * JSONException is logged and the partly filled object is still returned, so "properties"
         * may be missing.
         */
        public static JSONObject build(Event event, PropertiesStore properties) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event", event.name);
                jsonObject.put("properties", properties.get(event));
            } catch (JSONException e) {
                Logging.w("Failed to populate JSON object for " + event, e);
            }

            return jsonObject;
        }

        /**
         * Wraps any number of events into one JSON array in argument order; with no arguments the
         * result is an empty array.
         */
        public static JSONArray batch(JSONObject ...events) {
            JSONArray array = new JSONArray();
            for (JSONObject event : events) {
                array.put(event);
            }

            return array;
        }
    }
}
