package com.velmedex.download;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

class ProgressDrawableFactory {
    /** A flat bar: grey track, blue progress. Each bar gets its own, since a drawable keeps its level. */
    static Drawable createDrawable() {
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.rgb(0xe0, 0xe0, 0xe0)),
                new ClipDrawable(new ColorDrawable(Color.rgb(0x1e, 0x88, 0xe5)), Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /** The text inside a CDATA section, or the text itself when it has none. */
    static String stripCDATA(String s) {
        return s.replace("<![CDATA[", "").replace("]]>", "");
    }
}
