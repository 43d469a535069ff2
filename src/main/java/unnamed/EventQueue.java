package unnamed;

import java.util.Vector;

public final class EventQueue extends Vector {

    public EventQueue() {
    }

    // Removes and returns the first element, or null when empty
    public final Object poll() {
        // A stored null element cannot be told apart from an empty queue.
        if (isEmpty()) {
            return null;
        }
        Object front = super.elementAt(0);
        removeElementAt(0);
        return front;
    }

    public final void discardAll() {
        removeAllElements();
    }
}
