/*
 * One news post as NewsAdapter shows it: the title text, the poster URL that Picasso loads, and
 * the link opened in a custom tab on tap.
 */
package ru.elrelix.app.model;

public class NewsItem {

    private String title;
    private String link;
    private String poster;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
