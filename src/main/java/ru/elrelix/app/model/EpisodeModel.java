/*
 * One episode: its id, URL, title and number. It is Serializable, so episodes can be put in an
 * intent or bundle, provided any list holding them is serializable too.
 */
package ru.elrelix.app.model;

import java.io.Serializable;

public class EpisodeModel implements Serializable {

    private String id;
    private String url;
    private String title;
    /**
     * The number is a String, so sorting by it is lexical: "10" sorts before "9".
     */
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
