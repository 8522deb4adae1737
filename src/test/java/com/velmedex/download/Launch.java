package com.velmedex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (./start [query], see README): MainActivity under Robolectric against the
 * stand-in server. It types the query into the search field, prints what each page shows and,
 * in native graphics mode, writes target/start.png. Not part of the test suite.
 */
public class Launch extends AppTestSupport {
    @Test
    public void run() throws Exception {
        start();
        String query = System.getProperty("query", "");
        SearchView field = StartTest.find(activity.getWindow().getDecorView());
        if (!query.isEmpty()) {
            field.setQuery(query, false);
            // the system turns a submitted query into ACTION_SEARCH, as search() delivers it
            search(query);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== search field: " + (field.isIconified() ? "closed" : "open") + " \"" + field.getQuery() + "\"");
        System.out.println("== search page");
        print(results(), "");
        System.out.println("== downloads page");
        print(downloads(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to target/start.png");
        }
    }

    /** The texts of the visible views, one a line, indented by depth; glyphs are Font Awesome's. */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).length() > 0)
            System.out.println(indent + ((TextView) v).getText().toString().replace("\n", " / "));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i), v instanceof android.support.v7.widget.CardView ? "  " : indent);
        if (v instanceof android.support.v7.widget.CardView)
            System.out.println("  --");
    }
}
