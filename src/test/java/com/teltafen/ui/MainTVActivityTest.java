package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTVActivityTest {

    @Test
    public void unregisteredStartShowsTheRegistrationForm() {
        MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.contractIdEditText));
        assertNotNull(activity.findViewById(R.id.deviceNameEditText));
        assertNotNull(activity.findViewById(R.id.userNameeditText));
        TextView register = (TextView) activity.findViewById(R.id.loadBtn);
        assertEquals("Register", register.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinnerDevices).getVisibility());
    }
}
