package com.gardafen.members.sdk.utils;

import android.view.MotionEvent;

import java.util.LinkedList;

/* Class to store a single motion event and the timestamp of the event.  This is used to create a list of events to determine if a UI gesture has taken place.
 *
 */
public final class TouchEvent {

    /**
     * Only events from the last 100 ms are kept, so velocity is measured over at most that window.
     */
    private static final long GESTURE_TRACK_TIME_LIMIT = 100; // set the gesture limit to track to be 100ms
    public float posX;
    public float posY;
    public long time;

    /**
     * Pruning runs through the handler before this event is added to a queue, so the new event
     * itself is never dropped by it.
     */
    public TouchEvent(float x, float y, TouchEventHandler teh) {
        posX = x;
        posY = y;
        time = System.currentTimeMillis();
        teh.removeEventsOverLimit();
    }

    /**
     * Assumes the queue is ordered oldest first. Old entries are removed from the head, stopping
     * at the first recent one.
     */
    public static void removeEventsOverLimit(LinkedList<TouchEvent> eventQueue) {
        long checkTime = System.currentTimeMillis() - GESTURE_TRACK_TIME_LIMIT; // the time to check

        while (!eventQueue.isEmpty()) {
            if (eventQueue.peekFirst() != null && (eventQueue.peekFirst().time < checkTime))
                eventQueue.poll();
            else
                return;
        }
    }

    public static Float calculateGestureVelocity(MotionEvent event, LinkedList<TouchEvent> eventQueue, TouchEventHandler teh, float density) {
        // Masking strips the pointer index bits so that only the action kind is compared.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                eventQueue.add(new TouchEvent(event.getRawX(), event.getY(), teh));
                break;
            case MotionEvent.ACTION_MOVE:
                eventQueue.add(new TouchEvent(event.getRawX(), event.getY(), teh));
                break;
            // Up, cancel and every other action clear the queue, which ends the gesture.
            default:
                eventQueue.clear();
                break;
        }

        if (eventQueue.size() < 2) {
            // not enough events for a movement
            return null;
        } else {
            // get the first event
            float startPos = eventQueue.peekFirst().posX; // note wont be null at this point with success check before
            float endPos = eventQueue.peekLast().posX;

            boolean lastMoveToRight = (endPos > startPos) ? true : false;
            // If the last step moves against the overall direction, the gesture restarts from the
            // next event.
            if (lastMoveToRight != (endPos > eventQueue.get(eventQueue.size() - 2).posX) ? true : false) {
                // direction changed, reset
                eventQueue.clear();
                return null;
            } else {
                // velocity of the gesture
                return ((endPos - startPos) / density) * 5.0f;
            }
        }
    }

    public interface TouchEventHandler {
        void removeEventsOverLimit();
    }
}
