package com.cylalix.word.kaoyan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
