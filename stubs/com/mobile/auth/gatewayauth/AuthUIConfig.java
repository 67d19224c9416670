// Stand-in for Aliyun's number sign-in page settings (a sign-in service not on these machines):
// the builder takes the settings the SDK gives; there is no sign-in page here to show them.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

public class AuthUIConfig {

    /**
     * Each setter in this stub ignores its value and returns the builder, and create gives a
     * config holding nothing, unlike the library, whose builder keeps the values for the sign-in
     * page it draws.
     */
    public static class Builder {
        public Builder setScreenOrientation(int orientation) { return this; }
        public Builder setStatusBarHidden(boolean hidden) { return this; }
        public Builder setDialogHeight(int height) { return this; }
        public Builder setDialogWidth(int width) { return this; }
        public Builder setLogoImgPath(String path) { return this; }
        public Builder setLogoHeight(int height) { return this; }
        public Builder setLogoWidth(int width) { return this; }
        public Builder setLogoOffsetY(int offsetY) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setNumFieldOffsetY(int offsetY) { return this; }
        public Builder setSloganOffsetY(int offsetY) { return this; }
        public Builder setSloganTextSizeDp(int size) { return this; }
        public Builder setSloganTextColor(int color) { return this; }
        public Builder setLogBtnHeight(int height) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setLogBtnOffsetY(int offsetY) { return this; }
        public Builder setLogBtnTextSizeDp(int size) { return this; }
        public Builder setLogBtnBackgroundDrawable(Drawable drawable) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setSwitchOffsetY(int offsetY) { return this; }
        public Builder setSwitchAccTextSizeDp(int size) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setPrivacyOffsetY_B(int offsetY) { return this; }
        public Builder setProtocolGravity(int gravity) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int protocolColor) { return this; }
        public Builder setPrivacyTextSizeDp(int size) { return this; }
        public Builder setCheckedImgPath(String path) { return this; }
        public Builder setUncheckedImgPath(String path) { return this; }
        public Builder setLightColor(boolean light) { return this; }
        public Builder setWebNavColor(int color) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
