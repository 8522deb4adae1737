package com.velmedex.download;

import static org.junit.Assert.*;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTestSupport {
    // the start shows the search page with its field open and the downloads page; rows use Font Awesome
    @Test
    public void startShowsBothPagesWithTheSearchFieldOpen() {
        start();
        assertNotNull(results());
        assertNotNull(downloads());
        SearchView field = find(activity.getWindow().getDecorView());
        assertFalse(field.isIconified());
        search("song");
        Button mp3 = (Button) row(0, R.id.BSwyRllatUv);
        assertSame(DownloadConstants.awsomeFont, mp3.getTypeface());
        assertEquals("MP3 " + DownloadConstants.fa_download, mp3.getText().toString());
    }

    static SearchView find(View v) {
        if (v instanceof SearchView)
            return (SearchView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
