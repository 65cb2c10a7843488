package com.velnoro.ysgq.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quanenix.lib.R;
import com.quanenix.lib.utils.UpdateManager;
import com.velnoro.ysgq.Launch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import portal.PortalStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    private static final String APK = "https://www.studyportal.example/download/ysgq.apk";

    private final Properties records = new Properties();
    private PortalStub portal;
    private MainActivity activity;

    /** Each launched MainActivity is destroyed at the end, so that no later test's broadcast reaches it. */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @After
    public void tearDown() {
        if (portal != null) portal.stop();
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
    }

    @Test
    public void newerVersionOpensTheDialogWithTheServersTextOrTheDefault() throws Exception {
        Dialog dialog = launch(2, 1, "修复登录问题");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.update_title, "1.0"), Launch.text(dialog, R.id.title_tv));
        assertEquals("修复登录问题", Launch.text(dialog, R.id.content_tv));

        portal.stop();
        dialog = launch(2, 1, "");
        assertEquals(activity.getString(R.string.update_content, activity.getString(R.string.app_name)),
                Launch.text(dialog, R.id.content_tv));
    }

    @Test
    public void sameOrOlderVersionRefusedApptypeOrNoServerShowNoDialog() throws Exception {
        assertNull(launch(1, 0, "same"));
        portal.stop();
        assertNull(launch(0, 0, "older"));
        portal.stop();

        records.clear();
        records.setProperty("2.lastVersion", "5");
        portal = new PortalStub(records);
        Launch.usePortal(portal.start(0));
        assertNull(launchAndWait());

        portal.stop();
        portal = null;
        assertNull(launchAndWait());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmDownloadsInBackgroundThenInstalls() throws Exception {
        Dialog dialog = launch(2, 1, "新");
        dialog.findViewById(R.id.confirm_btn).performClick();
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_pb).getVisibility());
        assertEquals(activity.getString(R.string.background_update), Launch.text(dialog, R.id.confirm_btn));

        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(activity.getString(R.string.background_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        reportDownload(request, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(shadowOf(request).getDestination(), install.getData());
    }

    @Test
    public void failedDownloadToastsUpdateFail() throws Exception {
        launch(2, 1, "新").findViewById(R.id.confirm_btn).performClick();
        reportDownload(shadowOf(downloads()).getRequest(0), DownloadManager.STATUS_FAILED);
        assertEquals(activity.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndItsCancelClosesTheApp() throws Exception {
        Dialog dialog = launch(3, 2, "必须更新");
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.update_exit), Launch.text(dialog, R.id.cancel_btn));
        dialog.findViewById(R.id.cancel_btn).performClick();
        Launch.idleUntil(activity::isFinishing, 1000);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateManagersOwnCalls() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager<UpdateManager.Version> manager = new UpdateManager<>(host);
        manager.setVersion(1, "1.0", 0, APK, "");
        manager.showRemindDialog(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.update_not_newest), Launch.text(dialog, R.id.title_tv));
        assertEquals(host.getString(R.string.update_not_need_warn, host.getString(com.velnoro.ysgq.R.string.app_name), "1.0"),
                Launch.text(dialog, R.id.content_tv));

        manager.setVersion(2, "1.1", 2, APK, "");
        manager.ignoreVersion();
        assertTrue(manager.checkNeedUpdate());
        manager.setVersion(2, "1.1", 0, APK, "");
        manager.ignoreVersion();
        assertFalse(manager.checkNeedUpdate());

        List<String> heard = new ArrayList<>();
        manager.setVersion(3, "1.2", 0, APK, "");
        manager.listener(new UpdateManager.UpdateListener() {
            @Override
            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            @Override
            public void onFail(String msg) {
                heard.add(msg);
            }
        });
        manager.showDownloadDialog();
        manager.showRemindDialog(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        reportDownload(shadowOf(downloads()).getRequest(0), DownloadManager.STATUS_RUNNING);
        reportDownload(shadowOf(downloads()).getRequest(0), DownloadManager.STATUS_FAILED);
        assertEquals(List.of("progress 0", host.getString(R.string.update_fail)), heard);
    }

    /** The stand-in offers this record for apptype 1; MainActivity starts through it. */
    private Dialog launch(int lastVersion, int minVersion, String updateContext) throws Exception {
        records.setProperty("1.lastVersion", String.valueOf(lastVersion));
        records.setProperty("1.lastVersionName", "x");
        records.setProperty("1.minVersion", String.valueOf(minVersion));
        records.setProperty("1.updateUrl", APK);
        records.setProperty("1.updateContext", updateContext);
        portal = new PortalStub(records);
        Launch.usePortal(portal.start(0));
        return launchAndWait();
    }

    /** Launches MainActivity and waits for its version check to end: the dialog it opened, or null. */
    private Dialog launchAndWait() throws Exception {
        ShadowDialog.reset();
        ShadowLog.clear();
        launched.add(Robolectric.buildActivity(MainActivity.class).setup());
        activity = launched.get(launched.size() - 1).get();
        Launch.idleUntil(() -> (portal != null && portal.requests() > 0) || !ShadowLog.getLogsForTag("HttpTask").isEmpty(), 5000);
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
        return ShadowDialog.getLatestDialog();
    }

    private DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Activity.DOWNLOAD_SERVICE);
    }

    private void reportDownload(DownloadManager.Request request, int status) throws Exception {
        shadowOf(request).setStatus(status);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        Launch.idleUntil(() -> false, 50);
    }
}
