/*
 * Holds one connection's time span, attendee identity and separate audio and video bitrate
 * statistics. A session is created when tracking starts, fed cumulative byte totals through the
 * sample methods, closed by endSession and then read field by field by VideoStatManager. Each
 * BitrateSampler turns successive cumulative totals into a bitrate, keeping the minimum, maximum
 * and running mean.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.SubscriberKit;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class VideoStatSession {
    String attendeeId;
    String attendeeConnectionId;
    Date connectionStartTime;
    Date connectionEndTime;

    BitrateSampler audioSampler = new BitrateSampler();
    BitrateSampler videoSampler = new BitrateSampler();

    /**
     * attendeeId is read from the connection's data as JSON; a missing key, or any exception while
     * reading or parsing it, gives "0".
     */
    public VideoStatSession(Connection connection) {
        connectionStartTime = Calendar.getInstance().getTime();
        attendeeConnectionId = connection.getConnectionId();
        try {
            String data = connection.getData();
            JSONObject kvPairs = new JSONObject(data);
            attendeeId = kvPairs.optString("attendeeId", "0");
        } catch (Exception e) {
            attendeeId = "0";
        }
    }

    public VideoStatSession(SubscriberKit subscriberKit) {
        this(subscriberKit.getStream().getConnection());
    }

    public VideoStatSession(PublisherKit publisherKit) {
        this(publisherKit.getStream().getConnection());
    }


    public boolean isAlive() {
        return (connectionEndTime == null);
    }

    /**
     * Can run more than once, each call moving the end time to now; sanitize turns an untouched
     * minimum into the -1 sentinel that max and average already start with.
     */
    public void endSession() {
        connectionEndTime = Calendar.getInstance().getTime();
        audioSampler.sanitize();
        videoSampler.sanitize();
    }


    public void sampleAudio(SubscriberKit.SubscriberAudioStats audioStats) {
        audioSampler.sample(audioStats.timeStamp, audioStats.audioBytesReceived);
    }

    public void sampleVideo(SubscriberKit.SubscriberVideoStats videoStats) {
        videoSampler.sample(videoStats.timeStamp, videoStats.videoBytesReceived);
    }


    /**
     * Only the first entry of the array is sampled; an empty array is ignored.
     */
    public void sampleAudio(PublisherKit.PublisherAudioStats[] audioStats) {
        if (audioStats.length >= 1)
            audioSampler.sample(audioStats[0].timeStamp, audioStats[0].audioBytesSent);
    }

    public void sampleVideo(PublisherKit.PublisherVideoStats[] videoStats) {
        if (videoStats.length >= 1)
            videoSampler.sample(videoStats[0].timeStamp, videoStats[0].videoBytesSent);
    }


    /**
     * A bitrate is the byte difference over the timestamp difference, times eight; e.g. totals
     * 1000 then 3000 bytes at times 1000 then 2000 give 2000 / 1000 * 8 = 16.
     */
    class BitrateSampler {
        int samples = 0;

        private long lastBytes = 0;
        private double lastTime = 0;

        double minBitrate = Integer.MAX_VALUE;
        double maxBitrate = -1;
        double averageBitrate = -1;

        void sample(double sampleTime, long sampleBytes) {
            // A zero lastTime means no baseline yet: the first sample only records its totals and
            // counts, without producing a bitrate.
            if (lastTime == 0) {
                lastBytes = sampleBytes;
                lastTime = sampleTime;
                ++samples;
                return;
            }

            long bytesDelta = sampleBytes - lastBytes;
            double timeDelta = sampleTime - lastTime;

            // An unchanged total records nothing and keeps the old baseline, so the next bitrate
            // spans the whole gap since it.
            if (bytesDelta == 0)
                return;

            double bitrate = bytesDelta / timeDelta;
            bitrate *= 8;

            minBitrate = Math.min(minBitrate, bitrate);
            maxBitrate = Math.max(maxBitrate, bitrate);

            // Running mean over the measured bitrates; the baseline sample is not a bitrate. Example:
            // avg 40, samples 3 (baseline plus two bitrates), new 100 gives (80 + 100) / 3 = 60.
            if (averageBitrate == -1) {
                averageBitrate = bitrate;
            } else {
                averageBitrate = (averageBitrate * (samples - 1) + bitrate) / samples;
            }

            lastBytes = sampleBytes;
            lastTime = sampleTime;
            ++samples;
        }

        void sanitize() {
            if (minBitrate == Integer.MAX_VALUE)
                minBitrate = -1;
        }
    }

}
