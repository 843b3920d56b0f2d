/*
 * Collects per-stream audio and video bitrate samples for one consultation and turns them into
 * report maps. Each tracked stream, published or subscribed, gets a VideoStatSession keyed by its
 * stream id; the track methods route stats callbacks to that session and ignore streams that were
 * never started. compileData then ends any session still open, formats every session and empties
 * the map, so a later call reports only streams started after it.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.PublisherKit;
import com.opentok.android.SubscriberKit;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoStatManager {
    /**
     * Keyed by stream id; starting to track the same stream again replaces its session and drops
     * the samples gathered so far.
     */
    private Map<String, VideoStatSession> statSessions = new HashMap<String, VideoStatSession>();

    private long consultationId;
    /**
     * Uses the default locale and time zone; start and end times are sent as text in this pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zZ (zzzz)");
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    public VideoStatManager(long consultationId) {
        this.consultationId = consultationId;
    }

    public void startTracking(SubscriberKit subscriber) {
        String key = subscriber.getStream().getStreamId();
        statSessions.put(key, new VideoStatSession(subscriber));
    }

    public void startTracking(PublisherKit publisher) {
        String key = publisher.getStream().getStreamId();
        statSessions.put(key, new VideoStatSession(publisher));
    }

    /**
     * Ends the session but leaves it in the map, so its figures still appear in the next
     * compileData; unknown ids are ignored.
     */
    public void stopTracking(String stream) {
        VideoStatSession session = statSessions.get(stream);
        if (session != null) {
            session.endSession();
        }
    }

    public void trackAudio(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        String key = subscriber.getStream().getStreamId();
        VideoStatSession session = statSessions.get(key);
        if (session != null) {
            session.sampleAudio(stats);
        }
    }

    public void trackVideo(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        String key = subscriber.getStream().getStreamId();
        VideoStatSession session = statSessions.get(key);
        if (session != null) {
            session.sampleVideo(stats);
        }
    }

    /**
     * A publisher without a stream has no key yet, so its samples are dropped.
     */
    public void trackAudio(PublisherKit publisher, PublisherKit.PublisherAudioStats[] stats) {
        if (publisher.getStream() != null) {
            String key = publisher.getStream().getStreamId();
            VideoStatSession session = statSessions.get(key);
            if (session != null) {
                session.sampleAudio(stats);
            }
        }
    }

    public void trackVideo(PublisherKit publisher, PublisherKit.PublisherVideoStats[] stats) {
        if (publisher.getStream() != null) {
            String key = publisher.getStream().getStreamId();
            VideoStatSession session = statSessions.get(key);
            if (session != null) {
                session.sampleVideo(stats);
            }
        }
    }

    /**
     * One map per session in the HashMap's iteration order, which is unspecified; the list is
     * empty when nothing is tracked.
     */
    public ArrayList<HashMap<String, Object>> compileData() {
        ArrayList<HashMap<String, Object>> attendeeStats = new ArrayList<HashMap<String, Object>>();

        for (VideoStatSession stat : this.statSessions.values()) {
            attendeeStats.add(this.formatSession(stat));
        }

        this.statSessions.clear();
        return attendeeStats;
    }

    /**
     * The result is nested: consultation_id sits beside conference_statistic, which holds the
     * session figures. average_count is the video sampler's count, which includes its first
     * baseline sample; bitrates never measured stay at -1.
     */
    private HashMap<String, Object> formatSession(VideoStatSession session) {
        HashMap<String, Object> data = new HashMap<String, Object>();


        // A still-open session is closed with the current time so its end time and sanitized
        // minimum are set before being read.
        if (session.isAlive()) session.endSession();

        data.put("attendee_connection_id", session.attendeeConnectionId);
        data.put("attendee_id", session.attendeeId);
        data.put("connection_start_time", dateFormat.format(session.connectionStartTime));
        data.put("connection_end_time", dateFormat.format(session.connectionEndTime));
        data.put("average_count", session.videoSampler.samples);

        data.put("min_audio_bitrate", format(session.audioSampler.minBitrate));
        data.put("max_audio_bitrate", format(session.audioSampler.maxBitrate));
        data.put("avg_audio_bitrate", format(session.audioSampler.averageBitrate));

        data.put("min_video_bitrate", format(session.videoSampler.minBitrate));
        data.put("max_video_bitrate", format(session.videoSampler.maxBitrate));
        data.put("avg_video_bitrate", format(session.videoSampler.averageBitrate));

        HashMap<String, Object> conferenceStats = new HashMap<String, Object>();
        conferenceStats.put("consultation_id", consultationId);
        conferenceStats.put("conference_statistic", data);

        return conferenceStats;
    }

    //Format double with at most two decimals
    private String format(double d) {
        // For example 1234.5678 becomes "1234.57" and the -1 sentinel becomes "-1".
        return decimalFormat.format(d);
    }

}
