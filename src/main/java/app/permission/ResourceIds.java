/*
 * Copies the permission module's resource ids from R into nested holder classes sorted by kind:
 * dialog layouts and their view ids, drawables, string arrays, the screen layout, animations,
 * strings and a style.
 */
package app.permission;

/**
 * The resources of the permission screens.
 */
public final class ResourceIds {
    /**
     * Each field copies the R.layout value of the same name, so code in this package can refer to
     * ResourceIds instead of R.
     */
    public static final class LayoutIds {
        public static final int sspermission_dialog = R.layout.sspermission_dialog;
        public static final int sspermission_header = R.layout.sspermission_header;
        public static final int sspermission_item = R.layout.sspermission_item;
        public static final int sspermission_notice = R.layout.sspermission_notice;
        public static final int sspermission_option_description = R.layout.sspermission_option_description;
    }

    /**
     * View ids copied from R.id; permisison_main is spelled as the id it reads, so the field and
     * the resource id must keep the same spelling.
     */
    public static final class ViewIds {
        public static final int permisison_main = R.id.permisison_main;
        public static final int confirm = R.id.confirm;
        public static final int recyclerview = R.id.recyclerview;
        public static final int ivTitle = R.id.ivTitle;
        public static final int imgItem = R.id.imgItem;
        public static final int ivNotice = R.id.ivNotice;
        public static final int ivOptionDesc = R.id.ivOptionDesc;
    }

    /**
     * Two R.drawable ids whose names match the two string arrays below, required and optional.
     */
    public static final class TitleIds {
        public static final int sspermission_required_title = R.drawable.sspermission_required_title;
        public static final int sspermission_optional_title = R.drawable.sspermission_optional_title;
    }

    /**
     * R.array ids for the required and optional lists.
     */
    public static final class StringArrayIds {
        public static final int permission_required = R.array.permission_required;
        public static final int permission_optional = R.array.permission_optional;
    }

    /**
     * These lower-case classes reuse R's own class names, so layout, anim, string and style are
     * written the same way as R.layout and the rest.
     */
    public static final class layout {
        public static final int sspermission_activity_permission = R.layout.sspermission_activity_permission;
    }

    public static final class anim {
        public static final int sspermission_activity_fade_in = R.anim.sspermission_activity_fade_in;
        public static final int sspermission_activity_fade_out = R.anim.sspermission_activity_fade_out;
    }

    public static final class string {
        public static final int sspermission_allow_message = R.string.sspermission_allow_message;
        public static final int sspermission_allow_confirm = R.string.sspermission_allow_confirm;
        public static final int sspermission_denied_message = R.string.sspermission_denied_message;
        public static final int sspermission_denied_go_setting = R.string.sspermission_denied_go_setting;
        public static final int sspermission_denied_finish = R.string.sspermission_denied_finish;
    }

    public static final class style {
        /**
         * The AppCompat light alert dialog theme, reached through this module's R.style.
         */
        public static final int Theme_AppCompat_Light_Dialog_Alert = R.style.Theme_AppCompat_Light_Dialog_Alert;
    }
}
