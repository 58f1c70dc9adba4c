/*
 * Immutable carrier for one message string, set once in the constructor.
 */
package com.veldavia.ringtone.remix.model;

public class ModelChangeTab {

    final private String message;
    public ModelChangeTab(String msg) {
        message = msg;
    }

    public String getMessage() {
        return message;
    }
}
