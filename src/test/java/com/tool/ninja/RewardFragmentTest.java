package com.tool.ninja;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardFragmentTest {

    @Test
    public void startShowsTheRewardScreen() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.editText, R.id.idsEditText, R.id.drawButton, R.id.textView}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
