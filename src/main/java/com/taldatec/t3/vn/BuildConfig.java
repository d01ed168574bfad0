package com.taldatec.t3.vn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
