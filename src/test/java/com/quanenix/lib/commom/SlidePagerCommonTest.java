/*
 * Checks that SlidePagerCommon keeps a RadioGroup and a ViewPager in step in both directions and
 * moves a cursor image when a radio changes. It does so for each of the three buildViewPager
 * forms: fragments, view varargs and a view list. It also checks that a radio id registered twice
 * is refused. setUp puts three radios, a cursor and a pager into the activity's content view, so
 * findViewById finds them.
 */
package com.quanenix.lib.commom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlidePagerCommonTest {

    private FragmentActivity activity;
    private RadioGroup group;
    private ViewPager pager;
    private ImageView cursor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        group = new RadioGroup(activity);
        for (int id = 1; id <= 3; id++) {
            RadioButton radio = new RadioButton(activity);
            // Ids 1, 2 and 3 line up with pages 0, 1 and 2, in the order later passed to
            // addSlideRadioId.
            radio.setId(id);
            group.addView(radio);
        }
        HorizontalScrollView tabs = new HorizontalScrollView(activity);
        tabs.addView(group);
        pager = new ViewPager(activity);
        // A ViewPager holding fragments needs an id, because FragmentPagerAdapter tags its
        // fragments with the container's id.
        pager.setId(100);
        cursor = new ImageView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(tabs);
        root.addView(cursor);
        root.addView(pager);
        activity.setContentView(root);
    }

    @Test
    public void radiosAndPagesFollowEachOtherInEveryBuildMode() {
        for (int mode = 0; mode < 3; mode++) {
            // A new SlidePagerCommon is made each round, but the group, pager and cursor are
            // shared, so each round starts from the state the previous one left.
            SlidePagerCommon common = new SlidePagerCommon(activity);
            common.addSlideRadioId(group, 1, 2, 3);
            common.addCursor(cursor);
            if (mode == 0) {
                common.buildViewPager(activity.getSupportFragmentManager(), pager, new Fragment(), new Fragment(), new Fragment());
            } else if (mode == 1) {
                common.buildViewPager(pager, new View(activity), new View(activity), new View(activity));
            } else {
                common.buildViewPager(pager, List.of(new View(activity), new View(activity), new View(activity)));
            }
            assertEquals(0, common.getCurrentSelectId());

            // Clears the previous round's cursor animation, so the instanceof check sees only this
            // round's move.
            cursor.clearAnimation();
            ((RadioButton) activity.findViewById(2)).setChecked(true);
            // Checking radio id 2 must move the pager to page 1, the id's position in
            // addSlideRadioId.
            assertEquals("mode " + mode, 1, pager.getCurrentItem());
            assertTrue(cursor.getAnimation() instanceof TranslateAnimation);

            // The other direction: page 2 checks radio 3, and page 0 checks radio 1.
            pager.setCurrentItem(2);
            assertEquals(3, group.getCheckedRadioButtonId());
            pager.setCurrentItem(0);
            assertEquals(1, group.getCheckedRadioButtonId());
        }
    }

    @Test
    public void aRepeatedRadioIdIsRefused() {
        SlidePagerCommon common = new SlidePagerCommon(activity);
        common.addSlideRadioId(group, 1, 2);
        // Id 2 was already registered by the first call, so passing it again throws.
        assertThrows(IllegalArgumentException.class, () -> common.addSlideRadioId(group, 2));
    }
}
