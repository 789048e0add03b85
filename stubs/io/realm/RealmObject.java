/* Stand-in for Realm's stored object (see Realm.java): valid while the open store holds it. */
package io.realm;

public abstract class RealmObject {

    /**
     * Unstored objects give false here; Realm reports unmanaged objects as valid.
     */
    public final boolean isValid() {
        return Realm.holds(this);
    }
}
