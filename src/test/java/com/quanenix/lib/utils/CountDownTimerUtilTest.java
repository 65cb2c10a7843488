package com.quanenix.lib.utils;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerUtilTest {

    private final List<String> heard = new ArrayList<>();

    private CountDownTimerUtil timer(long millis) {
        return new CountDownTimerUtil(millis, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
                heard.add("tick " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                heard.add("finish");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };
    }

    @Test
    public void ticksAtTheIntervalAndFinishesOnce() {
        timer(1000).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("tick 1000", "tick 700", "tick 400", "finish"), heard);
    }

    @Test
    public void cancelStopsItAndZeroFinishesAtOnce() {
        CountDownTimerUtil timer = timer(1000).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("tick 1000", "tick 700", "cancel"), heard);

        heard.clear();
        timer(0).start();
        assertEquals(List.of("finish"), heard);
    }
}
