/*
 * Compares an update description (Version) with the installed package's version code, offers the
 * update in a dialog, downloads the APK with the system DownloadManager and launches the package
 * installer when it finishes. A Version must be supplied through a constructor or setVersion
 * before showRemindDialog, showDownloadDialog, checkMinVersion or ignoreVersion run. The dialog
 * views are built once and reused, and each show rebinds their texts and listeners. Progress is
 * followed by a ContentObserver that calls queryDownloadStatus, which feeds the progress bar and
 * UpdateListener, installs on success and unregisters on success or failure. When the installed
 * code is below minVersion the update is forced, and cancelling or finishing calls
 * BaseUtils.requestExit.
 */
package com.quanenix.lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanenix.lib.R;
import com.quanenix.lib.activity.BaseUtils;
import com.quanenix.lib.widget.HorizontalProgressBar;

/**
 * V lets callers pass a subclass of Version, but only the base Version fields are ever read.
 */
public class UpdateManager<V extends UpdateManager.Version> {

    private Context mContext;

    private String mVersionName;
    private String mApkName = null;
    /**
     * A public directory type rather than a path; setDestinationInExternalPublicDir resolves it,
     * so the APK is saved in the shared Downloads folder.
     */
    private static final String mSavePath = Environment.DIRECTORY_DOWNLOADS;
    private Drawable mIconDrawable;
    /**
     * Zero means nothing has been enqueued; the cancel button checks this before removing a
     * download.
     */
    private long mDownloadId = 0;
    private int mVersionCode = 0;//当前版本号
    private String mAppName = "";//当前App名称

    private Dialog mVersionDialog;
    private ImageView mThumbnailIv;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mCancelBtn;
    private TextView mConfirmBtn;
    private HorizontalProgressBar mUpdateProgressBar;
    private DownloadManager mDownloadManager;
    // 是否正在下载
    private boolean isDownloading = false;
    private Version mVersion;

    public UpdateManager(Context context) {
        this(context, null);
    }

    /**
     * Reads the running package's version code, version name, label and icon. On
     * NameNotFoundException the fields keep their defaults (code 0, null name) and only an error
     * is logged.
     */
    public UpdateManager(Context context, V version) {
        mContext = context;
        mVersion = version;
        try {
            PackageManager pkgMgr = mContext.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(mContext.getPackageName(), 0);
            mVersionCode = pkgMgr.getPackageInfo(mContext.getPackageName(), 0).versionCode;
            mVersionName = pkgMgr.getPackageInfo(mContext.getPackageName(), 0).versionName;
            mAppName = pkgMgr.getApplicationLabel(appInfo).toString();
            mIconDrawable = appInfo.loadIcon(pkgMgr);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(getClass(),e.getMessage());
        }
        // The download file name comes from the app label, e.g. label "Notes" gives "Notes.apk".
        mApkName = mAppName + ".apk";
        mDownloadManager = (DownloadManager) context.getSystemService
                (Context.DOWNLOAD_SERVICE);
    }

    public void setVersion(V version) {
        this.mVersion = version;
    }

    /**
     * Builds a plain Version from raw values, replacing any Version set earlier.
     */
    public void setVersion(int lastVersion, String lastVersionName, int minVersion, String updateUrl, String updateContext) {
        mVersion = new Version();
        mVersion.lastVersion = lastVersion;
        mVersion.lastVersionName = lastVersionName;
        mVersion.minVersion = minVersion;
        mVersion.updateUrl = updateUrl;
        mVersion.updateContext = updateContext;
    }

