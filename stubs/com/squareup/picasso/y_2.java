// Build-time name of Picasso's Target: its callbacks under their build-time names, handed on to the real interface.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface y_2 extends Target {
    void a(Bitmap bitmap, q_2.e_2 from);
    void b(Exception e, Drawable errorDrawable);
    void c(Drawable placeHolderDrawable);

    @Override default void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { a(bitmap, new q_2.e_2(from)); }
    @Override default void onBitmapFailed(Exception e, Drawable errorDrawable) { b(e, errorDrawable); }
    @Override default void onPrepareLoad(Drawable placeHolderDrawable) { c(placeHolderDrawable); }
}
