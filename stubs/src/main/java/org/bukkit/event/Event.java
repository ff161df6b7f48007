/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }
}
