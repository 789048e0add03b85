package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now; the listen-now bar shows its name.
 */
public class OnAir extends RealmObject {

    private String name;

    /**
     * Realm needs this no-argument constructor to build stored objects.
     */
    public OnAir() {
    }

    public OnAir(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
