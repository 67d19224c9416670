/*
 * Checks what XYActivity and NoneSDKActivity do at start-up for the Unity side: the privacy dialog
 * opened by XYActivity with its buttons, back key and links, the guard in PrivacyPolicyManager,
 * and the notch values ReceiveUnityMsg reports. Messages meant for Unity are checked through log
 * lines under the tag "Unity", read by unityTold. DartPlayer is reset before each test so that
 * earlier engine calls don't carry over.
 */
package com.talvidor.xylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alranex.notch.NoneSDKActivity;
import com.alranex.notch.ReceiveUnityMsg;
import com.dordelor.android.view.privacy.PrivacyPolicyActivity;
import com.dordelor.android.view.privacy.PrivacyPolicyManager;
import com.dordelor.android.view.privacy.R;
import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

    @Before
    public void setUp() {
        DartPlayer.reset();
    }

    /**
     * Starts XYActivity, requires its first started intent to be the privacy dialog and builds the
     * dialog from that intent.
     */
    private PrivacyPolicyActivity openPrivacyDialog() {
        XYActivity activity = Robolectric.buildActivity(XYActivity.class).setup().get();
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), dialog.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, dialog).setup().get();
    }

    /**
     * True if any log line under the tag "Unity" contains method; matching is by substring, so one
     * name inside another would also match.
     */
    private static boolean unityTold(String method) {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.contains(method));
    }

    @Test
    public void privacyDialogShowsUntilAgreedAndAgreeTellsUnity() {
        PrivacyPolicyActivity dialog = openPrivacyDialog();
        assertFalse(MirotroUser.HasAgreement());

        dialog.findViewById(R.id.btn_agree).performClick();

        assertTrue(MirotroUser.HasAgreement());
        assertTrue(dialog.isFinishing());
        assertTrue(unityTold("OnPrivacyAgree"));
        // Once agreed, a new XYActivity starts no dialog, so the agreement outlasts both the
        // dialog and the first activity.
        XYActivity again = Robolectric.buildActivity(XYActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void privacyDialogCancelTellsUnityAndBackKeyDoesNothing() {
        PrivacyPolicyActivity dialog = openPrivacyDialog();

        // onKeyDown returns true, consuming back, and the dialog stays open; the buttons are what
        // close it.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.btn_cancel).performClick();

        assertTrue(dialog.isFinishing());
        assertTrue(unityTold("OnPrivacyCancel"));
        // Cancel finishes the dialog without recording agreement.
        assertFalse(MirotroUser.HasAgreement());
    }

    @Test
    public void privacyLinksAreColouredAndOpenTheAgreementPages() {
        PrivacyPolicyActivity dialog = openPrivacyDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        String userAgreement = dialog.getString(R.string.privacy_view_privacy1);
        String privacy = dialog.getString(R.string.privacy_view_privacy2);
        // The text is the fixed pieces joined in order: text1, the user agreement, "and", the
        // privacy policy, text2.
        assertEquals(dialog.getString(R.string.privacy_view_text1) + userAgreement
                + dialog.getString(R.string.privacy_view_and) + privacy
                + dialog.getString(R.string.privacy_view_text2), text.toString());

        // Exactly two links, each also coloured, and the first one spans the user agreement words.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertEquals(userAgreement, text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // Clicking a link opens MirotroPayActivity with the matching agreement URL in "url";
        // links[1] is the privacy one.
        links[0].onClick(content);
        Intent page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MirotroPayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(MirotroUser.GetUserAgreement(), page.getStringExtra("url"));

        links[1].onClick(content);
        page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MirotroUser.GetPrivacyAgreement(), page.getStringExtra("url"));
    }

    @Test
    public void privacyDialogNeedsActivityAndCallback() {
        XYActivity activity = Robolectric.buildActivity(XYActivity.class).setup().get();
        // The dialog intent from the first start is taken off the queue, so the null check below
        // sees only what the two static calls start.
        shadowOf(activity).getNextStartedActivity();

        // A null callback or a null activity each makes the call start nothing.
        PrivacyPolicyManager.showPrivacyPolicyStatic(activity, null);
        PrivacyPolicyManager.showPrivacyPolicyStatic(null, UnityMsgManager.GetInst().callback);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noneSdkActivityReportsNoNotchWithoutCutout() {
        NoneSDKActivity activity = Robolectric.buildActivity(NoneSDKActivity.class).setup().get();
        DartPlayer.idle();

        // Init is called after the activity was created; the activity is registered as
        // UnityPlayer.currentActivity, and without a cutout the notch is false with height 0.
        ReceiveUnityMsg msg = new ReceiveUnityMsg();
        msg.Init();
        assertSame(activity, UnityPlayer.currentActivity);
        assertFalse(msg.IsNotch());
        assertEquals(0, msg.GetNotchHeight());
    }

    @Test
    public void xyActivityReportsTheCutoutWidthToUnity() {
        // Cutout rect from x 100 to 220 at the top; the value reported as notch height is its
        // width, 220 - 100 = 120, not its 60-pixel height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 60, 0, 0), null, new Rect(100, 0, 220, 60), null, null));

        Robolectric.buildActivity(XYActivity.class).setup();
        DartPlayer.idle();

        // Read without calling Init, unlike the NoneSDKActivity test.
        ReceiveUnityMsg msg = new ReceiveUnityMsg();
        assertTrue(msg.IsNotch());
        assertEquals(120, msg.GetNotchHeight());
    }
}
