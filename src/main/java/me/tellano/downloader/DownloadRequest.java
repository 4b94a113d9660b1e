/*
 * Carries one download's link and username to the Downloader service as a Serializable intent
 * extra. Both fields are public and final.
 */
package me.tellano.downloader;

import java.io.Serializable;

/**
 * One queued download: the link and the username the file is saved under.
 */
public class DownloadRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String link;
    public final String username;

    public DownloadRequest(String link, String username) {
        this.link = link;
        this.username = username;
    }
}
