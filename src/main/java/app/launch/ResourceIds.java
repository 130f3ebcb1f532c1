/*
 * Gives fixed integer resource ids names, grouped by kind into strings, attributes and XML, so
 * code can refer to them by name. Because they are static final int constants, Java copies their
 * values into every class that uses them. Changing a value therefore means recompiling those
 * classes.
 */
package app.launch;

public final class ResourceIds {

	/**
	 * String resource ids for the patcher's dialog titles, buttons and network messages.
	 */
	public static final class StringRes {
		public static final int sspatcher_check_update = 0x7f0c0093;
		public static final int sspatcher_dlg_cancel = 0x7f0c0094;
		public static final int sspatcher_dlg_confirm = 0x7f0c0095;
		public static final int sspatcher_dlg_exit = 0x7f0c0096;
		public static final int sspatcher_dlg_retry = 0x7f0c0097;
		public static final int sspatcher_dlg_update = 0x7f0c0098;
		public static final int sspatcher_fatal_dlg_title = 0x7f0c0099;
		public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0c009a;
		public static final int sspatcher_network_airplane = 0x7f0c009b;
		public static final int sspatcher_network_file_invalid = 0x7f0c009c;
		public static final int sspatcher_network_file_not_downloaded = 0x7f0c009d;
		public static final int sspatcher_network_not_available = 0x7f0c009e;
		public static final int sspatcher_network_timeout = 0x7f0c009f;
		public static final int sspatcher_notice_dlg_title = 0x7f0c00a0;
		public static final int sspatcher_patcher_updating_now = 0x7f0c00a1;
	}

	/**
	 * Attribute ids, used for the patcher's flags.
	 */
	public static final class AttrRes {
		public static final int sspatcher_ssipdp_use_check_signature = 0x7f040006;
		public static final int sspatcher_ssudid_use_external_force = 0x7f040007;
		public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040008;
	}

	/**
	 * The id of the XML resource named network_security_config.
	 */
	public static final class XmlRes {
		public static final int network_security_config = 0x7f0f0001;
	}
	
}
