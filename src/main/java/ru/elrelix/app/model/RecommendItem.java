/*
 * A recommended title: its id, its ruTitle and a second title, each a plain String with a getter
 * and setter.
 */
package ru.elrelix.app.model;

public class RecommendItem {

    private String id;
    private String ruTitle;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuTitle() {
        return ruTitle;
    }

    public void setRuTitle(String ruTitle) {
        this.ruTitle = ruTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
