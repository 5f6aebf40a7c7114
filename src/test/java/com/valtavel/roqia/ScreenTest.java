package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void screenOpensWithTracksAndControls() {
        ActivityController<Audio626272> controller = Robolectric.buildActivity(Audio626272.class).setup();
        Audio626272 screen = controller.get();
        host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 4);
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
