/*
 * Subclass of the platform Observable that adds no behaviour.
 */
package unnamed;

import android.database.Observable;

public final class ChangeObservable extends Observable {
    public ChangeObservable() {
    }
}
