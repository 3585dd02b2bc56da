/*
 * Pairs a remote URI with the local directory it is saved into, plus a public completed flag.
 */
package com.cylevel.pollenallergyalert.model;

import java.io.File;
import java.net.URI;

public class Download {
    private URI uri;
    private File destination;
    public boolean completed = false;

    public Download(URI uri, File destination) {
        this.uri = uri;
        this.destination = destination;
    }

    public URI getUri() {
        return uri;
    }

    public void setDestination(File destination) {
        this.destination = destination;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public File getDestination() {
        return destination;
    }

    /**
     * Takes the last path segment and drops everything from its last dot, so /files/oak.zip under
     * dir gives dir/oak; the segment must contain a dot, or substring throws.
     */
    public File getLocalFile() {
        String path = uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.length());
        String baseName = name.substring(0, name.lastIndexOf('.'));
        return new File(destination, baseName);
    }

    @Override
    public boolean equals(Object o) {
        // Two downloads are equal when their URIs are equal; one with a null URI is never equal to
        // anything.
        return uri != null && o != null && o instanceof Download && uri.equals(((Download) o).getUri());
    }
}
