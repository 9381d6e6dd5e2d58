package com.seltazo.babylifeutil;

public final class R {
    public static final class attr {
        public static final int imageViewType = 2130771968;
        public static final int progressDrawable = 2130771969;
    }
    public static final class style {
        public static final int AppTheme = 2131034112;
    }
    public static final class string {
        public static final int app_name = 2130968576;
    }
    public static final class styleable {
        public static final int[] AsyncImageViewSwitcher = {
            0x7f010000, 0x7f010001
        };
        public static final int AsyncImageViewSwitcher_imageViewType = 0;
        public static final int AsyncImageViewSwitcher_progressDrawable = 1;
    }
}
