/*
 * Shows a download progress dialog that the user cannot cancel, hosted in a DialogFragment, using
 * a layout, style and drawable that are looked up by name. newInstance puts the initial texts and
 * progress into the arguments Bundle and keeps the listener in a field on a retained instance.
 * onCreateDialog copies the arguments into the state fields, sizes the window, picks a background
 * by locale and binds the views. Later changes arrive through updateDownloadSize and
 * updateProgress. setComplete or setError ends the flow by notifying the listener and then
 * dismissing.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * 更新下载进度弹窗 DialogFragment
 */
public class DownloadDialogFragment extends DialogFragment {
    private static final String TAG = "MirotroDownloadDialogFragment";
    /**
     * Second package searched by getIdentifierCompat when the host app's own package has no
     * resource of that name, so a host-defined style or drawable with the same name is used first.
     */
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";

    /**
     * Current display state: seeded from the arguments in onCreateDialog and overwritten by the
     * update methods, so applyCurrentStateToUi can redraw from these fields alone.
     */
    private String statusText;
    private String downloadSize;
    private String speedText;
    private int progress;
    private String version;
    private String release;

    /**
     * Stay null until onCreateDialog binds them, and also when a name is absent from the layout.
     * Every write to them is null-guarded, so updates made before binding only change the state
     * fields.
     */
    private ProgressBar progressBar;
    private TextView sizeTextView;
    private TextView speedTextView;
    private TextView versionTextView;
    /**
     * Held only in this field, not in the arguments Bundle, so the retained instance is what keeps
     * it across recreation.
     */
    private DownloadDialog.OnProgressListener listener;

    /**
     * Last text written to the speed view. updateProgress skips setText when the newly formatted
     * speed equals it.
     */
    private String lastSpeedText = null;

