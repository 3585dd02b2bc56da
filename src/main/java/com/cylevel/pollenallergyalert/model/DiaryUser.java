/*
 * Pairs an id and a name that DiaryService sends to identify a diary user in its request URLs.
 */
package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class DiaryUser implements Serializable {
    private static final long serialVersionUID = -4906223206027883031L;
    private int id;
    private String name;

    public DiaryUser(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
