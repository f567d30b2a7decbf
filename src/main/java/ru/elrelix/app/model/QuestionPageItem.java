/*
 * Holds one thread post with its title, author, content, poster name, avatar and date, plus the
 * solved, type, rating and ratingId values. Every numeric field is a boxed Integer that stays null
 * until set. id has a setter only.
 */
package ru.elrelix.app.model;

// One post of a question thread: the question itself (type 0) or an answer (type 1 is the solution)
public class QuestionPageItem {

    private String title;
    private String author;
    private String id;
    private String content;
    private String userName;
    private String userAvatar;
    private String date;
    /**
     * solved is stored apart from type; unboxing either while unset throws NullPointerException.
     */
    private Integer solved;
    /**
     * Compare with equals or intValue, for example type.equals(1), since == on two Integers
     * compares references.
     */
    private Integer type;
    /**
     * Boxed, so a post whose rating was never set reads null, not 0.
     */
    private Integer rating;
    private Integer ratingId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getSolved() {
        return solved;
    }

    public void setSolved(Integer solved) {
        this.solved = solved;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public Integer getRatingId() {
        return ratingId;
    }

    public void setRatingId(Integer ratingId) {
        this.ratingId = ratingId;
    }
}
