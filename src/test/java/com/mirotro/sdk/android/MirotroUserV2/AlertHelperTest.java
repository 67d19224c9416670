/*
 * Tests AlertHelper's dialogs on a plain Robolectric activity. It checks showAlert's title,
 * message and positive button text, and showConfirm in both its two-argument and three-argument
 * forms. Only the positive button runs the confirm action. When string resources can't be found,
 * built-in button texts are used instead.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The negative button must leave the action unrun, and the positive button of the titled form
     * must run it exactly once.
     */
    @Test
    public void alertAndConfirmUseTheButtonTextsAndRunTheConfirmAction() {
        AlertDialog alert = AlertHelper.showAlert(activity, "提示", "加载失败");
        assertEquals("提示", shadowOf(alert).getTitle().toString());
        assertEquals("加载失败", shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(com.mirotro.sdk.android.R.string.mirotro_popButton),
                alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        List<String> confirmed = new ArrayList<>();
        AlertDialog confirm = AlertHelper.showConfirm(activity, "确认购买？", () -> confirmed.add("yes"));
        assertEquals(activity.getString(com.mirotro.sdk.android.R.string.mirotro_cancel),
                confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog button clicks reach their listeners through a message posted to the main
        // looper, so the looper is idled before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed.isEmpty());

        confirm = AlertHelper.showConfirm(activity, "标题", "确认购买？", () -> confirmed.add("yes"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("yes"), confirmed);
    }

    /**
     * A context whose resources resolve no names at all still gets usable buttons.
     */
    @Test
    public void missingStringsFallBackToTheBuiltInTexts() {
        Resources own = activity.getResources();
        // getIdentifier returning 0 means "not found", so every lookup AlertHelper makes by name
        // fails. The ContextWrapper hands these resources to AlertHelper.
        Resources withoutStrings = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return 0;
            }
        };
        ContextWrapper host = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return withoutStrings;
            }
        };

        AlertDialog confirm = AlertHelper.showConfirm(host, "确认？", () -> { });
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
