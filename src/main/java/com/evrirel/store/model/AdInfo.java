/*
 * Holds one ad as it is read from the ad reply. Only id has a setter, so the local key is assigned
 * after the object is built.
 */
package com.evrirel.store.model;

/**
 * An ad of the server's ad reply. id is the local key (0 until saved); position tells where the ad
 * shows, 2 being the launcher home.
 */
public class AdInfo {
    private int id;
    private int position;
    private String name;
    private String imgurl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }
}
