package org.galsatia.yuzu_emu.bootstrap;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_game_bootstrap = 0x7f0d00d6;

        private layout() {
        }
    }

    public static final class id {
        public static final int bootstrap_status = 0x7f0a03bf;
        public static final int bootstrap_progress = 0x7f0a03c0;
        public static final int bootstrap_percent = 0x7f0a03c1;
        public static final int bootstrap_speed = 0x7f0a03c2;
        public static final int bootstrap_size = 0x7f0a03c3;
        public static final int bootstrap_retry_button = 0x7f0a03c4;
        public static final int bootstrap_content_panel = 0x7f0a03bc;
        public static final int bootstrap_logo = 0x7f0a03bd;
        public static final int bootstrap_title = 0x7f0a03be;

        private id() {
        }
    }

    public static final class drawable {
        public static final int logo = 0x7f0801b2;

        private drawable() {
        }
    }

    public static final class string {
        public static final int bootstrap_downloading = 0x7f130513;
        public static final int bootstrap_offline = 0x7f130515;
        public static final int bootstrap_notification_channel = 0x7f130516;
        public static final int bootstrap_notification_title = 0x7f130517;
        public static final int bootstrap_site_title = 0x7f13051a;
        public static final int bootstrap_error = 0x7f130519;
        public static final int bootstrap_retry = 0x7f130518;
        public static final int bootstrap_unpacking = 0x7f130514;
        public static final int bootstrap_unpacking_data = 0x7f13051b;
        public static final int bootstrap_downloading_file = 0x7f13051c;

        private string() {
        }
    }
}
