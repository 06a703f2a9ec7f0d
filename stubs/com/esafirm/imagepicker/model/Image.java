package com.esafirm.imagepicker.model;

/**
 * Stand-in for the image picker library's picked image (not served): a() is its file path.
 */
public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String a() {
        return path;
    }
}
