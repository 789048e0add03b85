/*
 * Stand-in for the Realm database, whose Android library loads native code that cannot run on the
 * JVM: an in-memory store with only the members this app calls. Realm.init opens an empty store.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Map<Class<?>, List<RealmObject>> store;

    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return new Realm();
    }

    static boolean holds(RealmObject object) {
        return store != null && store.getOrDefault(object.getClass(), new ArrayList<>()).contains(object);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) store.getOrDefault(clazz, new ArrayList<>()));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * Returns the argument itself, where Realm returns a managed copy; no open transaction is
     * required here.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        return object;
    }

    @Override
    public void close() {
    }
}
