package com.android.billingclient;

/**
 * Class for accessing application resources.
 */
public final class R {
    private R() {}

    /** Class for accessing application raw resources. */
    public static final class raw {
        private raw() {}
        public static int com_android_billingclient_heterodyne_info = 0x7f080000;
        public static int com_android_billingclient_registration_info = 0x7f080001;
    }

    /** Class for accessing application XML resources. */
    public static final class xml {
        private xml() {}
        public static int com_android_billingclient_phenotype = 0x7f0c0000;
    }
}
