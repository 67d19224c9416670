/*
 * Shows a non-cancelable update prompt as a plain Dialog with version, release and content text
 * and two buttons. The constructor resolves a theme by name before calling super. onCreate
 * inflates a layout found by name, picks a background by locale, sizes the window, sets the text
 * sizes and wires the buttons. Each click reports onUpdate or onCancel to OnUpdateListener and
 * then dismisses. If the layout is missing, the dialog dismisses itself without calling the
 * listener.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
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

import java.util.Locale;

/**
 * 更新提示对话框
 */
public class UpdateDialog extends Dialog {
    private static final String TAG = "MirotroUpdateDialog";
    /**
     * Fallback package for getIdentifierCompat after the host app's own package.
     */
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";
    
    private String version;
    private String release;
    private String content;
    private OnUpdateListener listener;

    /**
     * Called from the button click handlers, before the dialog dismisses.
     */
    public interface OnUpdateListener {
        void onUpdate();
        void onCancel();
    }

    /**
     * The theme is resolved in a static call because super needs it before any field is set. The
     * texts are only stored here and applied in onCreate.
     */
    public UpdateDialog(@NonNull Context context, String version,String release, String content, OnUpdateListener listener) {
        super(context, resolveDialogTheme(context));
        this.version = version;
        this.release = release;
        this.content = content;
        this.listener = listener;
    }

    /**
     * A null context or a missing style both fall back to Theme_DeviceDefault_Dialog.
     */
    private static int resolveDialogTheme(@Nullable Context context) {
        if (context == null) {
            return android.R.style.Theme_DeviceDefault_Dialog;
        }

        int theme = getIdentifierCompat(context, "Mirotro_Theme_UpdateDialog", "style");
        if (theme == 0) {
            Log.w(TAG, "Style not found by name: Mirotro_Theme_UpdateDialog, fallback to system dialog theme");
            return android.R.style.Theme_DeviceDefault_Dialog;
        }
        return theme;
    }

    /**
     * Host package first, then SDK_RES_PACKAGE. Returns 0 for null or empty input or when neither
     * package has the name.
     */
    private static int getIdentifierCompat(@Nullable Context context, String name, String defType) {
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

    /**
     * Same rule as the download dialog: a zh locale with a Hans script, or with no script and
     * country CN or SG. So zh-Hant-TW is false and zh-CN is true.
     */
    private static boolean isSimplifiedChinese(@Nullable Context context) {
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

    private static String resolveUpdateBgName(@Nullable Context context) {
        // All other locales get the _os drawable.
        return isSimplifiedChinese(context) ? "upload_confirm_bg" : "upload_confirm_bg_os";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Context ctx = getContext();
        String hostPkg = ctx.getPackageName();
        // 按名称查找布局资源
        int layoutId = ViewByNameHelper.getLayoutIdByName(ctx, "mirotro_dialog_update");
        // With no layout the dialog dismisses itself at once, and neither listener callback fires.
        if (layoutId == 0) {
            Log.e(TAG, "Layout not found by name: mirotro_dialog_update, pkg=" + hostPkg);
            dismiss();
            return;
        }
        
        // 直接创建View并绑定
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(layoutId, null);
        // Content is set only after requestWindowFeature above, because requesting a window
        // feature once content exists throws. setCancelable(false) blocks back press and outside
        // taps, so only the two buttons close the dialog.
        setContentView(view);
        setCancelable(false);

        // A missing view or drawable only logs, including the host and SDK package names that were
        // searched.
        ImageView bgView = ViewByNameHelper.findViewByName(view, "mirotro_bg");
        String bgName = resolveUpdateBgName(ctx);
        int bgResId = getIdentifierCompat(ctx, bgName, "drawable");
        if (bgView != null) {
            if (bgResId != 0) {
                bgView.setImageResource(bgResId);
            } else {
                Log.e(TAG, "Drawable not found by name: " + bgName + ", hostPkg=" + hostPkg + ", sdkPkg=" + SDK_RES_PACKAGE);
            }
        } else {
            Log.e(TAG, "View not found: mirotro_bg (layoutId=" + layoutId + ", pkg=" + hostPkg + ")");
        }

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // 设置宽度，高度自适应，居中
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            android.util.DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // 兜底：density 无效时改用系统 DisplayMetrics
            if (dm == null || dm.density <= 0) {
                dm = Resources.getSystem().getDisplayMetrics();
            }
            // Density 3 is used only when both the context's and the system's metrics are
            // unusable.
            float density = dm.density > 0 ? dm.density : 3f;
            float widthDp = 330f;
            // 330dp is rounded to pixels: density 2 gives 660px, density 2.75 gives 908px; height
            // follows content.
            layoutParams.width = (int) (widthDp * density + 0.5f);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }

        // 查找view控件
        TextView versionText = ViewByNameHelper.findViewByName(view, "mirotro_update_version");
        if (versionText != null) {
            // String.format renders a null part as "null", so a missing release shows as "v1.2 |
            // rnull".
            versionText.setText(String.format("v%s | r%s", version, release));
        } else {
            Log.e(TAG, "View not found: mirotro_update_version (layoutId=" + layoutId + ", pkg=" + hostPkg + ")");
        }

        // 设置文本与按钮字号
        float smallTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getContext().getResources().getDisplayMetrics());
        // Text uses 14dp and buttons 15dp, each converted to pixels and applied as PX so the font
        // scale does not enlarge them; at density 2 that is 28px and 30px.
        float buttonTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getContext().getResources().getDisplayMetrics());
        if (versionText != null) {
            versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSizePx);
        }

        TextView contentText = ViewByNameHelper.findViewByName(view, "mirotro_update_content");
        if (contentText != null) {
            contentText.setText(content);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSizePx);
        } else {
            Log.e(TAG, "View not found: mirotro_update_content (layoutId=" + layoutId + ", pkg=" + hostPkg + ")");
        }

        Button cancelBtn = ViewByNameHelper.findViewByName(view, "mirotro_btn_cancel");
        Button updateBtn = ViewByNameHelper.findViewByName(view, "mirotro_btn_update");

        if (cancelBtn != null) {
            cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSizePx);
            // The listener is told before dismiss, so it runs while the dialog is still showing.
            cancelBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            });
        } else {
            Log.e(TAG, "View not found: mirotro_btn_cancel (layoutId=" + layoutId + ", pkg=" + hostPkg + ")");
        }

        if (updateBtn != null) {
            updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSizePx);
            updateBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onUpdate();
                }
                dismiss();
            });
        } else {
            Log.e(TAG, "View not found: mirotro_btn_update (layoutId=" + layoutId + ", pkg=" + hostPkg + ")");
        }
    }
}
