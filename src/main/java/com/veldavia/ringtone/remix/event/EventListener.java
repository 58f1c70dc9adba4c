/*
 * Single-method callback receiving an Event, so a lambda can implement it.
 */
package com.veldavia.ringtone.remix.event;

public interface EventListener<T> {
    void onEvent(Event<T> event);
}
