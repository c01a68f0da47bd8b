package eu.jaltevia.topeleven.android.resources;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0a00a4;
        public static final int AppTheme=0x7f0a00a5;
    }
    public static final class raw {
        public static final int default_video_poster=0x7f060000;
    }
    public static final class drawable {
        public static final int active_left=0x7f02004c;
        public static final int active_right=0x7f02004d;
        public static final int dialog_bg=0x7f02008e;
        public static final int dialog_input=0x7f02008f;
        public static final int dialog_loading_bg=0x7f020090;
        public static final int dropdown=0x7f020091;
        public static final int dropdown_list_bg=0x7f020092;
        public static final int dropdown_pressed=0x7f020093;
        public static final int dropdown_pressed_rtl=0x7f020094;
        public static final int dropdown_rtl=0x7f020095;
        public static final int full_btn=0x7f02009c;
        public static final int full_btn_pressed=0x7f02009d;
        public static final int ic_stat_notify_msg=0x7f0200ca;
        public static final int left_btn=0x7f0200cb;
        public static final int left_btn_pressed=0x7f0200cc;
        public static final int logo_208=0x7f0200cd;
        public static final int middle_btn=0x7f0200d7;
        public static final int middle_btn_pressed=0x7f0200d8;
        public static final int notactive_left=0x7f0200d9;
        public static final int notactive_right=0x7f0200da;
        public static final int pause=0x7f0200db;
        public static final int plate_bg=0x7f0200dc;
        public static final int plate_hover=0x7f0200dd;
        public static final int play=0x7f0200de;
        public static final int press_left=0x7f0200df;
        public static final int press_right=0x7f0200e0;
        public static final int progress_anim1=0x7f0200e1;
        public static final int progress_anim2=0x7f0200e2;
        public static final int progress_anim3=0x7f0200e3;
        public static final int progress_anim4=0x7f0200e4;
        public static final int px=0x7f0200e5;
        public static final int right_btn=0x7f0200e6;
        public static final int right_btn_pressed=0x7f0200e7;
        public static final int settings_arrow=0x7f0200e8;
        public static final int xbutton=0x7f0200ea;
        public static final int zoomin=0x7f0200eb;
        public static final int zoomout=0x7f0200ec;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090050;
        public static final int activity_vertical_margin=0x7f090055;
    }
}
