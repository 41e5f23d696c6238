// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core.download;

public interface ImageDownloader {
    enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), UNKNOWN("");

        private final String prefix;

        /**
         * The prefix ends at the colon; Universal Image Loader's ends with "://".
         */
        Scheme(String scheme) { prefix = scheme + ":"; }

        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s != UNKNOWN && uri.toLowerCase().startsWith(s.prefix)) return s;
                }
            }
            return UNKNOWN;
        }

        /** The URI without its scheme prefix and the "//" after it: "file:/a" and "file:///a" both give "/a". */
        public String crop(String uri) {
            String rest = uri.substring(prefix.length());
            return rest.startsWith("//") ? rest.substring(2) : rest;
        }
    }
}
