package com.fenleren.callgate;

public final class R {
    private R() {}

    public static final class color {
        public static int callgate_icon_background = 2131034155;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {}
    }

    public static final class drawable {
        public static int cg_logo_topbar = 2131165313;
        public static int cg_wordmark_topbar_v1 = 2131165314;
        public static int ic_callgate_foreground = 2131165327;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_legacy = 2131165332;
        public static int ic_notification_call = 2131165340;
        public static int ic_soft_reply_notification = 2131165342;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int action_settings = 2131689499;
        public static int answer_call = 2131689501;
        public static int app_name = 2131689502;
        public static int call_ending = 2131689510;
        public static int call_in_progress = 2131689511;
        public static int first_fragment_label = 2131689537;
        public static int hang_up_call = 2131689538;
        public static int incoming_call = 2131689542;
        public static int lorem_ipsum = 2131689545;
        public static int multiple_calls_status = 2131689703;
        public static int reject_call = 2131689716;
        public static int second_fragment_label = 2131689721;
        public static int call_notification_channel = 2131689514;
        public static int call_notification_channel_description = 2131689515;
        public static int next = 2131689705;
        public static int previous = 2131689712;
        public static int private_number = 2131689713;

        public static int calling = 2131689522;
        public static int call_on_hold = 2131689521;
        public static int soft_reply_notification_channel_description = 2131689725;
        public static int soft_reply_notification_channel_name = 2131689726;
        public static int soft_reply_notification_text = 2131689727;
        public static int soft_reply_notification_title = 2131689728;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_CallGate = 2131755097;
        public static int Theme_CallGate = 2131755559;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
