/*
 * Routes the privacy dialog's choices. The two link clicks open the privacy policy or the user
 * agreement in a web view over the dialog's activity, and agree or cancel is sent as a message to
 * Unity's UnityMsgManager object. Agreeing records consent with MirotroUser before Unity is told.
 */
package com.talvidor.xylib;

import android.app.Activity;
import android.util.Log;

import com.dordelor.android.view.privacy.PrivacyPolicyActivity;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.unity3d.player.UnityPlayer;

/**
 * Unity 消息管理：把隐私弹窗的操作转给 SDK 和 Unity
 */
public class UnityMsgManager {
    private static final String TAG = "[UnityMsgManager]";
    // Unity 中接收消息的对象
    private static final String UNITY_OBJECT = "UnityMsgManager";

    /**
     * Created eagerly, so GetInst always returns this same object and its callback.
     */
    private static final UnityMsgManager INSTANCE = new UnityMsgManager();

    private UnityMsgManager() {
    }

    public static UnityMsgManager GetInst() {
        return INSTANCE;
    }

    // 隐私弹窗回调
    public final PrivacyPolicyActivity.PrivacyPolicyCallback callback = new PrivacyPolicyActivity.PrivacyPolicyCallback() {
        @Override
        public void onPrivacyPolicyClicked(Activity activity) {
            MirotroTools.openUrlWithWebView(activity, MirotroUser.GetPrivacyAgreement());
        }

        @Override
        public void onUserAgreementClicked(Activity activity) {
            MirotroTools.openUrlWithWebView(activity, MirotroUser.GetUserAgreement());
        }

        @Override
        public void onAgreeClicked() {
            Log.d(TAG, "onAgreeClicked");
            MirotroUser.SetAgreement();
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPrivacyAgree", "1");
        }

        @Override
        public void onCancelClicked() {
            // Cancel only notifies Unity; no consent is stored here.
            Log.d(TAG, "onCancelClicked");
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPrivacyCancel", "0");
        }
    };
}
