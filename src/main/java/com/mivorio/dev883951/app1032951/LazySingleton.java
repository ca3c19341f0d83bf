package com.mivorio.dev883951.app1032951;

/**
 * Initialization-on-demand holder: the instance is created when Holder is first accessed.
 */

public final class LazySingleton {

    /**
     * The private constructor leaves Holder as the only place an instance is made.
     */
    private LazySingleton() {}

    /**
     * JVM class initialization creates INSTANCE exactly once and thread-safely, on the first
     * access to Holder.
     */
    static final class Holder {
      public static final LazySingleton INSTANCE = new LazySingleton();
    }
}
