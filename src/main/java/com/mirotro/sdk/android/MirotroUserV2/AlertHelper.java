/*
 * Builds and shows an Android AlertDialog through chained setters. The setters store the title,
 * message, up to three buttons and the cancel behaviour on the instance until show() reads them.
 * Each button can carry an OnClickListener, a Runnable or both, and show() wraps them in one click
 * handler that calls the listener first and then the runnable. Static showAlert and showConfirm
 * helpers fill in button labels looked up by resource name, with Chinese text as a fallback.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * 警告助手类
 * 使用直观的链式调用方式构建警告对话框
 */
public class AlertHelper {
    
    /**
     * When this is null, the resource-ID setters leave their text unset and show() returns null.
     */
    private Context context;
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    
    /**
     * A button's listener and runnable are stored separately, and setting one never clears the
     * other, so both can fire on one click.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    
    private Runnable positiveRunnable;
    private Runnable negativeRunnable;
    private Runnable neutralRunnable;
    
    /**
     * Both default to true, so the dialog closes on back press or on an outside touch unless these
     * are changed.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    /**
     * Looks up a string resource by name, first in the app's own package and then in
     * com.mirotro.sdk.android. It returns defValue when neither package has it or loading the
     * string throws.
     */
    private static String getStringByName(Context context, String name, String defValue) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource with this name exists in the given
        // package.
        if (id == 0) {
            id = res.getIdentifier(name, "string", "com.mirotro.sdk.android");
        }
        if (id == 0) {
            return defValue;
        }
        try {
            return context.getString(id);
        } catch (Exception e) {
            return defValue;
        }
    }
    
    /**
     * Private, so instances come only from with(), each starting with every field unset and both
     * cancel flags true.
     */
    private AlertHelper(Context context) {
        this.context = context;
    }
    
    /**
     * 创建AlertHelper实例
     */
    public static AlertHelper with(Context context) {
        return new AlertHelper(context);
    }
    
    /**
     * 设置标题
     */
    public AlertHelper setTitle(String title) {
        // A null or empty title means show() builds the dialog with no title at all.
        this.title = title;
        return this;
    }
    
    /**
     * 设置标题(使用资源ID)
     */
    public AlertHelper setTitle(int resId) {
        // The ID is resolved now rather than in show(), so an unknown ID throws
        // Resources.NotFoundException at this call.
        if (context != null) {
            this.title = context.getString(resId);
        }
        return this;
    }
    
    /**
     * 设置消息内容
     */
    public AlertHelper setMessage(String message) {
        this.message = message;
        return this;
    }
    
    /**
     * 设置消息内容(使用资源ID)
     */
    public AlertHelper setMessage(int resId) {
        if (context != null) {
            this.message = context.getString(resId);
        }
        return this;
    }
    
    /**
     * 设置确定按钮
     */
    public AlertHelper setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        // Null or empty text means show() adds no positive button, whatever listener is stored.
        this.positiveButtonText = text;
        this.positiveListener = listener;
        return this;
    }
    
    /**
     * 设置确定按钮(使用资源ID)
     */
    public AlertHelper setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        if (context != null) {
            this.positiveButtonText = context.getString(textResId);
        }
        // The listener is kept even when context is null, but the label then stays unset, so
        // show() will not add this button.
        this.positiveListener = listener;
        return this;
    }
    
    /**
     * 设置确定按钮(使用Runnable)
     */
    public AlertHelper setPositiveButton(String text, Runnable runnable) {
        this.positiveButtonText = text;
        // Only the runnable is replaced; a listener set through an OnClickListener overload stays
        // and runs before it.
        this.positiveRunnable = runnable;
        return this;
    }
    
    /**
     * 设置确定按钮(使用资源ID和Runnable)
     */
    public AlertHelper setPositiveButton(int textResId, Runnable runnable) {
        if (context != null) {
            this.positiveButtonText = context.getString(textResId);
        }
        this.positiveRunnable = runnable;
        return this;
    }
    
    /**
     * 设置取消按钮
     */
    public AlertHelper setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        // Null or empty text keeps the negative button off the dialog.
        this.negativeButtonText = text;
        this.negativeListener = listener;
        return this;
    }
    
    /**
     * 设置取消按钮(使用资源ID)
     */
    public AlertHelper setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        if (context != null) {
            this.negativeButtonText = context.getString(textResId);
        }
        this.negativeListener = listener;
        return this;
    }
    
    /**
     * 设置取消按钮(使用Runnable)
     */
    public AlertHelper setNegativeButton(String text, Runnable runnable) {
        this.negativeButtonText = text;
        // Runs after any negative listener when the button is clicked.
        this.negativeRunnable = runnable;
        return this;
    }
    
    /**
     * 设置取消按钮(使用资源ID和Runnable)
     */
    public AlertHelper setNegativeButton(int textResId, Runnable runnable) {
        if (context != null) {
            this.negativeButtonText = context.getString(textResId);
        }
        this.negativeRunnable = runnable;
        return this;
    }
    
    /**
     * 设置中立按钮
     */
    public AlertHelper setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        this.neutralButtonText = text;
        // As with the other buttons, the neutral button appears only if its text is non-empty when
        // show() runs.
        this.neutralListener = listener;
        return this;
    }
    
    /**
     * 设置中立按钮(使用资源ID)
     */
    public AlertHelper setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
        if (context != null) {
            this.neutralButtonText = context.getString(textResId);
        }
        this.neutralListener = listener;
        return this;
    }
    
    /**
     * 设置中立按钮(使用Runnable)
     */
    public AlertHelper setNeutralButton(String text, Runnable runnable) {
        this.neutralButtonText = text;
        this.neutralRunnable = runnable;
        return this;
    }
    
    /**
     * 设置是否可取消
     */
    public AlertHelper setCancelable(boolean cancelable) {
        // Applied to the built dialog in show(); false blocks dismissal by the back button.
        this.cancelable = cancelable;
        return this;
    }
    
    /**
     * 设置触摸外部是否取消
     */
    public AlertHelper setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }
    
    /**
     * 显示警告对话框
     */
    public AlertDialog show() {
        // Returns null instead of a dialog when there is no context, so callers must check the
        // result.
        if (context == null) {
            return null;
        }
        
        // Only an Activity can report that it is finishing; other contexts skip this check, and a
        // finishing activity also yields null.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (activity != null && activity.isFinishing()) {
            return null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // An empty title or message is left off rather than shown blank.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        
        // The lambda reads the listener and runnable fields at click time, so setter calls made
        // after show() still change what a click does.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            // AlertDialog dismisses itself after a button handler returns, so the handler does not
            // need to close the dialog.
            builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
                if (positiveRunnable != null) {
                    positiveRunnable.run();
                }
            });
        }
        
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, (dialog, which) -> {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
                if (negativeRunnable != null) {
                    negativeRunnable.run();
                }
            });
        }
        
        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, (dialog, which) -> {
                if (neutralListener != null) {
                    neutralListener.onClick(dialog, which);
                }
                if (neutralRunnable != null) {
                    neutralRunnable.run();
                }
            });
        }
        
        AlertDialog dialog = builder.create();
        // The flags go onto the created dialog rather than the builder, and they are applied
        // before it is shown.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        
        // show() can throw, for example a WindowManager.BadTokenException when the window token is
        // no longer valid; the trace is printed and null is returned.
        try {
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 简单构造方法 - 仅消息
     */
    public static AlertDialog showAlert(Context context, String message) {
        // Context must be non-null, because getStringByName calls getResources on it. The null
        // cast selects the OnClickListener overload over the Runnable one, and the button only
        // dismisses the dialog, labelled from mirotro_popButton or 确定.
        return with(context)
                .setMessage(message)
                .setPositiveButton(getStringByName(context, "mirotro_popButton", "确定"), (DialogInterface.OnClickListener) null)
                .show();
    }
    
    /**
     * 简单构造方法 - 仅消息(资源ID)
     */
    public static AlertDialog showAlert(Context context, int messageResId) {
        // messageResId must exist, since setMessage(int) resolves it immediately and throws on an
        // unknown ID.
        return with(context)
                .setMessage(messageResId)
                .setPositiveButton(getStringByName(context, "mirotro_popButton", "确定"), (DialogInterface.OnClickListener) null)
                .show();
    }
    
    /**
     * 简单构造方法 - 标题和消息
     */
    public static AlertDialog showAlert(Context context, String title, String message) {
        // A null or empty title or message is dropped by show(), so this can fall back to a
        // message-only or button-only dialog.
        return with(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getStringByName(context, "mirotro_popButton", "确定"), (DialogInterface.OnClickListener) null)
                .show();
    }
    
    /**
     * 简单构造方法 - 仅消息和确认回调
     */
    public static AlertDialog showConfirm(Context context, String message, Runnable confirmAction) {
        // The positive button runs confirmAction after the dialog is clicked, while the negative
        // button, labelled from mirotro_cancel or 取消, only dismisses it.
        return with(context)
                .setMessage(message)
                .setPositiveButton(getStringByName(context, "mirotro_popButton", "确定"), confirmAction)
                .setNegativeButton(getStringByName(context, "mirotro_cancel", "取消"), (DialogInterface.OnClickListener) null)
                .show();
    }
    
    /**
     * 简单构造方法 - 标题、消息和确认回调
     */
    public static AlertDialog showConfirm(Context context, String title, String message, Runnable confirmAction) {
        // Same as the three-argument showConfirm, with a title added when it is non-empty.
        return with(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getStringByName(context, "mirotro_popButton", "确定"), confirmAction)
                .setNegativeButton(getStringByName(context, "mirotro_cancel", "取消"), (DialogInterface.OnClickListener) null)
                .show();
    }
}
