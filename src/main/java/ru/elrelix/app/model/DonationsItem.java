/*
 * Holds the texts of a donations screen: a message, the qiwi, card, wm and ym payment values, and
 * a donor's name, link and amount. Every field is a String with a plain getter and setter and no
 * checks.
 */
package ru.elrelix.app.model;

public class DonationsItem {

    private String text;
    private String qiwi;
    private String card;
    private String wm;
    private String ym;
    private String name;
    private String link;
    /**
     * Kept as text, so any arithmetic on amounts needs parsing first.
     */
    private String amount;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQiwi() {
        return qiwi;
    }

    public void setQiwi(String qiwi) {
        this.qiwi = qiwi;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getWm() {
        return wm;
    }

    public void setWm(String wm) {
        this.wm = wm;
    }

    public String getYm() {
        return ym;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
