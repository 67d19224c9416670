/*
 * Shows a download progress dialog that cannot be cancelled, with a fixed width. Its layout,
 * background image and text views are looked up by resource name, preferring the app's own package
 * and falling back to the SDK's bundled resources. The constructor only stores the initial texts
 * and progress, and onCreate inflates the layout and applies them. Callers then push updates
 * through updateProgress and updateDownloadSize, which find views again from the window's decor
 * view. The dialog ends with setComplete or setError, which notify the listener before dismissing.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirotro.sdk.android.R;

import java.util.Locale;

public class DownloadDialog extends Dialog {
    private static final String TAG = "MirotroDownloadDialog";
    /**
     * Second package searched by getIdentifierCompat when a name is not found in the context's own
     * package.
     */
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";

    private String statusText;
    private String downloadSize;
    private String speedText;
    private String version;
    private String release;
    private int progress;
    /**
     * Speed string last written to the speed view; it stays null until the first update, so that
     * first update always writes.
     */
    private String lastSpeedText = null;

    /**
     * Requires language "zh". An explicit script decides alone, so only "Hans" is true and
     * zh-Hant-TW is false. Without a script, only country CN or SG is true, so zh-TW is false. An
     * empty configuration locale list falls back to Locale.getDefault().
     */
    private static boolean isSimplifiedChinese(Context context) {
        if (context == null) {
            return false;
        }
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        Locale locale = (locales == null || locales.isEmpty()) ? Locale.getDefault() : locales.get(0);
        if (locale == null) {
            return false;
        }
        if (!"zh".equalsIgnoreCase(locale.getLanguage())) {
            return false;
        }
        String script = locale.getScript();
        if (script != null && !script.isEmpty()) {
            return "Hans".equalsIgnoreCase(script);
        }
        String country = locale.getCountry();
        return "CN".equalsIgnoreCase(country) || "SG".equalsIgnoreCase(country);
    }

    /**
     * Returns 0, the Resources not-found value the callers test for, on any null or empty argument
     * or when the name exists in neither package.
     */
    private static int getIdentifierCompat(Context ctx, String name, String defType) {
        if (ctx == null || name == null || name.isEmpty() || defType == null || defType.isEmpty()) {
            return 0;
        }
        Resources res = ctx.getResources();
        int id = res.getIdentifier(name, defType, ctx.getPackageName());
        if (id != 0) {
            return id;
        }
        return res.getIdentifier(name, defType, SDK_RES_PACKAGE);
    }

    /**
     * In this class only onComplete and onError are invoked, each from its matching terminal
     * method.
     */
    public interface OnProgressListener {
        void onProgress(int progress);
        void onComplete();
        void onError(String error);
    }

    private final OnProgressListener listener;

    public DownloadDialog(Context context, 
                         String statusText,
                         String downloadSize,
                         String speedText,
                         String version,
                         String release,
                         int progress,
                         OnProgressListener listener) {
        // No views exist yet, so the values are only stored here and applied in onCreate.
        super(context, R.style.Mirotro_Theme_DownloadDialog);
        this.statusText = statusText;
        this.downloadSize = downloadSize;
        this.speedText = speedText;
        this.version = version;
        this.release = release;
        this.progress = progress;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature request must come before setContentView, because window features
        // cannot be requested once content has been added.
        super.onCreate(savedInstanceState);
        
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 获取context用于资源定位
        Context context = getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        
        View view;
        
        // 优先使用宿主中同名的布局
        int layoutId = R.layout.mirotro_dialog_download;
        // A nonzero id from the helper replaces the bundled layout.
        int hostLayoutId = ViewByNameHelper.getLayoutIdByName(context, "mirotro_dialog_download");
        if (hostLayoutId != 0) {
            layoutId = hostLayoutId;
        }
        
        // 使用布局ID创建View
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent the root's XML layout params are not applied, so the dialog size
        // comes from the window attributes set below.
        view = inflater.inflate(layoutId, null);
        
        // 设置内容视图
        setContentView(view);
        // Back press and outside touches do not close the dialog; it closes through setComplete,
        // setError or another dismiss call.
        setCancelable(false);
        
        // 设置窗口背景为透明
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            // 设置窗口宽度和内容适配高度，并居中显示
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Density falls back from the context's metrics to the system metrics, then to 3.0 if
            // both are unusable.
            if (metrics == null || metrics.density <= 0) {
                metrics = Resources.getSystem().getDisplayMetrics();
            }
            float density = (metrics != null && metrics.density > 0) ? metrics.density : 3.0f;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Converts 330dp to pixels, rounded to the nearest pixel; for example, density 2.75
            // gives 907.5 + 0.5, which truncates to 908.
            layoutParams.width = (int) (330 * density + 0.5f);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = android.view.Gravity.CENTER;
            window.setAttributes(layoutParams);
        }

        // If the id or view is missing, the error below is logged and the image keeps whatever the
        // layout defines.
        int bgId = getIdentifierCompat(context, "mirotro_bg", "id");
        ImageView bgImageView = (bgId != 0) ? view.findViewById(bgId) : null;

        if (bgImageView != null) {
            boolean zhHans = isSimplifiedChinese(context);
            // 宿主资源优先（但根据系统语言强制选择变体）
            int target = getIdentifierCompat(context, "download_progress_bg", "drawable");
            if (target == 0) {
                target = R.drawable.download_progress_bg;
            }
            int targetOs = getIdentifierCompat(context, "download_progress_bg_os", "drawable");
            if (targetOs == 0) {
                targetOs = R.drawable.download_progress_bg_os;
            }
            // zh-Hans locales get download_progress_bg and every other locale gets the _os
            // variant; each id is resolved app-first, then from the SDK's R.
            int chosen = zhHans ? target : targetOs;
            bgImageView.setImageResource(chosen);
            Log.d(TAG, "set bg: useZhHansBg=" + zhHans + ", targetBgId=" + chosen + ", hostPkg=" + packageName);
        } else {
            Log.e(TAG, "View not found: mirotro_bg, hostPkg=" + packageName + ", sdkPkg=" + SDK_RES_PACKAGE);
        }

        // 设置初始文本内容
        float subtitleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources().getDisplayMetrics());
        // subtitleSize is 14sp already converted to pixels, so setting it with COMPLEX_UNIT_PX
        // yields 14sp and overrides any size set in the layout.
        TextView sizeView = ViewByNameHelper.findViewByName(view, "mirotro_download_size");
        if (sizeView != null) {
            sizeView.setText(downloadSize);
            sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
        }
        
        TextView speedView = ViewByNameHelper.findViewByName(view, "mirotro_download_speed");
        if (speedView != null) {
            speedView.setText(speedText);
            speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
        }
        
        TextView versionView = ViewByNameHelper.findViewByName(view, "mirotro_download_version");
        if (versionView != null) {
            // For example, version "1.2" and release "5" display as "v1.2 | r5".
            versionView.setText("v" + version + " | r" + release);
            versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
        }
        
        ProgressBar progressBar = ViewByNameHelper.findViewByName(view, "mirotro_download_progress");
        if (progressBar != null) {
            // ProgressBar clamps the value into its own range.
            progressBar.setProgress(progress);
        }
    }

    public void updateDownloadSize(String size) {
        this.downloadSize = size;
        if (getWindow() != null) {
            TextView sizeView = ViewByNameHelper.findViewByName(getContext(), getWindow().getDecorView(), "mirotro_download_size");
            if (sizeView != null) {
                sizeView.setText(size);
            }
        }
    }

    public void updateProgress(int newProgress, String newSpeed, String newDownloadSize) {
        this.progress = newProgress;
        // 有效的速度文本左侧补齐到固定宽度
        String speedForDisplay;
        // Null or blank speed shows a placeholder. Otherwise the text is left-padded with spaces
        // to at least 8 characters, so "512KB/s" (7 characters) becomes " 512KB/s"; longer strings
        // are unchanged.
        if (newSpeed == null || newSpeed.trim().isEmpty()) {
            speedForDisplay = "--KB/s";
        } else {
            speedForDisplay = String.format("%8s", newSpeed);
        }
        this.speedText = speedForDisplay;
        this.downloadSize = newDownloadSize;
        
        if (getWindow() != null) {
            View dialogView = getWindow().getDecorView();
            
            View progressView = ViewByNameHelper.findViewByName(getContext(), dialogView, "mirotro_download_progress");
            // The instanceof check also filters out a null lookup result.
            if (progressView instanceof ProgressBar) {
                ((ProgressBar)progressView).setProgress(newProgress);
            }
            
            View speedView = ViewByNameHelper.findViewByName(getContext(), dialogView, "mirotro_download_speed");
            if (speedView instanceof TextView) {
                // setText is called only when the formatted speed differs from the last text
                // written.
                if (lastSpeedText == null || !lastSpeedText.equals(speedForDisplay)) {
                    ((TextView)speedView).setText(speedForDisplay);
                    lastSpeedText = speedForDisplay;
                }
            }
            
            TextView sizeView = ViewByNameHelper.findViewByName(getContext(), dialogView, "mirotro_download_size");
            if (sizeView != null) {
                // Unlike the speed, the size text is rewritten on every call, including when it is
                // null.
                sizeView.setText(newDownloadSize);
            }
        }
    }

    /**
     * The listener is notified before the dialog is dismissed; with no listener the dialog only
     * dismisses.
     */
    public void setComplete() {
        if (listener != null) {
            listener.onComplete();
        }
        dismiss();
    }

    /**
     * Behaves like setComplete, but passes the error string to onError.
     */
    public void setError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
        dismiss();
    }
}