    /**
     * Returns the installed version code, or 0 if the package lookup fails.
     */
    public static final int getVersionCode(Context context) {
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(UpdateManager.class,e.getMessage());
        }
        return code;
    }

    /**
     * With no update needed, the "already newest" dialog appears only when needVersionHelper is
     * true; otherwise the update dialog is filled and shown. The title is formatted with the
     * installed version name, and an empty updateContext falls back to the update_content string.
     */
    public void showRemindDialog(boolean needVersionHelper) {
        if (!checkNeedUpdate()) {
            if (needVersionHelper) {
                showNoNewestDialog();
            }
        } else {
            getVersionDialog();
            Resources resources = mContext.getResources();
            mTitleTv.setText(Html.fromHtml(resources.getString(R.string.update_title, mVersionName)));
            if (TextUtils.isEmpty(mVersion.updateContext))
                mContentTv.setText(mContext.getResources().getString(R.string.update_content, mAppName));
            else mContentTv.setText(mVersion.updateContext);
            //如果小于最低版本号
            if (checkMinVersion()) {
                // Forced mode: the cancel button becomes an exit button and the dialog cannot be
                // closed by back or an outside touch.
                mCancelBtn.setText(mContext.getString(R.string.update_exit));
                mVersionDialog.setCanceledOnTouchOutside(false);
                mVersionDialog.setCancelable(false);
            } else mVersionDialog.setCanceledOnTouchOutside(true);
            // Removes any enqueued download and stops observing, so no further status callbacks
            // arrive after cancel; in forced mode the app is then asked to exit.
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVersionDialog().dismiss();
                    if (mDownloadId != 0) {
                        mDownloadManager.remove(mDownloadId);
                        isDownloading = false;
                        mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                    }
                    if (checkMinVersion()) {
                        BaseUtils.requestExit(mContext);
                    }
                }
            });
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadDialog();
                }
            });
            // Routes a back-press cancel through the cancel button so download removal and forced
            // exit behave the same way; in forced mode setCancelable(false) keeps this from
            // firing.
            getVersionDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCancelBtn.performClick();
                }
            });
            getVersionDialog().show();
        }
    }

    /**
     * Inflates the dialog once and returns the same instance afterwards, so texts and listeners
     * set by one caller stay until another overwrites them. mContext must be an Activity because
     * of the cast used for the inflater.
     */
    private Dialog getVersionDialog() {
        if (mVersionDialog == null) {
            View updateView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.version_update_dialog, null);
            mThumbnailIv = (ImageView) updateView.findViewById(R.id.thumbnail_iv);
            mThumbnailIv.setImageDrawable(mIconDrawable);
            mTitleTv = (TextView) updateView.findViewById(R.id.title_tv);
            mContentTv = (TextView) updateView.findViewById(R.id.content_tv);
            mUpdateProgressBar = (HorizontalProgressBar) updateView.findViewById(R.id.update_pb);
            // The progress bar stays hidden until showDownloadDialog reveals it.
            mUpdateProgressBar.setVisibility(View.INVISIBLE);
            mCancelBtn = (TextView) updateView.findViewById(R.id.cancel_btn);
            mConfirmBtn = (TextView) updateView.findViewById(R.id.confirm_btn);
            mConfirmBtn.setVisibility(View.VISIBLE);
            mVersionDialog = DialogUtil.createCustomDialog(mContext, updateView);
        }
        return mVersionDialog;
    }

    /**
     * Shows the dialog first so its views exist, then fills them; both buttons only dismiss.
     */
    private void showNoNewestDialog() {
        getVersionDialog().show();
        mTitleTv.setText(mContext.getResources().getString(R.string.update_not_newest));
        mContentTv.setText(mContext.getResources().getString(R.string.update_not_need_warn, mAppName, mVersionName));
        mConfirmBtn.setText(mContext.getResources().getString(R.string.yes));
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionDialog.dismiss();
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionDialog.dismiss();
            }
        });
    }

    /**
     * An update is needed only when lastVersion is above both the installed code and the ignored
     * code. Example: installed 5, lastVersion 7: ignored 7 gives false, ignored 6 gives true. A
     * null Version reports onFail(null) to the listener and returns false.
     */
    public boolean checkNeedUpdate() {
        //判断是否有更新
        if (mVersion == null) {
            if (mUpdateListener != null)
                mUpdateListener.onFail(null);
            return false;
        } else if (mVersion.lastVersion > mVersionCode) {
            //判断该版本是否被忽略
            return new DbConfig(mContext).getVersionIgnoreCode() < mVersion.lastVersion;
        }
        return false;
    }

    /**
     * Calls showRemindDialog(false) first so the dialog is built, filled and bound, then turns it
     * into a progress view. In forced mode the confirm button is hidden, leaving only exit;
     * otherwise it becomes a background-update button that just dismisses while the download goes
     * on.
     */
    public void showDownloadDialog() {
        if (checkNeedUpdate()) {
            showRemindDialog(false);
            mUpdateProgressBar.setVisibility(View.VISIBLE);
            //如果小于最低版本号
            if (checkMinVersion()) {
                mConfirmBtn.setVisibility(View.GONE);
            } else {
                mConfirmBtn.setText(mContext.getResources().getString(R.string.background_update));
                mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.show(mContext, R.string.background_wait);
                        mVersionDialog.dismiss();
                    }
                });
            }
            downloadForSys();
        }
    }

    /**
     * The first call enqueues the download and starts observing; later calls while isDownloading
     * is true only refresh the status, so a second download is never enqueued.
     */
    private void downloadForSys() {
        if (!isDownloading) {
            Uri resource = Uri.parse(mVersion.updateUrl);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(true);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The MIME type comes from the URL's file extension; getMimeTypeFromExtension yields
            // null for an unknown extension.
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mVersion.updateUrl));
            request.setMimeType(mimeString);
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(mSavePath, mApkName);
            request.setTitle(mAppName);
            request.setDescription(mContext.getString(R.string.updated_form, mAppName));
            // The returned id is what queryDownloadStatus filters on and what cancel and failure
            // remove.
            mDownloadId = mDownloadManager.enqueue(request);
            isDownloading = true;
            registerReceiver();
        } else {
            queryDownloadStatus();
        }
    }

    private ContentObserver downloadObserver;

    /**
     * The observer is created once, with a Handler bound to the calling thread's Looper, and is
     * registered again on each new enqueue. It watches the downloads provider URI with
     * descendants, and every change reruns queryDownloadStatus.
     */
    private void registerReceiver() {
        if (downloadObserver == null) {
            downloadObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    queryDownloadStatus();
                }

            };
        }
        mContext.getContentResolver().registerContentObserver(
                Uri.parse("content://downloads/my_downloads"), true,
                downloadObserver);
    }

    /**
     * Reads only the first row for mDownloadId and reacts to its status; the cursor is closed in
     * finally whatever the outcome.
     */
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadId);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex
                        (DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        LogUtil.info(getClass(),"STATUS_PAUSED");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        LogUtil.info(getClass(),"STATUS_PENDING");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        LogUtil.info(getClass(),"STATUS_RUNNING");
                        //更新下载进度
                        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int bytesDL = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // The float cast avoids integer division truncating to 0, e.g. 2,500,000
                        // of 10,000,000 bytes gives 0.25 * 100 = 25.
                        int currProgress = (int) (((float) bytesDL / totalBytes) * 100);
                        // The bar is updated only while the dialog is visible, so a background
                        // download reports only through the listener.
                        if (mVersionDialog != null && mVersionDialog.isShowing()) {
                            mUpdateProgressBar.setProgress(currProgress);
                        }
                        if (mUpdateListener != null)
                            mUpdateListener.onProgress(currProgress);
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        LogUtil.info(getClass(),"STATUS_SUCCESSFUL");
                        if (mUpdateListener != null)
                            mUpdateListener.onProgress(100);
                        String uri = cursor.getString(cursor.getColumnIndex
                                (DownloadManager.COLUMN_LOCAL_URI));
                        // Starts the installer with the local file URI, stops observing, and in
                        // forced mode closes the dialog and exits.
                        installApk(uri);
                        if (downloadObserver != null)
                            mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                        if (checkMinVersion())
                            tryFinish();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        LogUtil.info(getClass(),"STATUS_FAILED");
                        // Removes the failed record and clears isDownloading so the next
                        // downloadForSys enqueues afresh; the error goes to the listener if one is
                        // set, otherwise a toast is shown.
                        mDownloadManager.remove(mDownloadId);
                        isDownloading = false;
                        mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                        if (checkMinVersion())
                            tryFinish();
                        if (mUpdateListener != null)
                            mUpdateListener.onFail(mContext.getString(R.string.update_fail));
                        else
                            Toast.makeText(mContext, mContext.getString(R.string.update_fail),
                                    Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 忽略版本
     */
    public void ignoreVersion() {
        // Ignoring is refused in forced mode. Otherwise lastVersion is stored, so checkNeedUpdate
        // stays false until a Version with a higher lastVersion arrives.
        if (mVersion.minVersion > mVersionCode)
            return;
        new DbConfig(mContext).setVersionIgnoreCode(mVersion.lastVersion);
    }

    /**
     * 检测是否小于最小版本
     */
    public boolean checkMinVersion() {
        // True when the installed code is below minVersion, e.g. minVersion 6 with installed 5.
        // Needs mVersion set.
        return mVersion.minVersion > mVersionCode;
    }


    /**
     * Dismisses the dialog only if it is showing, then asks the app to exit.
     */
    private void tryFinish() {
        if (mVersionDialog != null && mVersionDialog.isShowing())
            mVersionDialog.dismiss();
        BaseUtils.requestExit(mContext);
    }

    private void installApk(String path) {
        mContext.startActivity(getInstallIntent(path));
    }

    /**
     * ACTION_VIEW with the APK MIME type opens the package installer; FLAG_ACTIVITY_NEW_TASK lets
     * startActivity launch it from any Context.
     */
    private Intent getInstallIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void listener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    private UpdateListener mUpdateListener;

    /**
     * onProgress receives a percentage, 100 on success; onFail receives null when no Version is
     * set and a message when the download fails.
     */
    public static interface UpdateListener {
        public void onProgress(int progress);

        public void onFail(String msg);
    }


    /**
     * Parcelable so the update description can travel in Intents or Bundles. writeToParcel and
     * Version(Parcel) must keep the same field order, which differs from the declaration order.
     */
    public static class Version implements Parcelable {
        public int lastVersion;
        public String lastVersionName;
        public int minVersion;
        public String updateUrl;
        public String updateContext;

        public Version() {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.lastVersion);
            dest.writeInt(this.minVersion);
            dest.writeString(this.updateUrl);
            dest.writeString(this.lastVersionName);
            dest.writeString(this.updateContext);
        }

        protected Version(Parcel in) {
            this.lastVersion = in.readInt();
            this.minVersion = in.readInt();
            this.updateUrl = in.readString();
            this.lastVersionName = in.readString();
            this.updateContext = in.readString();
        }

        public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
            @Override
            public Version createFromParcel(Parcel source) {
                return new Version(source);
            }

            @Override
            public Version[] newArray(int size) {
                return new Version[size];
            }
        };
    }

    /**
     * Keeps the ignored version code in private SharedPreferences; it reads 0 until set, so any
     * positive lastVersion passes the ignore check. commit writes synchronously.
     */
    private class DbConfig {
        private static final String DB_NAME = "version_config";
        private static final String IGNORE_VERSION_CODE = "ignore_version_code";
        private Context context;

        public DbConfig(Context context) {
            this.context = context;
        }

        public int getVersionIgnoreCode() {
            SharedPreferences shareData = getPreferences();
            return shareData.getInt(IGNORE_VERSION_CODE, 0);
        }

        public void setVersionIgnoreCode(int versionCode) {
            SharedPreferences.Editor sharedata = getPreferences().edit();
            sharedata.putInt(IGNORE_VERSION_CODE, versionCode);
            sharedata.commit();
        }

        private SharedPreferences getPreferences() {
            return context.getSharedPreferences(DB_NAME,
                    Context.MODE_PRIVATE);
        }

    }
}
