package com.peldevik.ccz.launcher;

public final class R {
	private R() {}

	public static final class mipmap {
		private mipmap() {}

		public static int app_icon = 2131623936;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131755036;
		public static int game_view_content_description = 2131755113;
	}

	public static final class style {
		private style() {}

		public static int BaseUnityTheme = 2131820770;
		public static int UnityThemeSelector = 2131821101;
		public static int UnityThemeSelector_Translucent = 2131821102;
	}

	public static final class id {
		private id() {}

		public static int unitySurfaceView = 2131362374;
	}
}
