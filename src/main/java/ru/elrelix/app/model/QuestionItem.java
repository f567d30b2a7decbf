/*
 * The answer count, status and attached values are boxed Integers, so each is null until set, and
 * unboxing an unset one throws NullPointerException. The strings are stored as given.
 */
package ru.elrelix.app.model;

// A question of the lists, with the title it is attached to when there is one
public class QuestionItem {

    private String id;
    private String title;
    private String content;
    /**
     * userName has a setter only, so it cannot be read back through this class.
     */
    private String userName;
    private String userAvatar;
    private String date;
    /**
     * The answer count is a number here, while RecentQuestionsItem keeps its count as a String.
     */
    private Integer answers;
    private Integer status;
    /**
     * Compare these Integers with equals or intValue, since == compares references.
     */
    private Integer attached;
    private String attachId;
    private String attachName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public Integer getAnswers() {
        return answers;
    }

    public void setAnswers(Integer answers) {
        this.answers = answers;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getAttached() {
        return attached;
    }

    public void setAttached(Integer attached) {
        this.attached = attached;
    }

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }
}
