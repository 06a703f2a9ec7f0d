package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

/**
 * Stand-in for the image picker library (not served): the members the picker screen calls, under
 * the names it calls them. It hands the pick to the system's picker and reads file Uris back.
 */
public class ImagePicker {
    private final Activity activity;
    private int limit = 1;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker a(Activity activity) {
        return new ImagePicker(activity);
    }

    // options that the system's picker has no counterpart for
    public ImagePicker b(boolean value) {
        return this;
    }

    public ImagePicker c(boolean value) {
        return this;
    }

    public ImagePicker a(boolean value) {
        return this;
    }

    // single mode
    public ImagePicker c() {
        limit = 1;
        return this;
    }

    public ImagePicker a(int limit) {
        this.limit = limit;
        return this;
    }

    public void b(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Image a(Intent data) {
        Uri uri = data == null ? null : data.getData();
        return uri == null ? null : new Image(uri.getPath());
    }
}
