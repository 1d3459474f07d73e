package com.syvevia.moneyborrowmanager;

public final class BuildConfig {
    
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
