package com.ixbevik.common;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
    public static final class drawable {
        public static final int dto_splashs_7681280=0x7f020000;
        public static final int icon_72=0x7f020001;
        public static final int round=0x7f020002;
    }
    public static final class id {
        public static final int ivSplash=0x7f060001;
        public static final int root=0x7f060000;
        public static final int rlSpinWait=0x7f060003;
        public static final int wvViewer=0x7f060002;
        public static final int gpsSpinner=0x7f060004;
        public static final int gpsWait=0x7f060005;
        public static final int btnSkipGPS3=0x7f060006;
        public static final int rlWaitMask=0x7f060007;
        public static final int rlWait=0x7f060008;
        public static final int spinner=0x7f060009;
        public static final int tvWait=0x7f06000a;
        public static final int btnSkipGPS2=0x7f06000b;
    }
    public static final class layout {
        public static final int mainactivity=0x7f030000;
        public static final int splash=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_version=0x7f040001;
        public static final int gcm_register_url=0x7f040002;
        public static final int gcm_senderid=0x7f040003;
    }
}
