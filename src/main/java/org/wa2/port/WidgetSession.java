/*
 * Tracks which activity currently owns the widget, together with a generation counter. A ticket
 * captured earlier stays current only while the same owner is attached and no attach or detach has
 * since changed ownership.
 */
package org.wa2.port;

final class WidgetSession<T> {
    static final class Ticket<T> {
        final T owner;
        final long generation;
        Ticket(T owner, long generation) {
            this.owner = owner;
            this.generation = generation;
        }
    }

    private T owner;
    private long generation;

    synchronized Ticket<T> capture() {
        return new Ticket<T>(owner, generation);
    }

    synchronized boolean current(Ticket<T> ticket) {
        return ticket != null && owner != null && ticket.owner == owner &&
                ticket.generation == generation;
    }

    synchronized boolean attach(T activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Missing widget activity");
        }
        // Re-attaching the same activity keeps the generation, so outstanding tickets stay valid.
        if (owner == activity) return false;
        generation++;
        owner = activity;
        return true;
    }

    synchronized boolean detach(T activity) {
        // A stale activity detaching after another one attached changes nothing.
        if (owner != activity) return false;
        generation++;
        owner = null;
        return true;
    }
}
