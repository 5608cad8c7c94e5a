package app.webview.core;

public final class R {

	private R() {}

	public static final class layout {
		private layout() {}
		public static int activity_main = 0x7f0b001c;
	}

	public static final class id {
		private id() {}
		public static int root      = 0x7f080077;
		public static int swipe     = 0x7f080093;
		public static int webview   = 0x7f0800b5;
		public static int progress  = 0x7f080070;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher            = 0x7f0c0000;
		public static int ic_launcher_round      = 0x7f0c0002;
		public static int ic_launcher_foreground = 0x7f0c0001;
	}

	public static final class string {
		private string() {}
		public static int app_name            = 0x7f0d001c;
		public static int channel_downloads   = 0x7f0d0024;
		public static int update_title        = 0x7f0d0036;
		public static int update_message      = 0x7f0d0035;
		public static int update_download     = 0x7f0d0032;
		public static int update_later        = 0x7f0d0034;
		public static int update_downloading  = 0x7f0d0033;
		public static int download_started    = 0x7f0d002d;
		public static int download_saved      = 0x7f0d002b;
		public static int download_saved_short = 0x7f0d002c;
		public static int download_failed     = 0x7f0d0026;
		public static int download_reason_exists = 0x7f0d0027;
		public static int download_reason_network = 0x7f0d0028;
		public static int download_reason_space = 0x7f0d0029;
		public static int download_reason_unknown = 0x7f0d002a;
		public static int download_unsupported = 0x7f0d002e;
		public static int no_app_for_link  = 0x7f0d002f;
		public static int choose_file      = 0x7f0d0025;
	}

	public static final class color {
		private color() {}
		public static int theme_color            = 0x7f05005a;
		public static int splash_background      = 0x7f050052;
		public static int ic_launcher_background = 0x7f050035;
		public static int status_bar             = 0x7f050053;
	}

	public static final class style {
		private style() {}
		public static int Theme_WebApp = 0x7f0e010a;
		public static int Theme_WebApp_Base = 0x7f0e010b;
	}
}
