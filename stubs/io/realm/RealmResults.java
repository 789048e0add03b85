/* Stand-in for Realm's query results (see Realm.java): a list that sorts by field name. */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * These results are mutable here; Realm's results throw on add.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(Comparator.comparing(object -> (Comparable) RealmQuery.valueOf(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }
}
