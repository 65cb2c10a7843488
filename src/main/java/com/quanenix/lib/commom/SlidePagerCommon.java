/*
 * Keeps a group of RadioButtons, a ViewPager and an optional cursor ImageView in step: checking a
 * button turns the pager to the same index, and selecting a page checks its button and animates
 * the cursor from the previous position. Calls must run in order: construct, add radio ids once
 * the layout is set, add any cursor, then build the pager, which throws if no buttons were added.
 * The List overload of buildViewPager switches to a mode that also scrolls the button row.
 */
package com.quanenix.lib.commom;

import android.app.Activity;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quanenix.lib.adapter.FragmentViewPagerAdapter;
import com.quanenix.lib.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SlidePagerCommon implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private Activity mContext;
    private ViewPager mSlidePager; //页面滑动管理
    private ImageView mCursorIv;  //标识ImageView
    /**
     * Optional outside listener that receives every page callback; in onPageSelected it runs
     * before the button and cursor update.
     */
    private ViewPager.OnPageChangeListener mChangeListener;
    /**
     * Slot width in pixels: screen width divided by the page count, or by 4 in list mode; used for
     * the cursor matrix and for scroll positions.
     */
    private int mOffset = 0;//位移量
    private List<RadioButton> mSlideRadios = new ArrayList<RadioButton>();//用来切换标题的RadioButton组
    /**
     * Positions the cursor moves between in fixed mode; filled with the buttons by
     * addSlideRadioId, or replaced by the views given to addCursor.
     */
    private List<View> mSlideViews = new ArrayList<View>();//用来指定移动的绑定View组
    private boolean isUnknownBtnNum = false;//是否按按钮数量未知的方式滚动显示
    /**
     * Index the next cursor animation starts from; 0 matches the first button, which every build
     * checks.
     */
    private int lastIndex = 0;//上一位置
    /**
     * Set only when the group's direct parent is a HorizontalScrollView; scrolled in list mode.
     */
    HorizontalScrollView mScrollView;

    public SlidePagerCommon(Activity activity) {
        mContext = activity;
    }

    /**
     * Ids are looked up in the activity, so its layout must already be set. Each call appends, and
     * the order of the ids becomes the page order. A HorizontalScrollView holding the group is the
     * row that list mode scrolls.
     */
    public void addSlideRadioId(RadioGroup radioGroup, Integer... radioIds) {
        radioGroup.setOnCheckedChangeListener(this);
        isUnknownBtnNum = false;
        if (radioGroup.getParent() instanceof HorizontalScrollView)
            mScrollView = (HorizontalScrollView) radioGroup.getParent();

        for (Integer id : radioIds) {
            RadioButton radioButton = (RadioButton) mContext.findViewById(id);
            // A repeated id finds the same view and throws, but ids earlier in the same call stay
            // added.
            if (mSlideRadios.contains(radioButton))
                throw new IllegalArgumentException("the same to tag for resId");
            mSlideRadios.add(radioButton);
            mSlideViews.add(radioButton);
        }
    }

    /**
     * 创建ViewPager内容视图
     *
     * @param contentFragments
     */
    public void buildViewPager(FragmentManager fm, ViewPager viewPager, Fragment... contentFragments) {

        // The pager is stored before the first button is checked, because that check runs
        // onCheckedChanged, which calls setCurrentItem on it.
        this.mSlidePager = viewPager;
        isUnknownBtnNum = false;

        if (mSlideRadios.size() == 0)
            throw new IllegalArgumentException(
                    "build views fail, please checked!");

        this.mSlidePager.setAdapter(new FragmentViewPagerAdapter(fm, contentFragments));
        this.mSlidePager.setOnPageChangeListener(this);
        mSlideRadios.get(0).setChecked(true);

        //设置待选区域宽度
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080-pixel-wide screen with 3 fragments gives a slot of 360; an empty array
        // divides by zero and throws ArithmeticException.
        this.mOffset = dm.widthPixels / contentFragments.length;
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);

        // The matrix reaches the cursor only if addCursor ran before this build.
        if (mCursorIv != null)
            mCursorIv.setImageMatrix(matrix);

    }

    /**
     * 创建ViewPager内容视图
     *
     * @param contentViews
     */
    public void buildViewPager(ViewPager viewPager, View... contentViews) {

        this.mSlidePager = viewPager;
        isUnknownBtnNum = false;

        if (mSlideRadios.size() == 0)
            throw new IllegalArgumentException(
                    "build views fail, please checked!");

        this.mSlidePager.setAdapter(new ViewPagerAdapter(contentViews));
        this.mSlidePager.setOnPageChangeListener(this);
        mSlideRadios.get(0).setChecked(true);

        //设置待选区域宽度
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.mOffset = dm.widthPixels / contentViews.length;
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);

        if (mCursorIv != null)
            mCursorIv.setImageMatrix(matrix);

    }

    /**
     * 创建ViewPager内容视图
     *
     * @param contentViews
     */
    public void buildViewPager(ViewPager viewPager, List<View> contentViews) {

        this.mSlidePager = viewPager;
        // List mode makes onPageSelected call unknownSlideCursor, which scrolls mScrollView.
        isUnknownBtnNum = true;

        if (mSlideRadios.size() == 0)
            throw new IllegalArgumentException(
                    "build views fail, please checked!");

        this.mSlidePager.setAdapter(new ViewPagerAdapter(contentViews));
        this.mSlidePager.setOnPageChangeListener(this);
        mSlideRadios.get(0).setChecked(true);

        //设置待选区域宽度
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The slot is a fixed quarter of the screen whatever the list size, so 1080 pixels gives
        // 270.
        this.mOffset = dm.widthPixels / 4;
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);

        if (mCursorIv != null)
            mCursorIv.setImageMatrix(matrix);

    }

    /**
     * 设定标识器控件
     *
     * @param cursorIv
     */
    public void addCursor(ImageView cursorIv) {
        this.mCursorIv = cursorIv;
    }

    /**
     * 设定标识器控件
     *
     * @param cursorIv
     */
    public void addCursor(final ImageView cursorIv, View... views) {

        this.mCursorIv = cursorIv;
        // The buttons' positions are dropped; these views become both cursor targets and click
        // targets, in the order given.
        mSlideViews.clear();

        for (final View view : views) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index is looked up at click time, so the pager must be built before the
                    // first click.
                    mSlidePager.setCurrentItem(mSlideViews.indexOf(view), true);
                }
            });

            mSlideViews.add(view);
        }

    }

    /**
     * 设定页面切换事件
     */
    public void setOnPageChangeListener(
            ViewPager.OnPageChangeListener changeListener) {
        this.mChangeListener = changeListener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mChangeListener != null)
            mChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mChangeListener != null)
            mChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int select) {
        if (mChangeListener != null)
            mChangeListener.onPageSelected(select);
        // Checking the button fires onCheckedChanged, which asks for the page that is already
        // current.
        mSlideRadios.get(select).setChecked(true);

        if (isUnknownBtnNum)
            unknownSlideCursor(select);
        else
            slideCursor(select);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Linear search from button id to page index; an id not in the list changes nothing.
        // Example: checking the third button turns to page 2.
        for (int i = 0; i < mSlideRadios.size(); i++) {
            if (mSlideRadios.get(i).getId() == checkedId) {
                mSlidePager.setCurrentItem(i, true);
                break;
            }
        }

    }

    /**
     * 指针移动
     *
     * @param select
     */
    private void slideCursor(int select) {

        if (mCursorIv != null) {

            Animation animation = null;

            // TranslateAnimation deltas are relative to the cursor's own place: the first page
            // animates from the previous view's left edge back to 0, any other from that edge to
            // the target's left edge, e.g. 0 to 720 when moving from page 0 to a view at left 720.
            if (select == 0) {
                animation = new TranslateAnimation(mSlideViews.get(lastIndex)
                        .getLeft(), 0, 0, 0);
            } else if (select == mSlideViews.size() - 1) {
                animation = new TranslateAnimation(mSlideViews.get(lastIndex)
                        .getLeft(), mSlideViews.get(select).getLeft(), 0, 0);
            } else
                animation = new TranslateAnimation(mSlideViews.get(lastIndex)
                        .getLeft(), mSlideViews.get(select).getLeft(), 0, 0);

            lastIndex = select;
            // Fill-after holds the cursor at the end offset, since the animation does not move the
            // view itself; the slide lasts 250 ms.
            animation.setFillAfter(true);
            animation.setDuration(250);
            mCursorIv.startAnimation(animation);
        }
    }

    /**
     * 指针移动
     *
     * @param select
     */
    private void unknownSlideCursor(int select) {

        if (mCursorIv != null) {

            Animation animation = null;

            if (select == 0) {
                // The first page scrolls the row to its left edge and the last page to its right
                // edge.
                mScrollView.smoothScrollTo(mSlideRadios.get(select).getLeft(), 0);
                animation = new TranslateAnimation(mSlideRadios.get(lastIndex)
                        .getLeft(), 0, 0, 0);
            } else if (select == mSlideRadios.size() - 1) {
                mScrollView.smoothScrollTo(mSlideRadios.get(select).getRight(), 0);
                animation = new TranslateAnimation(mSlideRadios.get(lastIndex)
                        .getLeft(), mSlideRadios.get(select).getLeft(), 0, 0);
            } else {
                // Middle pages scroll so the button two places back sits at the left plus half a
                // slot. Example: slot 270, selecting page 3 with button 1 at left 270 scrolls to
                // 405; page 1 scrolls to the start.
                if (select >= 2)
                    mScrollView.smoothScrollTo(mSlideRadios.get(select - 2).getLeft()
                            + mOffset / 2, 0);
                else
                    mScrollView.smoothScrollTo(mSlideRadios.get(0).getLeft(), 0);
                animation = new TranslateAnimation(mSlideRadios.get(lastIndex)
                        .getLeft(), mSlideRadios.get(select).getLeft(), 0, 0);
            }

            lastIndex = select;
            animation.setFillAfter(true);
            animation.setDuration(250);
            mCursorIv.startAnimation(animation);
        }
    }

    /**
     * 获取当前选中Item
     *
     * @return
     */
    public int getCurrentSelectId() {
        // Reads the pager directly, so a pager must already be built.
        return mSlidePager.getCurrentItem();
    }
}
