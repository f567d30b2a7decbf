/*
 * A VK wall post as a feed shows it: text, date, image, video image and video URL as strings, plus
 * a repost flag.
 */
package ru.elrelix.app.model;

public class VKFeedItem {

    private String id;
    private String text;
    private String date;
    private String image;
    private String videoImage;
    private String videoUrl;
    /**
     * A boxed Boolean, null until set; testing getRepost() directly in an if throws
     * NullPointerException when it is null.
     */
    private Boolean repost;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Boolean getRepost() {
        return repost;
    }

    public void setRepost(Boolean repost) {
        this.repost = repost;
    }
}
