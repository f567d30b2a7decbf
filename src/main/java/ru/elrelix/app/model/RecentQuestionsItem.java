/*
 * Its fields are filled by setters; RecentQuestionsAdapter shows the question, the answers and the
 * status.
 */
package ru.elrelix.app.model;

// A recent question of one title, as the title card lists it
public class RecentQuestionsItem {

    private String id;
    private String question;
    /**
     * A String, so RecentQuestionsAdapter passes it straight to setText as text.
     */
    private String answers;
    /**
     * RecentQuestionsAdapter treats any nonzero value as solved; the default 0 shows no mark.
     */
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
