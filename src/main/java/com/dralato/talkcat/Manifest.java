package com.dralato.talkcat;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Mirrors the permission declared in the app manifest; change it there.
         */
        public static final String TALKCAT_SERVICE="com.dralato.talkcat.TALKCAT_SERVICE";
    }
}
