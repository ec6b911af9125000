/*
 * A plain holder for one category row, read and written only through the id and name accessors.
 */
package com.evrirel.store.model;

/**
 * A category of the store. The key id is the server's category id.
 */
public class Category {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
