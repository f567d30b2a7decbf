/*
 * A favourite title as a list shows it: id, title, image, year, country and genre with getters and
 * setters, plus the status and isFav ints.
 */
package ru.elrelix.app.model;

public class FavModel {

    private String id;
    private String title;
    private String image;
    private String year;
    private String country;
    private String genre;
    /**
     * status and isFav have setters only, so they can be stored here but not read back through
     * this class; both read 0 until set.
     */
    private int status;
    private int isFav;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }
}
