package fr.zenlerex.widget.orbis;

public final class R {
    public static final class color {
        public static final int w_acc = 0x7f090000;
        public static final int w_bg = 0x7f090001;
        public static final int w_muted = 0x7f090002;
        public static final int w_text = 0x7f090003;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int widget_bg = 0x7f020001;
    }
    public static final class id {
        public static final int badge = 0x7f030000;
        public static final int cta = 0x7f030001;
        public static final int icon = 0x7f030002;
        public static final int line = 0x7f030003;
        public static final int name = 0x7f030004;
        public static final int root = 0x7f030005;
        public static final int title = 0x7f030006;
    }
    public static final class layout {
        public static final int widget_small = 0x7f040000;
        public static final int widget_wide = 0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int loading = 0x7f060001;
        public static final int widget_desc = 0x7f060002;
        public static final int widget_free = 0x7f060003;
        public static final int widget_second = 0x7f060004;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class xml {
        public static final int widget_info = 0x7f080000;
    }
}
