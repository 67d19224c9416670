package com.mirotro.sdk.android.MirotroUserV2;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * 基于名称查找 View 的工具类
 * <p>
 * 用于通过资源名称（而非 ID）查找 View。
 */
public final class ViewByNameHelper {

    private static final String TAG = "[mirotro]";

    private ViewByNameHelper() {
        // 工具类，禁止实例化
    }

    /**
     * 通过名称查找 View，使用父 View 的 Context 解析资源
     *
     * @param parent 父 View
     * @param name   View 的资源名称
     * @param <T>    View 类型
     * @return 找到的 View，未找到返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByName(View parent, String name) {
        if (parent == null || name == null || name.isEmpty()) {
            return null;
        }

        Context context = parent.getContext();
        int id = context.getResources().getIdentifier(
                name,
                "id",
                context.getPackageName()
        );

        if (id == 0) {
            Log.e(TAG, "findViewByName id not found: " + name);
            return null;
        }

        View view = parent.findViewById(id);
        if (view == null) {
            Log.e(TAG, "findViewByName view null: " + name + ", id=" + id);
            return null;
        }

        return (T) view;
    }

    /**
     * 通过名称查找 View，使用指定的 Context 解析资源
     *
     * @param activity  用于解析资源的 Context
     * @param container 容器 View
     * @param name      View 的资源名称
     * @param <T>       View 类型
     * @return 找到的 View，未找到返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByName(Context activity, View container, String name) {
        if (activity == null || container == null || name == null || name.isEmpty()) {
            return null;
        }

        int id = activity.getResources().getIdentifier(
                name,
                "id",
                activity.getPackageName()
        );

        if (id == 0) {
            Log.e(TAG, "findViewByName id not found: " + name);
            return null;
        }

        View view = container.findViewById(id);
        if (view == null) {
            Log.e(TAG, "findViewByName view null: " + name + ", id=" + id);
            return null;
        }

        return (T) view;
    }

    /**
     * 通过名称获取 layout 资源 ID
     *
     * @param context 上下文
     * @param name    layout 资源名称
     * @return layout 资源 ID，未找到返回 0
     */
    public static int getLayoutIdByName(Context context, String name) {
        if (context == null || name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(
                name,
                "layout",
                context.getPackageName()
        );
    }
}
