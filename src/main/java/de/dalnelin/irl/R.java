package de.dalnelin.irl;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int bg_dark = 2131034146;
        public static int black = 2131034147;
        public static int purple_200 = 2131034871;
        public static int purple_500 = 2131034872;
        public static int purple_700 = 2131034873;
        public static int teal_200 = 2131034886;
        public static int teal_700 = 2131034887;
        public static int white = 2131034890;
    }
    public static final class id {
        private id() {}
        public static int brbOverlay = 2131230819;
        public static int btnBrb = 2131230820;
        public static int btnCam = 2131230821;
        public static int btnGoLive = 2131230822;
        public static int btnMute = 2131230823;
        public static int btnStart = 2131230824;
        public static int btnStop = 2131230825;
        public static int etStreamKey = 2131230907;
        public static int glView = 2131230930;
        public static int spinnerBitrate = 2131231136;
        public static int spinnerRes = 2131231137;
        public static int tvBitrate = 2131231205;
        public static int tvStatus = 2131231206;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_stream = 2131427357;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }
    public static final class style {
        private style() {}
        public static int Theme_DalnelinIRL = 2131821169;
    }
}
