/*
 * Shows the update prompt as a DialogFragment, so the FragmentManager owns the dialog and
 * recreates it with its host. newInstance puts version, release and content into the arguments
 * Bundle and keeps the listener in a field on a retained instance. onCreateDialog builds a themed
 * Dialog, inflates a layout found by name, sets a background chosen by locale, sizes the window,
 * and binds the texts and buttons. Each button notifies the listener and then dismisses the
 * fragment.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * 更新提示弹窗 DialogFragment
 */
public class UpdateDialogFragment extends DialogFragment {
    private static final String TAG = "MirotroUpdateDialogFragment";
    /**
     * Fallback package searched after the host app's own package.
     */
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";

    private String version;
    private String release;
    private String content;
    /**
     * Not part of the arguments Bundle; only the retained instance carries it across recreation.
     */
    private UpdateDialog.OnUpdateListener listener;

    /**
     * The three texts survive recreation through the Bundle, while the listener survives only
     * through setRetainInstance.
     */
    public static UpdateDialogFragment newInstance(String version, String release, String content, UpdateDialog.OnUpdateListener listener) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("version", version);
        args.putString("release", release);
        args.putString("content", content);
        fragment.setArguments(args);
        fragment.setListener(listener);
        // 保留实例，界面重建后按钮仍通知 listener
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setListener(UpdateDialog.OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Host package first, then SDK_RES_PACKAGE. Returns 0 for null or empty input or when neither
     * has the name.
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
        int theme = getIdentifierCompat(context, "Mirotro_Theme_UpdateDialog", "style");
        if (theme == 0) {
            Log.w(TAG, "Style not found by name: Mirotro_Theme_UpdateDialog, fallback to system dialog theme");
            return android.R.style.Theme_DeviceDefault_Dialog;
        }
        return theme;
    }

    /**
     * A zh locale counts when its script is Hans, or when it has no script and the country is CN
     * or SG. So zh-TW is false and zh-SG is true.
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

    private static String resolveUpdateBgName(Context context) {
        // Any other locale gets the _os variant.
        return isSimplifiedChinese(context) ? "upload_confirm_bg" : "upload_confirm_bg_os";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = requireContext();
        Dialog dialog = new Dialog(ctx, resolveDialogTheme(ctx));
        
        // 去掉标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // A missing layout returns an empty themed dialog with no buttons, so neither listener
        // callback can fire from it.
        int layoutId = ViewByNameHelper.getLayoutIdByName(ctx, "mirotro_dialog_update");
        if (layoutId == 0) {
            Log.e(TAG, "Layout not found by name: mirotro_dialog_update");
            return dialog;
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(layoutId, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // DialogFragment 会用自己的设置覆盖 dialog 的设置
        setCancelable(false);
        // Back press and outside taps are ignored, leaving the two buttons as the way out.
        dialog.setCanceledOnTouchOutside(false);

        // 设置背景图
        ImageView bgView = ViewByNameHelper.findViewByName(view, "mirotro_bg");
        String bgName = resolveUpdateBgName(ctx);
        int bgResId = getIdentifierCompat(ctx, bgName, "drawable");
        if (bgView != null) {
            if (bgResId != 0) {
                bgView.setImageResource(bgResId);
            } else {
                Log.e(TAG, "Drawable not found by name: " + bgName);
            }
        } else {
            Log.e(TAG, "View not found: mirotro_bg");
        }

        // 获取参数
        if (getArguments() != null) {
            // Missing keys give null. Reading after the background step is harmless, since the
            // background does not use these fields.
            version = getArguments().getString("version");
            release = getArguments().getString("release");
            content = getArguments().getString("content");
        }

        // 设置窗口样式
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // 兜底：density 无效时改用系统 DisplayMetrics
            if (dm == null || dm.density <= 0) {
                dm = Resources.getSystem().getDisplayMetrics();
            }
            float density = (dm.density > 0) ? dm.density : 3f;
            float widthDp = 330f;
            // 330dp rounded to pixels, e.g. density 3 gives 990px; height wraps content.
            lp.width = (int) (widthDp * density + 0.5f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        // 设置版本
        TextView versionText = ViewByNameHelper.findViewByName(view, "mirotro_update_version");
        if (versionText != null) {
            // A null version or release is formatted as the text "null".
            versionText.setText(String.format("v%s | r%s", version, release));
        }

        // 设置内容
        TextView contentText = ViewByNameHelper.findViewByName(view, "mirotro_update_content");
        if (contentText != null) {
            // No text size is set here, so the sizes come from the layout.
            contentText.setText(content);
        }

        // 设置按钮
        Button cancelBtn = ViewByNameHelper.findViewByName(view, "mirotro_btn_cancel");
        Button updateBtn = ViewByNameHelper.findViewByName(view, "mirotro_btn_update");

        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel();
                }
                // DialogFragment.dismiss removes the fragment as well as closing its Dialog.
                dismiss();
            });
        }

        if (updateBtn != null) {
            updateBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onUpdate();
                }
                dismiss();
            });
        }

        return dialog;
    }
}
