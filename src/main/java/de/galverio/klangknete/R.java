package de.galverio.klangknete;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_blob = 0x7f010000;
        public static int ic_blob_mono = 0x7f010001;

        private drawable() {
        }
    }

    public static final class id {
        public static int blob_surface = 0x7f020000;
        public static int feel_button = 0x7f020001;
        public static int feel_panel = 0x7f020002;
        public static int haptics_switch = 0x7f020003;
        public static int help_button = 0x7f020004;
        public static int hint_text = 0x7f020005;
        public static int loop_button = 0x7f020006;
        public static int loop_progress = 0x7f020007;
        public static int motion_hint = 0x7f020008;
        public static int mute_button = 0x7f020009;
        public static int part_bass = 0x7f02000a;
        public static int part_melody = 0x7f02000b;
        public static int part_rhythm = 0x7f02000c;
        public static int quantize_switch = 0x7f02000d;
        public static int recenter_button = 0x7f02000e;
        public static int reset_button = 0x7f02000f;
        public static int shaker_switch = 0x7f020010;
        public static int tilt_switch = 0x7f020011;
        public static int tone_funken = 0x7f020012;
        public static int tone_samt = 0x7f020013;
        public static int tone_schimmer = 0x7f020014;
        public static int transport_button = 0x7f020015;
        public static int undo_button = 0x7f020016;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int quantize_rhythm = 0x7f040001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {
        }
    }
}
