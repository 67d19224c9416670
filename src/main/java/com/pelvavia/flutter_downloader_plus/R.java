package com.pelvavia.flutter_downloader_plus;

public final class R {

    private R() {
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131951616;
    }
}
