package com.solrofen.plbce;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
