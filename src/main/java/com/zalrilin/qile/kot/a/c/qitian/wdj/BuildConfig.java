package com.zalrilin.qile.kot.a.c.qitian.wdj;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
