package com.velmedex.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StubServer;

public class FeedbackTest extends AppTestSupport {
    @Test // a suggestion is sent as type 2 with message and contact, then thanked
    public void suggestionIsSentAndThanked() {
        Dialog form = openForm();
        form.findViewById(R.id.ilvruvQViIjDRN).performClick();
        submit(form, "Add a dark theme", "me@example.org");
        assertEquals("Thank you", title(result(form)));
        assertEquals(Map.of("type", "2", "message", "Add a dark theme", "contact", "me@example.org"), StubServer.feedback().get(0));
        assertFalse(form.isShowing());
    }

    @Test // a short message sends nothing; a bug report the receiver refuses shows the failure
    public void shortMessageIsRefusedAndFailedBugReportIsReported() {
        StubServer.down("feedback");
        Dialog form = openForm();
        submit(form, "ok", "");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.VVlkoEPuzq)));
        assertTrue(form.isShowing());
        submit(form, "It stops", "");
        assertEquals("Not sent", title(result(form)));
        assertEquals(1, StubServer.requests().stream().filter(r -> r.startsWith("POST /feedback?")).count());
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("POST /feedback?") && r.contains("type=1")));
    }

    private Dialog openForm() {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if ("Send feedback".contentEquals(menu.getItem(i).getTitle()))
                activity.onOptionsItemSelected(menu.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog form, String message, String contact) {
        ((TextView) form.findViewById(R.id.hOteHDGianSMcm)).setText(message);
        ((TextView) form.findViewById(R.id.AyEAusnFSsXlie)).setText(contact);
        form.findViewById(R.id.QyDHLyLgvnB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog result(Dialog form) {
        waitFor(() -> !form.isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

}
