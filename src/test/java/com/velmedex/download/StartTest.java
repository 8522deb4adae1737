package com.velmedex.download;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsBothPages() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.GetSearchFragment());
        assertNotNull(a.findViewById(R.id.sLqTxCoEYoNkRqU));
        assertNotNull(a.findViewById(R.id.EymQPilQNKEC));
    }
}
