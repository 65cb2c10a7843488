/*
 * Checks the base activities under Robolectric. A Screen subclass tests BaseAppCompatActivity's
 * creation hooks and broadcast handling. The loading dialog that BaseUtils.sendProgressBroadcast
 * toggles is checked in each base activity kind, and BaseUtils.showProgress and dismissProgress
 * are checked on several view types. Every activity started through launch is destroyed in
 * tearDown, so its receiver is unregistered before the next test.
 */
package com.quanenix.lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanenix.lib.widget.GifView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {

    /** A screen as the app writes them. */
    public static class Screen extends BaseAppCompatActivity {
        /**
         * Records each hook and broadcast in arrival order, for the first test to compare.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState, String tag) {
            calls.add("onCreate " + tag);
        }

        @Override
        public void findView() {
            calls.add("findView");
        }

        @Override
        public void initialize() {
            calls.add("initialize");
        }

        @Override
        public void onReceiveBroadcast(int value, Bundle bundle) {
            // Reads "k" from the bundle, so a broadcast sent with no extras throws here.
            calls.add("received " + value + " " + bundle.getString("k"));
        }
    }

    /** Each screen is destroyed at the end, so that no later test's broadcast reaches it. */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    @After
    public void tearDown() {
        // Takes each activity down to destroy, which is where BaseAppCompatActivity unregisters
        // its receiver.
        for (ActivityController<? extends Activity> controller : launched) controller.pause().stop().destroy();
    }

    private <T extends Activity> T launch(Class<T> cls) {
        // setup drives create, start, resume and visible, so the receiver is registered before the
        // test sends anything.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        launched.add(controller);
        return controller.get();
    }

    @Test
    public void baseAppCompatActivityCreatesInOrderAndAnswersBroadcasts() {
        Screen screen = launch(Screen.class);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        screen.sendBroadcast(5, bundle);
        // Broadcasts are delivered through the main looper, so it is idled before the calls are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onCreate Screen", "findView", "initialize", "received 5 v"), screen.calls);

        screen.requestExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // A fresh screen is used because the first is already finishing. actionFinish ignores its
        // view, so null is accepted.
        Screen other = launch(Screen.class);
        other.actionFinish(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void sendProgressBroadcastReachesTheLiveActivityOrBroadcasts() {
        Activity app = null;
        // This loop never idles the looper. With a class given, the dialog must show and hide at
        // once in all three kinds, including the two that have no receiver.
        for (Class<? extends Activity> cls : List.of(BaseActivity.class, BaseFragmentActivity.class, Screen.class)) {
            app = launch(cls);
            BaseUtils.sendProgressBroadcast(RuntimeEnvironment.getApplication(), true, cls);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(cls.getSimpleName(), loading.isShowing());
            BaseUtils.sendProgressBroadcast(RuntimeEnvironment.getApplication(), false, cls);
            assertFalse(cls.getSimpleName(), loading.isShowing());
        }

        // Clears the recorded dialogs, so the next getLatestDialog can only return one made by the
        // calls below.
        ShadowDialog.reset();
        // With a null class, and below with a class that has no live activity, the test idles the
        // looper before checking. app is the Screen from the last loop round, the only kind with a
        // receiver.
        BaseUtils.sendProgressBroadcast(app, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        BaseUtils.sendProgressBroadcast(app, false, BaseActivitiesTest.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void showAndDismissProgressTurnEachKindOfView() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView spinner = new ImageView(context);
        // Covers an ImageView, a ProgressBar, a GifView, a plain View and a null entry, which both
        // calls must skip.
        View[] views = {spinner, new ProgressBar(context), new GifView(context), new View(context), null};
        for (View v : views) if (v != null) v.setVisibility(View.GONE);

        BaseUtils.showProgress(context, views);
        for (View v : views) if (v != null) assertEquals(View.VISIBLE, v.getVisibility());
        // The ImageView is expected to spin: a RotateAnimation with repeat count -1, which is
        // Animation.INFINITE.
        assertTrue(spinner.getAnimation() instanceof RotateAnimation);
        assertEquals(-1, spinner.getAnimation().getRepeatCount());

        BaseUtils.dismissProgress(views);
        // Dismissed views end INVISIBLE, not GONE, and the spinner's animation is cleared.
        for (View v : views) if (v != null) assertEquals(View.INVISIBLE, v.getVisibility());
        assertNull(spinner.getAnimation());
    }
}
