/*
 * Keeps one lazily created registry whose actors list holds each registered MapSprite at most
 * once, in registration order. updateAll calls onUpdate on each actor in that order, and
 * releaseAll calls onRelease on each and then empties the list.
 */
package unnamed;

import java.util.Vector;

// Global actor registry.
public final class ActorRegistry {
    private static ActorRegistry instance = null;
    public Vector actors = new Vector();

    private ActorRegistry() {}

    public static ActorRegistry getInstance() {
        if (instance == null) instance = new ActorRegistry();
        return instance;
    }

    public final void updateAll() {
        try {
            // The size is read once, so actors added during an onUpdate wait for the next pass. An
            // exception from any actor ends the pass for the actors after it.
            int size = this.actors.size();
            for (int i = 0; i < size; ++i) {
                ((MapSprite) this.actors.elementAt(i)).onUpdate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void register(MapSprite actor) {
        if (actor == null) return;
        if (!this.actors.contains(actor)) this.actors.addElement(actor);
    }

    /**
     * Each actor's onRelease runs before the list is cleared. The result is always true.
     */
    public final boolean releaseAll() {
        if (!this.actors.isEmpty()) {
            int size = this.actors.size();
            for (int i = 0; i < size; ++i) {
                ((MapSprite) this.actors.elementAt(i)).onRelease();
            }
            this.actors.removeAllElements();
        }
        return true;
    }
}
