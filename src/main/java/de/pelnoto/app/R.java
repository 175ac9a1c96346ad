package de.pelnoto.app;

/** Ressourcen-IDs. */
public final class R {
    public static final class xml {
        public static final int automotive_app_desc = 0x7f050000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class drawable {
        public static final int ic_fg = 0x7f020000;
        public static final int ic_note = 0x7f020001;
    }
    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int bg = 0x7f010001;
    }
}
