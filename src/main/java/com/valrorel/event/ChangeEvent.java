/*
 * Carries a flag posted on the EventBus after the downloads table changes.
 */
package com.valrorel.event;

public class ChangeEvent {

    public final boolean changed;

    public ChangeEvent(boolean changed) {
        this.changed = changed;
    }
}
