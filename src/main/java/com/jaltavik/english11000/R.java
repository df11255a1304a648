package com.jaltavik.english11000;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int e11_challenge_promo_approved = 0x7f050000;
        public static int e11_promo_free = 0x7f050001;
        public static int e11_promo_free_approved_v206 = 0x7f050002;
        public static int e11_promo_guest = 0x7f050003;
        public static int e11_promo_guest_approved_v206 = 0x7f050004;
        public static int e11_promo_silver = 0x7f050005;
        public static int header_masthead = 0x7f050006;
        public static int header_masthead_approved_b304 = 0x7f050007;
        public static int ic_bookmark_filled = 0x7f050008;
        public static int ic_bookmark_outline = 0x7f050009;
        public static int ic_challenge_qa_nav = 0x7f050010;
        public static int ic_challenge_trophy_b348 = 0x7f050011;
        public static int ic_compare_eye = 0x7f050012;
        public static int ic_compare_eyes = 0x7f050013;
        public static int ic_dictation_check = 0x7f050014;
        public static int ic_dictation_prep = 0x7f050015;
        public static int ic_e11_back_arrow = 0x7f050016;
        public static int ic_e11_book = 0x7f050017;
        public static int ic_e11_cloud_sync = 0x7f050018;
        public static int ic_e11_key = 0x7f050019;
        public static int ic_e11_license = 0x7f05001a;
        public static int ic_e11_shield = 0x7f05001b;
        public static int ic_e11_update = 0x7f05001c;
        public static int ic_ear_status = 0x7f05001d;
        public static int ic_launcher_background = 0x7f05001e;
        public static int ic_launcher_foreground = 0x7f05001f;
        public static int ic_level_chevron_b348 = 0x7f050020;
        public static int ic_levels_nav = 0x7f050021;
        public static int ic_listen_large = 0x7f050022;
        public static int ic_mic_large = 0x7f050023;
        public static int ic_mic_status = 0x7f050024;
        public static int ic_more_nav = 0x7f050025;
        public static int ic_nav_next = 0x7f050026;
        public static int ic_nav_previous = 0x7f050027;
        public static int ic_pause_large = 0x7f050028;
        public static int ic_placement_cap_b356 = 0x7f050029;
        public static int ic_plan_nav = 0x7f05002a;
        public static int ic_practice_large = 0x7f05002b;
        public static int ic_practice_listening_ear = 0x7f05002c;
        public static int ic_practice_nav = 0x7f05002d;
        public static int ic_progress_nav = 0x7f05002e;
        public static int ic_retry_feedback = 0x7f05002f;
        public static int ic_review_nav = 0x7f050030;
        public static int ic_settings = 0x7f050031;
        public static int ic_shadow_active = 0x7f050032;
        public static int ic_speaker_status = 0x7f050033;
        public static int ic_talk_person = 0x7f050034;
        public static int ic_thumb_up_feedback = 0x7f050035;
        public static int ic_write_status = 0x7f050036;
        public static int launcher_master = 0x7f050037;
        public static int lesson_background_clean = 0x7f050038;
        public static int youtube_promo = 0x7f050046;

        private drawable() {
        }
    }

    public static final class font {
        public static int roboto_condensed_bold = 0x7f060000;
        public static int vazirmatn_medium = 0x7f060001;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int cue_confirm = 0x7f0b0000;
        public static int cue_page = 0x7f0b0001;
        public static int cue_retry = 0x7f0b0002;
        public static int cue_success = 0x7f0b0003;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int course_language_en = 0x7f0c0009;
        public static int interface_language_fa = 0x7f0c000a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_English11000 = 0x7f0d0005;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0f0000;

        private xml() {
        }
    }
}
