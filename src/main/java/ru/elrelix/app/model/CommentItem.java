/*
 * A plain holder for one comment, filled by setters and read by getters with no checks or
 * conversion.
 */
package ru.elrelix.app.model;

// One comment of a title: the author, the HTML message, its rating and the info line
public class CommentItem {

    /**
     * A primitive, so it reads 0 until set.
     */
    private int id;
    private String nickname;
    private String avatar;
    private String message;
    /**
     * The rating is text, so comparing ratings needs parsing first.
     */
    private String rating;
    private String info;

    /**
     * Returns the int boxed as an Integer; compare two ids with equals or intValue, since ==
     * compares references.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