    /**
     * progress is passed to ProgressBar.setProgress unchanged. Its range is the bar's max, which
     * this class never sets.
     */
    public static DownloadDialogFragment newInstance(String statusText,
                                                    String downloadSize,
                                                    String speedText,
                                                    String versionText,
                                                    String releaseText,
                                                    int progress,
                                                    DownloadDialog.OnProgressListener listener) {
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("statusText", statusText);
        args.putString("downloadSize", downloadSize);
        args.putString("speedText", speedText);
        args.putString("version", versionText);
        args.putString("release", releaseText);
        args.putInt("progress", progress);
        fragment.setArguments(args);
        fragment.setListener(listener);
        // 保留实例，界面重建后仍通知 listener
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setListener(DownloadDialog.OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Searches the host app's package first, then SDK_RES_PACKAGE. Returns 0 for a null or empty
     * argument or when neither package has the name, and every caller treats 0 as not found.
     */
    private static int getIdentifierCompat(Context context, String name, String defType) {
        if (context == null || name == null || name.isEmpty() || defType == null || defType.isEmpty()) {
            return 0;
        }

        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, defType, context.getPackageName());
        if (id != 0) {
            return id;
        }

        return resources.getIdentifier(name, defType, SDK_RES_PACKAGE);
    }

    private static int resolveDialogTheme(Context context) {
        int theme = getIdentifierCompat(context, "Mirotro_Theme_DownloadDialog", "style");
        if (theme == 0) {
            Log.w(TAG, "Style not found by name: Mirotro_Theme_DownloadDialog, fallback to system dialog theme");
            return android.R.style.Theme_DeviceDefault_Dialog;
        }
        return theme;
    }

    /**
     * Uses the first configured locale, or the JVM default when the list is empty. A zh locale
     * with a script counts only if the script is Hans; without a script, only if the country is CN
     * or SG. For example, zh-Hant-TW and zh-TW give false, while zh-CN and zh-Hans-HK give true.
     */
    private static boolean isSimplifiedChinese(Context context) {
        if (context == null) {
            return false;
        }

        Locale locale;
        android.os.LocaleList locales = context.getResources().getConfiguration().getLocales();
        if (locales != null && !locales.isEmpty()) {
            locale = locales.get(0);
        } else {
            locale = Locale.getDefault();
        }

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

    private static String resolveDownloadBgName(Context context) {
        // Every other locale, including the other Chinese variants, gets the _os drawable.
        return isSimplifiedChinese(context) ? "download_progress_bg" : "download_progress_bg_os";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = requireContext();
        Dialog dialog = new Dialog(ctx, resolveDialogTheme(ctx));
        
        // 去掉标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // When the name resolves to 0, a themed but empty dialog is returned. All view fields then
        // stay null, and later updates only change the state fields.
        int layoutId = ViewByNameHelper.getLayoutIdByName(ctx, "mirotro_dialog_download");
        if (layoutId == 0) {
            Log.e(TAG, "Layout not found by name: mirotro_dialog_download");
            return dialog;
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(layoutId, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // DialogFragment 会用自己的设置覆盖 dialog 的设置
        setCancelable(false);
        // With both setCancelable calls, back press and outside taps do nothing; setComplete and
        // setError are this class's dismiss paths.
        dialog.setCanceledOnTouchOutside(false);

        // 获取参数
        if (getArguments() != null) {
            // Runs on every dialog creation. A missing progress key yields 0 and missing strings
            // yield null.
            statusText = getArguments().getString("statusText");
            downloadSize = getArguments().getString("downloadSize");
            speedText = getArguments().getString("speedText");
            version = getArguments().getString("version");
            release = getArguments().getString("release");
            progress = getArguments().getInt("progress", 0);
        }

        // 设置窗口样式
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // 兜底：density 无效时改用系统 DisplayMetrics
            if (dm == null || dm.density <= 0) {
                dm = Resources.getSystem().getDisplayMetrics();
            }
            // 3 is used only when the system metrics are also unusable.
            float density = (dm.density > 0) ? dm.density : 3f;
            float widthDp = 330f;
            // 330dp is converted to pixels and rounded: density 2.75 gives 907.5 + 0.5 = 908px,
            // and the fallback density 3 gives 990px.
            lp.width = (int) (widthDp * density + 0.5f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        // 设置背景图
        int bgId = getIdentifierCompat(ctx, "mirotro_bg", "id");
        // The id name goes through the same host-then-SDK search. A missing id or drawable only
        // logs and leaves the image from the layout.
        ImageView bgView = (bgId != 0) ? view.findViewById(bgId) : null;
        String bgName = resolveDownloadBgName(ctx);
        int bgResId = getIdentifierCompat(ctx, bgName, "drawable");
        if (bgView != null) {
            if (bgResId != 0) {
                bgView.setImageResource(bgResId);
                Log.d(TAG, "set bg: bgName=" + bgName + ", bgId=" + bgResId + ", hostPkg=" + ctx.getPackageName());
            } else {
                Log.e(TAG, "Drawable not found by name: " + bgName);
            }
        } else {
            Log.e(TAG, "View not found: mirotro_bg");
        }

        // 14dp is converted to pixels and then applied as PX, so these labels ignore the user's
        // font scale; at density 3 this is 42px.
        float smallTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, ctx.getResources().getDisplayMetrics());

        sizeTextView = ViewByNameHelper.findViewByName(view, "mirotro_download_size");
        speedTextView = ViewByNameHelper.findViewByName(view, "mirotro_download_speed");
        versionTextView = ViewByNameHelper.findViewByName(view, "mirotro_download_version");
        progressBar = ViewByNameHelper.findViewByName(view, "mirotro_download_progress");

        if (sizeTextView != null) {
            sizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSizePx);
        }
        if (speedTextView != null) {
            speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSizePx);
        }
        if (versionTextView != null) {
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSizePx);
        }

        // 设置初始值
        applyCurrentStateToUi();

        return dialog;
    }

    /**
     * Writes every state field into whichever views were found. The version label is built by
     * concatenation, so a null version gives "vnull | r…".
     */
    private void applyCurrentStateToUi() {
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
        if (speedTextView != null) {
            speedTextView.setText(speedText);
        }
        if (versionTextView != null) {
            versionTextView.setText("v" + version + " | r" + release);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * 只更新下载大小显示
     */
    public void updateDownloadSize(String downloadSize) {
        // The value is stored even while the view is unbound, so applyCurrentStateToUi shows it
        // later.
        this.downloadSize = downloadSize;
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
    }

    /**
     * 更新进度
     */
    public void updateProgress(int progress, String speedText, String downloadSize) {
        // Progress and size are written on every call; the speed view is written only when its
        // formatted text changes.
        this.progress = progress;
        
        // 格式化速度文本：右对齐填充到8个字符，为空时显示 --KB/s
        String formattedSpeed = (speedText != null && !speedText.trim().isEmpty()) 
            ? String.format("%8s", speedText) // 右对齐，填充到8个字符
            : "--KB/s";
        // The stored speed is the padded form: "12KB/s" (6 chars) becomes "  12KB/s". Text of 8 or
        // more characters is neither padded nor cut, and null or blank input becomes "--KB/s".
        this.speedText = formattedSpeed;
        
        this.downloadSize = downloadSize;
        
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (speedTextView != null) {
            // Comparing against lastSpeedText rather than speedText means the first call always
            // writes.
            if (lastSpeedText == null || !lastSpeedText.equals(formattedSpeed)) {
                speedTextView.setText(formattedSpeed);
                lastSpeedText = formattedSpeed;
            }
        }
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
    }

    /**
     * 设置完成状态
     */
    public void setComplete() {
        // The listener runs before dismissing. dismissAllowingStateLoss does not throw if the host
        // has already saved its state, for example when a download ends while the app is in the
        // background.
        if (listener != null) {
            listener.onComplete();
        }
        dismissAllowingStateLoss();
    }

    /**
     * 设置错误状态
     */
    public void setError(String error) {
        // Same order as setComplete. The error string goes to the listener unchanged and is never
        // shown in this dialog.
        if (listener != null) {
            listener.onError(error);
        }
        dismissAllowingStateLoss();
    }
}
