/*
 * Runs a video call screen on the OpenTok Android SDK: it connects a Session, publishes the local
 * camera into a draggable round preview, subscribes to remote streams and draws a fan of round
 * control buttons around the preview. Builder.build() sets up the containers, starts the session
 * connect and keeps the screen on. onConnected then creates the publisher, whose renderer calls
 * back to reveal the room and fly the buttons in. Session, publisher and subscriber callbacks
 * report to the VideoEventListener and, while the logger is alive, to VideoLogger and
 * VideoStatManager. A call ends through disconnectSession, which fades the room out before
 * unpublishing and disconnecting, or through stop, which the error callbacks use to clear the
 * views at once.
 */
package com.gardafen.members.sdk.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.accessibility.ShadowedCircleButtonAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.VideoPreviewButtonAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Instances come only from Builder, because the constructor is private. All view work assumes the
 * main thread, and the Handler is bound to the looper of the thread that calls build().
 */
public final class VideoRoomManager {

    /**
     * Length in ms of the show and hide transitions of the control-button fan.
     */
    static final int ANIM_DURATION_BUTTONS_STATE_TRANSITIONS = 300;

    /**
     * Length in ms of the white background fade-out in disconnectSession.
     */
    static final int ANIM_DURATION_CHAT_CLOSE = 400;
    /**
     * Length in ms of the background fade-in on reveal and of the first fly-in of the buttons.
     */
    static final int ANIM_DURATION_CHAT_REVEAL = 950;

    private Context context;

    /**
     * Host view from the Builder. Its children end up as the optional waiting room at index 0,
     * then subscribersContainer, then mainContainer, so later children draw on top.
     */
    private FrameLayout videoRoomContainer;
    /**
     * Holds the publisher preview and every control button, so button translations share a
     * coordinate space with the preview's translation.
     */
    private FrameLayout mainContainer;
    /**
     * Holds remote subscriber views, laid out by rearrangeSubscribersViews.
     */
    private FrameLayout subscribersContainer;
    /**
     * Set only through setWaitingRoomContainer. disconnectSession fades its alpha, so that setter
     * must have run before a disconnect.
     */
    private ViewGroup waitingRoomContainer;

    private Session session;
    private Publisher publisher;
    /**
     * Kept in step with mSubscriberStreams: onStreamReceived adds to both and onStreamDropped
     * removes from both. This list is what disconnectSession walks to unsubscribe.
     */
    private ArrayList<Subscriber> mSubscribers = new ArrayList<>();
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();

    /**
     * Colour from the Builder, used to tint button icons and to fill the mute button while audio
     * is off.
     */
    private int waitingRoomColor;
    /**
     * Radius in dp from the preview centre to each button centre when the fan is at rest; it is
     * multiplied by density before use.
     */
    private float buttonsDistanceDp = 120f;
    /**
     * Extra radius in dp that buttons travel outward during the show and hide transitions.
     */
    private float buttonsAddGap = 15f;
    private PublisherViewVideoRenderer publisherViewRenderer;
    /**
     * Fan order of the control buttons. setUpButtonsArray puts hangup at index 0 and switch at
     * index 1, then appends mute; help and upload are appended whenever their setters run. A help
     * setter called before the reveal therefore gives [hangup, switch, help, mute]. Positions,
     * spacing and accessibility order all follow this index.
     */
    private ArrayList<ShadowedCircleButton> buttonsArray = new ArrayList<>();
    private ShadowedCircleButton buttonHelp, buttonHangup,  buttonImageUpload, buttonSwitch, buttonMute;

    private VideoEventListener videoEventListener;
    private VideoLogger videoLogger;
    private VideoStatManager videoStatManager;
    private VideoSurveyTracker videoSurveyTracker;
    private VideoAuthDetails videoAuthDetails;
    private StringResource stringResource;

    /**
     * Local audio state. It is read when the publisher is built, drives the mute button styling,
     * and is flipped right after publisher.setPublishAudio on each mute tap.
     */
    private boolean publishAudio = true;
    /**
     * Display density. It stays 0 until setUpButtonsArray reads it, and setControlButtonsPositions
     * refreshes it on every call.
     */
    private float density;
    /**
     * Last container size seen by the layout listener. Because these start at 0, the first layout
     * with a non-empty size counts as a change.
     */
    private int width, height;

    /**
     * Set true by preview taps and drags, by presses on every fan button, and by hideUserControls
     * and disconnectSession; nothing here sets it back to false.
     */
    private boolean userStartedInteraction;
    /**
     * Blocks further switch taps from the moment cycleCamera is scheduled until one second after
     * it returns.
     */
    private boolean cameraSwitchInProgress;

    private Runnable onStopEvent;
    /**
     * Optional callbacks run at the start and at the end of the background reveal animation.
     */
    private Runnable onStartReveal;
    private Runnable onEndReveal;
    /**
     * Created in build() on the caller's looper. It carries the delayed logger shutdown and the
     * camera-switch cooldown.
     */
    private Handler handler;

    /**
     * Read at click time by the hangup button, so it can be set before or after the buttons exist.
     */
    private View.OnClickListener hangupButtonClickListener;

    /**
     * Forwards the host lifecycle to the session. It does nothing before the session exists or
     * after onDisconnected has cleared it.
     */
    public void onPause() {
        if (session != null) {
            session.onPause();
        }

    }

    /**
     * Counterpart of onPause, with the same null guard.
     */
    public void onResume() {
        if (session != null) {
          session.onResume();
        }
    }

    /**
     * Shared by every instance and handed to the renderer in setUpPublisher, so it must be set
     * before the session connects to take effect. The caller's array reference is kept, not
     * copied.
     */
    private static float[] launchButtonLocation = {0.0f, 0.0f};
    public static void setLaunchButtonLocation (float[] location) {
        launchButtonLocation = location;
    }

