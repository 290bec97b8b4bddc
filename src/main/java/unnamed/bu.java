package unnamed;

import java.io.Serializable;

/**
 * The item being played. It travels in the load request's extras, so it is Serializable.
 */
public class bu implements Serializable {
    private String id;
    private String title;
    private String genre;
    private String artist;
    private String authorName;
    private String thumbnail;

    /**
     * True for an item stored on the device.
     */
    private boolean offline;

    public bu() {
    }

    public bu(String id, String title, String genre, String artist, String authorName, String thumbnail, boolean offline) {
        this.id = id;
        this.title = title;
        this.genre = genre;
        this.artist = artist;
        this.authorName = authorName;
        this.thumbnail = thumbnail;
        this.offline = offline;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public String getArtist() {
        return artist;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isOffline() {
        return offline;
    }
}
