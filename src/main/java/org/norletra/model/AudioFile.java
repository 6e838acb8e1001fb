/*
 * Holds one audio file found by a scan: its display name, absolute path, last-modified time in
 * milliseconds and size in bytes.
 */
package org.norletra.model;

import java.io.Serializable;

public class AudioFile implements Serializable {

    String name;
    String path;
    /**
     * Sort key for the list, which puts the newest file first.
     */
    long lastModified;
    long length;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLength(long length) {
        this.length = length;
    }

}
