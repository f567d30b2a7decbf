/*
 * A video's id and thumbnail URL; YouTubeAdapter loads the thumbnail and builds the watch URL from
 * the id.
 */
package ru.elrelix.app.model;

public class YouTubeItem {

    private String id;
    private String thumbnail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
