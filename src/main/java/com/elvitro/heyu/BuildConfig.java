package com.elvitro.heyu;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
