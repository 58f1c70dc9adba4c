/*
 * Immutable name and value pair handed to EventListener.onEvent; the type parameter fixes the
 * value's type.
 */
package com.veldavia.ringtone.remix.event;

public class Event<T> {
    private String name;
    private T value;

    public Event(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
