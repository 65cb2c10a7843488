package com.velnoro.ysgq.activity;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnoro.ysgq.Launch;
import com.velnoro.ysgq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Properties;

import portal.PortalStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN = "https://www.studyportal.example/studentLogin.html";
    private static final String STUDENT = "https://www.studyportal.example/student.html";

    private PortalStub portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() throws Exception {
        Properties installedVersion = new Properties();
        installedVersion.setProperty("1.lastVersion", "1");
        portal = new PortalStub(installedVersion);
        Launch.usePortal(portal.start(0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    @After
    public void tearDown() {
        portal.stop();
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void launchLoadsLoginPageWithJavaScriptAndDomStorage() {
        assertEquals(LOGIN, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void progressBarShowsWhileLoadingAndStudentPageClearsHistory() {
        View progressBar = activity.findViewById(R.id.progressBar);
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, LOGIN, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, LOGIN);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(shadowWebView.wasClearHistoryCalled());

        client.onPageFinished(webView, STUDENT);
        assertTrue(shadowWebView.wasClearFormDataCalled());
        assertTrue(shadowWebView.wasClearHistoryCalled());
    }

    @Test
    public void menuMovesThroughHistoryRefreshesAndExits() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(activity.getString(R.string.action_exit), menu.findItem(R.id.action_exit).getTitle());
        shadowWebView.pushEntryToHistory(LOGIN);
        shadowWebView.pushEntryToHistory(STUDENT);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_back)));
        assertEquals(LOGIN, webView.getUrl());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward));
        assertEquals(STUDENT, webView.getUrl());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceWithinThreeSecondsToLeave() {
        shadowWebView.pushEntryToHistory(LOGIN);
        shadowWebView.pushEntryToHistory(STUDENT);
        pressBack();
        assertEquals(LOGIN, webView.getUrl());
        assertNull(ShadowToast.getLatestToast());

        pressBack();
        assertEquals(activity.getString(R.string.sys_exit), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        pressBack();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyClearsTheWebViewCache() {
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasClearCacheCalled());
    }

    private void pressBack() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
