package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Stand-in for Weibo's image object. */
public class ImageObject {
    public Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
