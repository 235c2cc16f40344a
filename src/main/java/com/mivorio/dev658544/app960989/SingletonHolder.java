/*
 * Holds one lazily created instance in a nested class, and the private constructor prevents
 * outside construction.
 */
package com.mivorio.dev658544.app960989;

@SuppressWarnings("unused")
public final class SingletonHolder {

    private static final class InstanceHolder {
        public static final SingletonHolder instance = new SingletonHolder();
    }

    private SingletonHolder() {}
}
