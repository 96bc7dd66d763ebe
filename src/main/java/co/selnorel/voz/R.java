package co.selnorel.voz;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int selnorel_app_icon = 0x7f010000;
        public static int selnorel_logo = 0x7f010001;
        public static int selnorel_mark = 0x7f010002;
        public static int microphone_off = 0x7f010003;

        private drawable() {
        }
    }

    public static final class raw {
        public static int heartbeat = 0x7f020000;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_Selnorel = 0x7f040000;

        private style() {
        }
    }
}
