/*
 * Holds the data of one title as the lists fill it: names, thumbnail, votes and grade, genre,
 * year, country, episodes, the duber and translator credits and the description as strings, plus
 * the int rType. It is Serializable so it can ride in an intent extra, and every field is a String
 * or an int, so the whole object serializes.
 */
package ru.elrelix.app.model;

import java.io.Serializable;

// A title of the lists; travels to Details as the "feed" extra
public class AnimeItem implements Serializable {

    private String id;
    private String title;
    private String titleOriginal;
    private String titleRussian;
    private String titleEpisodes;
    private String thumbnail;
    /**
     * Votes and grade are kept as text, so any numeric sort or arithmetic needs parsing first.
     */
    private String votes;
    private String grade;
    private String genre;
    private String year;
    private String country;
    private String episodes;
    private String duber;
    private String translator;
    private String description;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int rType;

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

    // the full "RU / EN [episodes]" title: the lists set and read it under this name too
    public String getTitleFull() {
        return title;
    }

    /**
     * Writes the same field as setTitle, so whichever of the two runs last wins.
     */
    public void setTitleFull(String title) {
        this.title = title;
    }

    public void setTitleOriginal(String titleOriginal) {
        this.titleOriginal = titleOriginal;
    }

    public void setTitleRussian(String titleRussian) {
        this.titleRussian = titleRussian;
    }

    public void setTitleEpisodes(String titleEpisodes) {
        this.titleEpisodes = titleEpisodes;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEpisodes() {
        return episodes;
    }

    public void setEpisodes(String episodes) {
        this.episodes = episodes;
    }

    public String getDuber() {
        return duber;
    }

    public void setDuber(String duber) {
        this.duber = duber;
    }

    public String getTranslator() {
        return translator;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRType() {
        return rType;
    }

    /**
     * Takes an Integer that is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public void setRType(Integer rType) {
        this.rType = rType;
    }
}
