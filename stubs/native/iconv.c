/* Stand-in for the native iconv library that ZBar loads (System.loadLibrary("iconv")): nothing is needed from it on a JVM. */
