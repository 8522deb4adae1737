package com.velmedex.download;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

public class SearchTest extends AppTestSupport {
    @Test
    public void queryListsMatchingTracksWithDetails() {
        start();
        search("song");
        assertEquals(15, results().getAdapter().getItemCount());
        assertEquals("Morning Rain Song", ((TextView) row(0, R.id.NsPUDbvtmzojS)).getText().toString());
        System.out.println(((TextView) row(0, R.id.XyMAmLiWHWAtiyY)).getText() + " | " + ((TextView) row(0, R.id.YUkyyPRbabEDVfr)).getText() + " | " + ((TextView) row(0, R.id.WvVfUBueYp)).getText());
    }
}
