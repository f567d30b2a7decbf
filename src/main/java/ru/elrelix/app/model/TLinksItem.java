/*
 * One torrent link entry: name, URL and the seed, leech, download, episodes and size values, all
 * kept as strings with plain accessors.
 */
package ru.elrelix.app.model;

public class TLinksItem {

    private String name;
    private String url;
    /**
     * Seed and leech are text, so numeric comparison needs parsing: as strings, "9" sorts after
     * "10".
     */
    private String seed;
    private String leech;
    private String download;
    private String episodes;
    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getLeech() {
        return leech;
    }

    public void setLeech(String leech) {
        this.leech = leech;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getEpisodes() {
        return episodes;
    }

    public void setEpisodes(String episodes) {
        this.episodes = episodes;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
