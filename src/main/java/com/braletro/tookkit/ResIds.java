package com.braletro.tookkit;

// Layout resource ids used by the toolkit.
public final class ResIds {

    public static final class Layout {

        /**
         * LogUtilView inflates this id, so it must name an existing layout resource.
         */
        public static final int loglayout = 2130968762;

    }
}