    /**
     * Called from build() after setUIContainers, so the null listener replaces the input-catching
     * one installed there. It then watches the container for size changes.
     */
    private void setVideoRoomContainer() {
        videoRoomContainer.setOnClickListener(null);

        videoRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Only react when the size has actually changed
                if (videoRoomContainer.getWidth() != width || videoRoomContainer.getHeight() != height) {
                    // The new size is stored before onSizeChanged runs, so later layout passes at
                    // the same size are ignored.
                    width = videoRoomContainer.getWidth();
                    height = videoRoomContainer.getHeight();
                    onSizeChanged(width, height);
                }
            }
        });
    }

    /**
     * Only an Activity context has a window to flag; with any other Context the call does nothing.
     */
    private void setFlagKeepScreenOn(boolean flagOn) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (flagOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    }

    /**
     * Immediate teardown used by the error callbacks. It removes every child of the room
     * container, including the waiting room, drops the white background, stops consuming taps and
     * notifies onStopEvent. The session and publisher are left as they are.
     */
    public void stop() {
        setFlagKeepScreenOn(false);

        // The logger shuts down 5 s later, not right away.
        stopVideoLogger();

        videoRoomContainer.removeAllViews();
        videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
        videoRoomContainer.setClickable(false);

        onStopEvent.run();
    }

    /**
     * Posts the logger shutdown on handler 5000 ms later. stop and disconnectSession can both post
     * it; the null check plus clearing the field make the second run a no-op. Once the field is
     * null, every videoLogger check in this class skips its work, and that also stops stats going
     * to videoStatManager.
     */
    private void stopVideoLogger() {

        // Quit the VideoLogger after a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoLogger == null)
                    return;

                // quitSafely is taken from API 18 (JELLY_BEAN_MR2) on, and quit below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    videoLogger.quitSafely();
                } else {
                    videoLogger.quit();
                }

                videoLogger = null;
            }
        }, 5000);
    }

    /**
     * Works only after setUpPublisher has run; before that publisher is null.
     */
    public int getPublisherViewId() {
        return publisher.getView().getId();
    }

    /**
     * Builds the session from the auth details and installs every session-level listener before
     * connect is called. onConnected is the step that goes on to create the publisher.
     */
    private void setSession() {
        String apiKey = videoAuthDetails.getTokboxApiKey();
        String sessionId = videoAuthDetails.getTokboxSessionId();

        // Below Android M a custom AudioDevice is installed globally in AudioDeviceManager. The
        // instanceof check keeps a later manager from replacing one that is already there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !(AudioDeviceManager.getAudioDevice() instanceof AudioDevice)) {
            AudioDeviceManager.setAudioDevice(new AudioDevice(context));
        }

        session = new Session.Builder(context, apiKey, sessionId).build();
        session.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session connected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnected();
                }
                // Publishing needs a connected session, so the publisher is created here rather
                // than in build().
                setUpPublisher();
            }

            @Override
            public void onDisconnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session disconnected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionDisconnected();
                    videoLogger.logSubscriberStats(videoStatManager);
                }

                // Clearing the field makes onPause, onResume and disconnectSession treat the
                // manager as having no session. disconnectSession then just runs its completion
                // handler.
                VideoRoomManager.this.session = null;
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamReceived, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamCreated();
                }
                // The subscriber's view is not added yet; subscribeToStream adds it when video
                // data arrives.
                Subscriber subscriber = subscribeToStream(stream);
                mSubscribers.add(subscriber);
                // The map lets onStreamDropped find the subscriber from the Stream the SDK hands
                // back.
                mSubscriberStreams.put(stream, subscriber);

                if (videoLogger != null) {
                    // Stats tracking is gated on the logger, because stopVideoLogger clears the
                    // logger but not the stat manager.
                    videoStatManager.startTracking(subscriber);
                }

                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userConnected();
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamDropped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamDestroyed();
                    videoStatManager.stopTracking(stream.getStreamId());
                }

                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userDisconnected();
                }

                // A stream with no stored subscriber is ignored here, after the logging and survey
                // update above have already run.
                Subscriber subscriber = mSubscriberStreams.get(stream);
                if (subscriber == null) {
                    return;
                }
                mSubscribers.remove(subscriber);
                mSubscriberStreams.remove(stream);

                // Removing the view and laying out again lets a remaining subscriber grow back to
                // full size.
                subscribersContainer.removeView(subscriber.getView());
                rearrangeSubscribersViews();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Session error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSessionError();
                }
                // Any session error tears the screen down through stop().
                stop();
            }
        });

        // The reconnection, archive and connection listeners below only report events; they change
        // no state.
        session.setReconnectionListener(new Session.ReconnectionListener() {
            @Override
            public void onReconnecting(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnecting, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionReconnecting();
                }
            }

            @Override
            public void onReconnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionReconnected();
                }
            }
        });

        session.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String s, String s1) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStarted, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStarted();
                }
            }

            @Override
            public void onArchiveStopped(Session session, String s) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStopped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStopped();
                }
            }
        });

        session.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionCreated, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionCreated();
                }
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionDestroyed, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionDestroyed();
                }
            }
        });

        // Connecting is asynchronous; the listeners above take over from here.
        session.connect(videoAuthDetails.getTokboxToken());
    }

    /**
     * Called by the publisher renderer through revealMethod. It fades the room background from
     * transparent to opaque white over 950 ms and creates the control buttons in the same step, so
     * their fly-in runs alongside the fade.
     */
    private void revealVideoChat() {
        if (onStartReveal != null) {
            onStartReveal.run();
        }

        // Background
        ValueAnimator revealAnim = ValueAnimator.ofInt(0, 255);
        revealAnim.setDuration(ANIM_DURATION_CHAT_REVEAL);
        revealAnim.start();
        revealAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int alpha = (Integer)valueAnimator.getAnimatedValue();
                // Alpha runs 0 to 255 on white; at an animated value of 128 the background is
                // half-transparent white.
                int col = Color.argb(alpha, 255, 255, 255);
                videoRoomContainer.setBackgroundColor(col);
            }
        });

        revealAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (onEndReveal != null) {
                    onEndReveal.run();
                }
            }
        });

        setUpButtonsArray();
    }

    /**
     * Lays out remote views inside subscribersContainer. One view fills it, two split it in half
     * along its longer side, and with no children or three or more nothing changes. It returns
     * early while the container has no size, so calls before the first layout do nothing.
     */
    private void rearrangeSubscribersViews() {
        int subWidth = subscribersContainer.getWidth();
        int subHeight = subscribersContainer.getHeight();

        if (subWidth == 0 || subHeight == 0) {
            return;
        }

        if (subscribersContainer.getChildCount() == 1) {
            View view = subscribersContainer.getChildAt(0);
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Translations are reset because this view may earlier have been the second of two,
            // shifted by half the container.
            view.setTranslationY(0);
            view.setTranslationX(0);
        }
        else if (subscribersContainer.getChildCount() == 2) {
            View v1 = subscribersContainer.getChildAt(0);
            View v2 = subscribersContainer.getChildAt(1);

            // Example: a 1080x1920 container gives two 1080x960 views, with the second translated
            // down by 960.
            if (subHeight > subWidth) {
                // Portrait - arrange views top-bottom
                int subViewsHeight = Math.round(subHeight / 2f);

                v1.setLayoutParams(new FrameLayout.LayoutParams(subWidth, subViewsHeight));
                v1.setTranslationX(0);
                v1.setTranslationY(0);

                v2.setLayoutParams(new FrameLayout.LayoutParams(subWidth, subViewsHeight));
                v2.setTranslationX(0);
                v2.setTranslationY(subViewsHeight);

            }
            else {
                // Landscape - arrange views/videos left-right
                int subViewsWidth = Math.round(subWidth / 2f);

                // Example: a 1920x1080 container gives two 960x1080 views, with the second shifted
                // right by 960.
                v1.setLayoutParams(new FrameLayout.LayoutParams(subViewsWidth, subHeight));
                v1.setTranslationX(0);
                v1.setTranslationY(0);

                v2.setLayoutParams(new FrameLayout.LayoutParams(subViewsWidth, subHeight));
                v2.setTranslationX(subViewsWidth);
                v2.setTranslationY(0);
            }

        }
    }

    /**
     * Creates a subscriber for the stream, wires its listeners and subscribes it to the session;
     * the caller stores it. Its view joins subscribersContainer only when onVideoDataReceived
     * fires.
     */
    private Subscriber subscribeToStream(Stream stream) {
        Subscriber subscriber = new Subscriber.Builder(context, stream).build();

        final Subscriber fSubscriber = subscriber;


        fSubscriber.setVideoListener(new SubscriberKit.VideoListener() {
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                // Fill scaling makes the remote video cover its whole slot, cropping rather than
                // letterboxing.
                fSubscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
                subscribersContainer.addView(fSubscriber.getView());
                rearrangeSubscribersViews();
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                videoEventListener.onEvent(
                        VideoEventListener.EventType.INFO,
                        "Subscriber onVideoDisabled, session_id: " + subscriberKit.getSession().getSessionId()
                );
                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisabled();
                }
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                videoEventListener.onEvent(
                        VideoEventListener.EventType.INFO,
                        "Subscriber onVideoEnabled, session_id: " + subscriberKit.getSession().getSessionId()
                );
                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoEnabled();
                }
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(
                        VideoEventListener.EventType.INFO,
                        "Subscriber onVideoDisableWarning, session_id: " + subscriberKit.getSession().getSessionId()
                );
                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarning();
                }
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(
                        VideoEventListener.EventType.INFO,
                        "Subscriber onVideoDisableWarningLifted, session_id: " + subscriberKit.getSession().getSessionId()
                );
                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarningLifted();
                }
            }
        });

        session.subscribe(subscriber);

        // Subscriber connect and disconnect are only reported; an error ends the room.
        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber connected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberConnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber disconnected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberDisconnected();
                }
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                // A subscriber error ends the whole room, not only this stream.
                stop();

                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Subscriber error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSubscriberError();
                }
            }
        });

        // A stream disconnect is ignored; only a reconnect is reported.
        subscriber.setStreamListener(new SubscriberKit.StreamListener() {
            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {

            }

            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(
                        VideoEventListener.EventType.INFO,
                        "Subscriber Stream onReconnected, session_id: " + subscriberKit.getSession().getSessionId()
                );
                if (videoLogger != null) {
                    videoLogger.logSubscriberReconnected();
                }
            }
        });


        // Stats go to videoStatManager only while the logger still exists.
        subscriber.setVideoStatsListener((subscriberKit, subscriberVideoStats) -> {
            if (videoLogger != null) {
                videoStatManager.trackVideo(subscriberKit, subscriberVideoStats);
            }
        });

        subscriber.setAudioStatsListener((subscriberKit, subscriberAudioStats) -> {
            if (videoLogger != null) {
                videoStatManager.trackAudio(subscriberKit, subscriberAudioStats);
            }
        });

        return subscriber;
    }

    /**
     * Runs from onConnected. It builds the publisher with a PublisherViewVideoRenderer that draws
     * the local preview and later triggers revealVideoChat, adds the preview to mainContainer and
     * publishes. Assigning publisherViewRenderer here is what the button show and hide checks rely
     * on.
     */
    private void setUpPublisher() {

        Runnable revealMethod = new Runnable() {
            @Override
            public void run() {
                revealVideoChat();
            }
        };

        publisherViewRenderer = new PublisherViewVideoRenderer(
                context,
                revealMethod,
                videoEventListener
        );

        Publisher.Builder builder = new Publisher.Builder(context).renderer(publisherViewRenderer);

        // Use the custom capturer on Android 10 and newer
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 (Q) and newer the builder gets VideoCapturer; older versions keep the
            // SDK's default capturer.
            builder.capturer(new VideoCapturer(context));
        }

        publisher = builder.build();

        publisher.setPublisherListener(publisherListener);
        // Carries the current mute state into the new publisher.
        publisher.setPublishAudio(publishAudio);

        publisher.setCameraListener(new Publisher.CameraListener() {
            @Override
            public void onCameraChanged(Publisher publisher, int newCameraId) {
                // The camera can change before setUpButtonsArray has created the switch button.
                if (buttonSwitch == null) {
                    return;
                }

                // The switch button's spoken description is updated to match the newly reported
                // camera.
                if (newCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    ShadowedCircleButtonAccessibilityDelegate
                            .get(buttonSwitch)
                            .setUnlocalizedDescription("Front camera displayed.");
                }
                else {
                    ShadowedCircleButtonAccessibilityDelegate.get(buttonSwitch).setUnlocalizedDescription("Back camera displayed.");
                }
            }

            @Override
            public void onCameraError(Publisher publisher, OpentokError opentokError) {

            }
        });

        // Hands over the static array set through setLaunchButtonLocation.
        publisherViewRenderer.revealStartLocation = launchButtonLocation;

        // A drag counts as interaction and folds the fan away if it is showing.
        publisherViewRenderer.onStartDraggingEvent = new Runnable() {
            @Override
            public void run() {
                userStartedInteraction = true;
                if (!publisherViewRenderer.areControlButtonsHidden()) {
                    hideControlButtons();
                }
            }
        };

        View publisherView = publisher.getView();

        String previewDesc = "Video preview, what the provider sees. Double tap to reveal controls.";
        VideoPreviewButtonAccessibilityDelegate.createAndSet(publisherView, stringResource, previewDesc);

        // A tap on the preview toggles the fan.
        publisherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userStartedInteraction = true;

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    showControlButtons();
                } else {
                    hideControlButtons();
                }
            }
        });

        // The preview is added before any button exists. setControlButtonsPositions later calls
        // bringToFront on each button, which keeps the buttons above it.
        mainContainer.addView(publisherView);
        session.publish(publisher);
    }

    /**
     * Publisher-level callbacks. Audio and video stats listeners are attached only once the stream
     * exists and only while the logger is alive.
     */
    private PublisherKit.PublisherListener publisherListener = new PublisherKit.PublisherListener() {
        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamCreated");
            if (videoLogger != null) {
                videoLogger.logPublisherStreamCreated();
                videoStatManager.startTracking(publisherKit);

                publisher.setAudioStatsListener(new PublisherKit.AudioStatsListener() {
                    @Override
                    public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] publisherAudioStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackAudio(publisherKit, publisherAudioStats);
                        }
                    }
                });
                publisher.setVideoStatsListener(new PublisherKit.VideoStatsListener() {
                    @Override
                    public void onVideoStats(PublisherKit publisherKit, PublisherKit.PublisherVideoStats[] publisherVideoStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackVideo(publisherKit, publisherVideoStats);
                        }
                    }
                });
            }
        }

        // Destruction is only reported; the publisher field is cleared in disconnectSession.
        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamDestroyed");

            if (videoLogger != null) {
                videoLogger.logPublisherStreamDestroyed();
            }
        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            // As with subscriber errors, a publisher error tears the room down.
            stop();
            videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Publisher error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

            if (videoLogger != null) {
                videoLogger.logPublisherError();
            }
        }
    };


    /**
     * Animates the fan in by driving setControlButtonsAnimatedState from 1 to 0. The buttons move
     * in from an extra 15 dp of radius, turn 95 degrees back into place, tighten their spacing by
     * 11 degrees, and fade and scale up to full. Hardware layers are on only while the animation
     * runs.
     */
    private void showControlButtons() {
        publisherViewRenderer.setControlButtonsHidden(false);

        // The rest position uses the preview's current location, so the fan faces away from
        // whichever edge the preview is near.
        final float buttonsDistance = buttonsDistanceDp * density;
        final float addGap = buttonsAddGap * density;
        final float angleSpacing = getAngleSpacing();
        final float angleStart = getAngleStart(getAngleMiddle(), angleSpacing);

        // 1 means folded away and 0 means at rest, the reverse direction of hideControlButtons.
        ValueAnimator revealAnim = ValueAnimator.ofFloat(1f, 0f);
        revealAnim.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        revealAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        revealAnim.start();
        revealAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                setControlButtonsAnimatedState(val, buttonsDistance, addGap, angleSpacing, angleStart);
            }
        });

        // Move the focus to Hang Up button after the animation completes.
        revealAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
                // With TalkBack on, focus moves to hangup once the fan has settled.
                if (Utils.isTalkbackEnabled(context) && buttonHangup != null) {
                    buttonHangup.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * Ends the call gracefully. With no session it only runs the completion handler. Otherwise it
     * folds the fan, unsubscribes and removes remote views, hides the preview and fades the white
     * background out over 400 ms. Unpublishing, capturer destruction, disconnect and logger
     * shutdown wait for the fade to end, and the completion handler runs last.
     */
    public void disconnectSession(final Runnable endCompletionHandler) {
        if (session == null) {
            if (endCompletionHandler != null) {
                endCompletionHandler.run();
            }
            return;
        }

        setFlagKeepScreenOn(false);

        // The fan is folded first so it animates out together with the rest of the room.
        if (publisherViewRenderer != null && !publisherViewRenderer.areControlButtonsHidden()) {
            hideControlButtons();
        }

        userStartedInteraction = true;

        if (mSubscribers.size() > 0) {
            for (Subscriber subscriber : mSubscribers) {
                // Entries with no view are skipped, so they are neither removed nor unsubscribed.
                if (subscriber == null || subscriber.getView() == null)
                    continue;

                subscribersContainer.removeView(subscriber.getView());
                session.unsubscribe(subscriber);
            }
        }

        if (publisherViewRenderer != null) {
            publisherViewRenderer.hideView();
        }

        ValueAnimator fadeVRC = ValueAnimator.ofInt(255, 0);
        fadeVRC.setDuration(ANIM_DURATION_CHAT_CLOSE);
        fadeVRC.start();
        fadeVRC.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int alpha = (int)valueAnimator.getAnimatedValue();
                int col = Color.argb(alpha, 255, 255, 255);
                videoRoomContainer.setBackgroundColor(col);

                // The waiting room fades three times faster than the background: alpha is 1 − 3 ×
                // fraction, clamped at 0, so it is gone after the first third, about 133 ms of
                // 400.
                float alphaUV = 1f - valueAnimator.getAnimatedFraction() * 3;
                alphaUV = alphaUV < 0 ? 0 : alphaUV;
                waitingRoomContainer.setAlpha(alphaUV);
            }
        });

        fadeVRC.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (publisher != null) {
                    videoRoomContainer.removeAllViews();
                    videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
                    videoRoomContainer.setClickable(false);

                    session.unpublish(publisher);

                    BaseVideoCapturer vc = publisher.getCapturer();
                    if (vc != null) {
                        vc.destroy();
                    }

                    publisher = null;
                }

                // onDisconnected may have cleared session during the fade, hence this check.
                if (session != null) {
                    session.disconnect();
                }

                stopVideoLogger();

                if (endCompletionHandler != null) {
                    endCompletionHandler.run();
                }
            }
        });
    }

    /**
     * Creates the two child containers, subscribers first, so the main container with the preview
     * and buttons draws over remote video. Setting a click listener makes the room container
     * clickable, so it consumes taps instead of passing them to views behind it.
     */
    private void setUIContainers() {
        videoRoomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // catch input
                return;
            }
        });

        subscribersContainer = new FrameLayout(context);
        subscribersContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(subscribersContainer);

        mainContainer = new FrameLayout(context);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(mainContainer);

    }

    /**
     * Creates hangup, an optional switch and mute, all invisible at first, then flies the whole
     * fan in over 950 ms. The radius shrinks from 5× to 1× the rest distance (600 dp down to 120
     * dp), the fan turns back 135 degrees onto its slot and alpha rises from 0 to 1.
     */
    private void setUpButtonsArray() {
        buttonHangup = new ShadowedCircleButton(context, R.drawable.icn_midconsult_hangup);

        ShadowedCircleButtonAccessibilityDelegate.createAndSet(
                buttonHangup, stringResource, "Hang up button."
        );

        buttonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: hangup button tapped");

                userStartedInteraction = true;

                if (hangupButtonClickListener != null) {
                    hangupButtonClickListener.onClick(view);
                }
            }
        });

        mainContainer.addView(buttonHangup);
        // Inserted at index 0 so hangup stays first even if help or upload were added earlier.
        buttonsArray.add(0, buttonHangup);
        buttonHangup.setAlpha(0f);

        // Switch is offered only on devices reporting more than one camera.
        boolean offerSwitchCamera = Camera.getNumberOfCameras() > 1;
        if (offerSwitchCamera) {
            buttonSwitch = new ShadowedCircleButton(context, R.drawable.icn_midconsult_switch);
            ShadowedCircleButtonAccessibilityDelegate.createAndSet(
                    buttonSwitch, stringResource, "Switch camera button.", "Front camera displayed."
            );

            buttonSwitch.setIconTint(waitingRoomColor);
            buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (publisherViewRenderer.areControlButtonsHidden()) {
                        return;
                    }

                    if (cameraSwitchInProgress) {
                        return;
                    }

                    videoEventListener.onEvent(VideoEventListener.EventType.INFO,  "VideoRoomManager: switch button tapped");

                    userStartedInteraction = true;

                    spinButtonIcon(buttonSwitch);

                    if (publisher != null && publisher.getCapturer() != null) {
                        cameraSwitchInProgress = true;
                        // cycleCamera runs on a worker thread; the flag is cleared through handler
                        // one second after it returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                publisher.cycleCamera();
                                handler.postDelayed(() -> cameraSwitchInProgress = false, 1000);
                            }
                        }).start();
                    }
                }
            });

            mainContainer.addView(buttonSwitch);
            buttonsArray.add(1, buttonSwitch);
            buttonSwitch.setAlpha(0f);
        }

        // The starting icon follows publishAudio, and setMuteButtonStyling then sets the matching
        // colours and title.
        buttonMute = new ShadowedCircleButton(context, publishAudio ? R.drawable.icn_midconsult_sound : R.drawable.icn_midconsult_mute);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(
            buttonMute,
            stringResource,
            "Mute button."
        );

        setMuteButtonStyling();

        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: mute button tapped");

                userStartedInteraction = true;

                if (publisher != null) {
                    // The publisher gets the inverted value first; then the field follows, and the
                    // styling reads the field.
                    publisher.setPublishAudio(!publishAudio);
                    publishAudio = !publishAudio;
                    setMuteButtonStyling();
                }
            }
        });

        mainContainer.addView(buttonMute);
        buttonsArray.add(buttonMute);
        buttonMute.setAlpha(0f);

        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        // density is first read here; fan maths before this point would see 0.
        density = context.getResources().getDisplayMetrics().density;

        final float buttonsDistance = buttonsDistanceDp * density;
        final float addGap = buttonsDistance * 4f;
        final float angleSpacing = getAngleSpacing();
        // The middle angle is fixed at 315 here, matching the bottom-right start of the preview
        // set in onSizeChanged.
        final float angleStart = getAngleStart(315, angleSpacing);

        ValueAnimator showAnim = ValueAnimator.ofFloat(buttonsDistance + addGap, buttonsDistance);
        showAnim.setInterpolator(new DecelerateInterpolator(1.1f));
        showAnim.setDuration(ANIM_DURATION_CHAT_REVEAL);
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        showAnim.start();
        showAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                // Example: at fraction 0 the fan sits 135° past angleStart, at 0.5 it is 67.5°
                // past, and at 1 it reaches angleStart.
                float angleOffset = (1f - valueAnimator.getAnimatedFraction()) * 135f;
                setControlButtonsPositions(val, angleStart + angleOffset, angleSpacing);
                setControlButtonsAlpha(valueAnimator.getAnimatedFraction());
            }
        });

        showAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
            }
        });

        // Runs after the core buttons are in buttonsArray, so each one gets its traversal
        // modifier.
        configureButtonsAccessibilityFocusOrder();
    }

    /**
     * Runs from the layout listener and does nothing until the publisher and its view exist. It
     * then snaps the preview to the bottom-right corner, lays out subscribers again and, if the
     * fan is showing, recomputes its rest position. Example: a 1080x1920 container and a 300 px
     * preview give translations of 780 and 1620.
     */
    private void onSizeChanged(int w, int h) {
        if (publisher == null || publisherViewRenderer == null || publisher.getView() == null) {
            return;
        }

        View publisherView = publisher.getView();
        final float starting_margin = publisherViewRenderer.getViewSize();

        // Start view from the bottom right
        publisherView.setTranslationX(w - starting_margin);
        publisherView.setTranslationY(h - starting_margin);

        rearrangeSubscribersViews();

        // Place the control buttons
        if (publisherViewRenderer.areControlButtonsHidden()) {
            return;
        }
        final float buttonsDistance = buttonsDistanceDp * density;
        final float angleSpacing = getAngleSpacing();
        setControlButtonsPositions(buttonsDistance, getAngleStart(getAngleMiddle(), angleSpacing), angleSpacing);
    }

    /**
     * Builds the help button once; later calls return early, so the first listener stays. The new
     * button stays at alpha 0 until a fan animation sets alpha.
     */
    public void setHelpButtonClickListener(final View.OnClickListener listener) {
        // Initialize only once
        if (buttonHelp != null) {
            return;
        }

        buttonHelp = new ShadowedCircleButton(context, R.drawable.icn_midconsult_help);

        ShadowedCircleButtonAccessibilityDelegate.createAndSet(
                buttonHelp,
                stringResource,
                "Help button."
        );

        buttonHelp.setIconTint(waitingRoomColor);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                userStartedInteraction = true;

                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });

        mainContainer.addView(buttonHelp);
        // Appended, so its slot depends on whether the reveal has already created the core
        // buttons.
        buttonsArray.add(buttonHelp);
        buttonHelp.setAlpha(0f);

        configureButtonsAccessibilityFocusOrder();
    }

    public void setHangupButtonClickListener(final View.OnClickListener listener) {
        hangupButtonClickListener = listener;
    }

    /**
     * Same one-time pattern as help. The click passes buttonImageUpload itself to the listener.
     */
    public void setUploadButtonClickListener(final View.OnClickListener listener) {
        // Initialize only once
        if (buttonImageUpload != null) {
            return;
        }

        buttonImageUpload = new ShadowedCircleButton(context, R.drawable.icn_midconsult_upload);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(
            buttonImageUpload,
            stringResource,
            "Upload image button."
        );

        buttonImageUpload.setIconTint(waitingRoomColor);
        buttonImageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                userStartedInteraction = true;

                if (listener != null) {
                    listener.onClick(buttonImageUpload);
                }

            }
        });

        mainContainer.addView(buttonImageUpload);
        buttonsArray.add(buttonImageUpload);
        buttonImageUpload.setAlpha(0f);

        configureButtonsAccessibilityFocusOrder();
    }

    /**
     * Spacing tightens once the fan has five or more buttons: four buttons span 3 × 38 = 114°,
     * five span 4 × 34 = 136°.
     */
    private float getAngleSpacing() {
        return (buttonsArray.size() < 5) ? 38f : 34f;
    }

    /**
     * Picks the fan's middle direction from where the preview centre sits. Within radius plus 5 dp
     * of the bottom or top edge it uses a diagonal pointing into the screen: 315 or 45 at the
     * bottom, 225 or 135 at the top, depending on which half holds the centre. Otherwise it uses
     * 270 on the right half and 90 on the left, tilted by half a degree per dp that the centre
     * lies within one preview size of the top or bottom.
     */
    private float getAngleMiddle() {

        float addGap = 5f * density;
        float viewSize = publisherViewRenderer.getViewSize();
        float radius = viewSize / 2f;

        float xMiddle = publisher.getView().getTranslationX() + radius;
        float yMiddle = publisher.getView().getTranslationY() + radius;
        float angleMiddle = 270f;

        if (yMiddle > videoRoomContainer.getHeight() - radius - addGap) {
            angleMiddle = (xMiddle > videoRoomContainer.getWidth() / 2f) ? 315f : 45f;
        } else if (yMiddle < radius + addGap) {
            angleMiddle = (xMiddle > videoRoomContainer.getWidth() / 2f) ? 225f : 135f;
        } else if (xMiddle > videoRoomContainer.getWidth() / 2f) {
            angleMiddle = 270f;
            if (yMiddle < viewSize) {
                // Example: with a 300 px preview, density 3 and centre y 180, (300 − 180) / 3 / 2
                // = 20, so the middle becomes 250° and the fan tilts down, away from the top edge.
                angleMiddle = 270f - (viewSize - yMiddle) / density / 2f;
            } else if (yMiddle > videoRoomContainer.getHeight() - viewSize) {
                angleMiddle = 270f + (yMiddle - (videoRoomContainer.getHeight() - viewSize))/density/2f;
            }
        } else {
            angleMiddle = 90f;
            if (yMiddle < viewSize) {
                angleMiddle = 90f + (viewSize - yMiddle)/density/2f;
            } else if (yMiddle > videoRoomContainer.getHeight() - viewSize) {
                angleMiddle = 90f - (yMiddle - (videoRoomContainer.getHeight() - viewSize))/density/2f;
            }
        }
        return  angleMiddle;
    }

    /**
     * Maps a fraction f (0 = at rest, 1 = folded away) to a fan state. The radius grows by addGap
     * × f, the start angle turns back by 95° × f, the spacing widens by 11° × f, and alpha and
     * scale both fall to 1 − f. Example: f = 0.5 with 38° spacing gives 49.5° spacing, a start
     * angle 47.5° lower, and alpha and scale of 0.5.
     */
    private void setControlButtonsAnimatedState(float animationFraction, float buttonsDistance, float addGap, float angleSpacing, float angleStart) {
        setControlButtonsPositions(buttonsDistance + addGap * animationFraction, angleStart - 95f * animationFraction, angleSpacing + 11f * animationFraction);
        setControlButtonsAlpha(1f - animationFraction);
        setControlButtonsScale(1f - animationFraction);
    }

    /**
     * Folds the fan away, accelerating over 300 ms, as the reverse of showControlButtons. The
     * hidden flag is set first, so button clicks during the fade are already ignored.
     */
    private void hideControlButtons() {
        if (publisherViewRenderer != null) {
            publisherViewRenderer.setControlButtonsHidden(true);
        }

        final float buttonsDistance = buttonsDistanceDp * density;
        final float addGap = buttonsAddGap * density;
        final float angleSpacing = getAngleSpacing();
        final float angleStart = getAngleStart(getAngleMiddle(), angleSpacing);


        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0f, 1f);
        fadeAnim.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        fadeAnim.setInterpolator(new AccelerateInterpolator(1.5f));
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        fadeAnim.start();
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                setControlButtonsAnimatedState(val, buttonsDistance, addGap, angleSpacing, angleStart);
            }
        });
    }

    /**
     * Centres the fan on angleMiddle. With 3 buttons and 38° spacing around 270°, it returns 270 −
     * 38 = 232, giving buttons at 232, 270 and 308.
     */
    private float getAngleStart(float angleMiddle, float angleSpacing) {
        return angleMiddle - angleSpacing * (buttonsArray.size() - 1) / 2f;
    }

    private void setControlButtonsAlpha(float alfa) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setAlpha(alfa);
        }
    }

    private void setControlButtonsScale(float scale) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setScaleX(scale);
            buttonsArray.get(i).setScaleY(scale);
        }
    }

    /**
     * Hardware layers are switched on for animations and back to NONE when the show animations
     * end.
     */
    private void setControlButtonsLayerType(int state) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setLayerType(state, null);
        }
    }

    /**
     * Places the buttons on a circle around the preview centre, one per angleSpacing step from
     * angleStart, in buttonsArray order. The angle is shifted by 90° and the offset subtracted, so
     * 270 puts a button directly left of the centre, 90 directly right, and 315 up and to the
     * left. Example: angle 270, radius 360 px and centre (930, 1770) give an offset of (360, 0),
     * so the button centre lands at (570, 1770).
     */
    private void setControlButtonsPositions(float buttonsDistance, float angleStart, float angleSpacing) {
        if (publisher == null || publisherViewRenderer == null) {
            return;
        }

        float pubX = publisher.getView().getTranslationX();
        float pubY = publisher.getView().getTranslationY();
        float pubRadius = publisherViewRenderer.getViewSize() / 2f;
        pubX += pubRadius;
        pubY += pubRadius;

        density = context.getResources().getDisplayMetrics().density;

        for (int i = 0; i < buttonsArray.size(); i++) {
            double angleRad = Math.PI * (90f + angleStart) / 180;
            float offsetX = (float) Math.cos(angleRad) * buttonsDistance;
            float offsetY = (float) Math.sin(angleRad) * buttonsDistance;

            float finalIconSize = ShadowedCircleButton.getButtonSize(context);

            final ShadowedCircleButton button = buttonsArray.get(i);
            button.setTranslationX(pubX - finalIconSize/2f - offsetX);
            button.setTranslationY(pubY - finalIconSize/2f - offsetY);

            // Keeps each button drawn above the preview, which mainContainer received first.
            button.bringToFront();

            angleStart += angleSpacing;
        }
    }

    /**
     * With audio on, the button is transparent with an icon tinted in the room colour. When muted,
     * it is filled with the room colour, the icon turns white and the pressed colour is a
     * highlight of the room colour; the accessibility title changes to match.
     */
    private void setMuteButtonStyling() {
        ShadowedCircleButtonAccessibilityDelegate delegate = ShadowedCircleButtonAccessibilityDelegate.get(buttonMute);
        if (publishAudio) {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_sound);

            buttonMute.setIconTint(waitingRoomColor);
            buttonMute.setButtonColor(Color.TRANSPARENT);
            buttonMute.setPressedColor(Color.LTGRAY);

            delegate.setUnlocalizedTitle("Mute button.");
        }
        else {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_mute);
            buttonMute.setIconTint(Color.WHITE);
            buttonMute.setButtonColor(waitingRoomColor);
            buttonMute.setPressedColor(Graphics.highlightColor(waitingRoomColor));

            delegate.setUnlocalizedTitle("Mute button, audio is muted.");
        }
    }

    /**
     * Rotates the icon from 0 to −180° over 250 ms; each tap starts again from 0.
     */
    private void spinButtonIcon(final ShadowedCircleButton button) {
        ValueAnimator spinAnim = ValueAnimator.ofFloat(0f, -180f);
        spinAnim.setDuration(250);
        spinAnim.setInterpolator(new LinearInterpolator());
        spinAnim.start();

        spinAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                button.icon.setRotation((float) valueAnimator.getAnimatedValue());
            }
        });
    }

    private VideoRoomManager() {

    }

    /**
     * False until setUpPublisher has created the renderer.
     */
    public boolean areControlButtonsHidden() {
        return publisherViewRenderer != null && publisherViewRenderer.areControlButtonsHidden();
    }

    public boolean didUserStartInteraction() {
        return userStartedInteraction;
    }

    /**
     * Public way to fold the fan away; it also records user interaction.
     */
    public void hideUserControls() {
        userStartedInteraction = true;
        hideControlButtons();
    }

    /**
     * Inserted at index 0 so the waiting room sits below the subscriber and main containers.
     */
    public void setWaitingRoomContainer(ViewGroup waitingRoomContainer) {
        this.waitingRoomContainer = waitingRoomContainer;
        videoRoomContainer.addView(waitingRoomContainer, 0);
    }

    /**
     * Affects only an existing publisher; nothing is stored for one created later.
     */
    public void setPublishVideo(boolean publishVideo) {
        if (publisher != null) {
            publisher.setPublishVideo(publishVideo);
        }
    }

    /**
     * build() always creates a tracker, so in practice the tracker's criteria decide.
     */
    public boolean shouldShowSurvey() {
        if (videoSurveyTracker != null) {
            return videoSurveyTracker.surveyCriteriaMet();
        }

        return false;
    }

    /**
     * Chains each button to its neighbours in buttonsArray so accessibility traversal follows fan
     * order. The index is looked up each time the node info is built.
     */
    private void configureButtonsAccessibilityFocusOrder() {
        for (int i = 0; i < buttonsArray.size(); i++) {
            final ShadowedCircleButton self = buttonsArray.get(i);
            Function2<View, AccessibilityNodeInfoCompat, Unit> modifier = (host, info) -> {
                // Because the index is looked up each time, inserts at index 0 or 1 after this
                // modifier was installed still yield the right neighbours.
                int index = buttonsArray.indexOf(self);
                if (index > 0) {
                    info.setTraversalAfter(buttonsArray.get(index - 1));
                }
                if (index < buttonsArray.size() - 1) {
                    info.setTraversalBefore(buttonsArray.get(index + 1));
                }

                return Unit.INSTANCE;
            };

            ShadowedCircleButton button = buttonsArray.get(i);
            int tagKey = R.id.accessibility_delegate_listener_tag_key;
            // The tag marks buttons that already have a modifier, so repeated calls from the help
            // and upload setters do not stack handlers.
            if (button.getTag(tagKey) == null) {
                AccessibilityUtils.onInitializeAccessibilityNodeInfo(button, modifier);

                button.setTag(tagKey, modifier);
            }
        }
    }

    /**
     * Collects configuration and, in build(), creates a manager that starts connecting at once.
     * build() uses videoAuthDetails and videoRoomContainer straight away, so withVideoAuthDetails
     * and inContainer must be called first.
     */
    public static class Builder {

        private Context context;
        private FrameLayout videoRoomContainer;

        private VideoAuthDetails videoAuthDetails;
        private int color;
        /**
         * Passed only to VideoStatManager.
         */
        private long consultId;
        /**
         * Passed, together with the conference JWT, to the VideoLogger.
         */
        private VideoLogger.VideoLoggerCaller videoLoggerCaller;
        private VideoEventListener videoEventListener;
        private StringResource stringResource;
        private Runnable onStopEvent;
        private Runnable onStartReveal;
        private Runnable onEndReveal;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder inContainer(@NonNull FrameLayout videoRoomContainer) {
            this.videoRoomContainer = videoRoomContainer;
            return this;
        }

        public Builder withVideoAuthDetails(@NonNull VideoAuthDetails videoAuthDetails) {
            this.videoAuthDetails = videoAuthDetails;
            return this;
        }

        public Builder withColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withConsultId(long consultId) {
            this.consultId = consultId;
            return this;
        }

        public Builder withVideoLoggerCaller(VideoLogger.VideoLoggerCaller videoLoggerCaller) {
            this.videoLoggerCaller = videoLoggerCaller;
            return this;
        }

        public Builder withVideoEventListener(VideoEventListener ve) {
            this.videoEventListener = ve;
            return this;
        }

        public Builder withStringResource(StringResource st) {
            this.stringResource = st;
            return this;
        }

        public Builder withStopEvent(@NonNull Runnable onStopEvent) {
            this.onStopEvent = onStopEvent;
            return this;
        }

        public Builder withRevealEvents(Runnable onStartReveal, Runnable onEndReveal) {
            this.onStartReveal = onStartReveal;
            this.onEndReveal = onEndReveal;

            return this;
        }

        /**
         * Order matters. Fields and the handler come first, since an early onError reaches stop().
         * The logger and stats objects exist before the session can report. The containers are
         * created before setSession, because session callbacks add views to them, and the layout
         * listener is installed last.
         */
        public VideoRoomManager build() {
            VideoRoomManager videoRoomManager = new VideoRoomManager();
            videoRoomManager.context = context;
            videoRoomManager.videoRoomContainer = videoRoomContainer;
            videoRoomManager.videoAuthDetails = videoAuthDetails;
            videoRoomManager.waitingRoomColor = color;
            videoRoomManager.videoEventListener = videoEventListener;
            videoRoomManager.stringResource = stringResource;
            videoRoomManager.onStopEvent = onStopEvent;

            videoRoomManager.onStartReveal = onStartReveal;
            videoRoomManager.onEndReveal = onEndReveal;

            videoRoomManager.handler = new Handler();

            videoRoomManager.videoLogger = new VideoLogger(videoAuthDetails.getConferenceJWT(), videoLoggerCaller);
            videoRoomManager.videoStatManager = new VideoStatManager(consultId);
            videoRoomManager.videoSurveyTracker = new VideoSurveyTracker();

            videoRoomManager.setUIContainers();
            // Starts connecting right away; onConnected drives the rest of the setup.
            videoRoomManager.setSession();
            videoRoomManager.setVideoRoomContainer();
            // Stays on until stop() or disconnectSession() clears it.
            videoRoomManager.setFlagKeepScreenOn(true);

            return  videoRoomManager;
        }
    }

}
