package com.albedor.android.girders.offline;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * URL helpers for offline resources and the manifests referring to them.
 */
public final class OfflineResourcesUtils {

    /**
     * A URL starting with a scheme ("http:", "mailto:", "urn:", ...) is absolute
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private OfflineResourcesUtils() {
    }

    /**
     * @return <code>url</code> up to and including its last '/', e.g. <code>http://host/a/</code> for
     * <code>http://host/a/b.json</code>; an empty string if it has no '/'
     */
    public static String findBaseUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /**
     * @return <code>true</code> if <code>url</code> starts with a scheme; also <code>true</code> for
     * <code>null</code>, since there is nothing to resolve
     */
    public static boolean isAbsolute(String url) {
        return url == null || SCHEME.matcher(url).find();
    }

    /**
     * @return <code>relative</code> resolved against <code>base</code>, e.g. <code>http://host/a/img/x.png</code>
     * for <code>http://host/a/</code> and <code>img/x.png</code>
     */
    public static String createUrl(String base, String relative) {
        return URI.create(base).resolve(relative).toString();
    }
}
