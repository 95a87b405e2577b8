package com.melrelix.core;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@link NetUtils} network helpers. */
public final class NetUtils {
    private NetUtils() {}

    /** @return true when the URL's host is the {@code MELRELIX_ECHO_HOST} setting. */
    public static boolean isEchoHost(URL url) {
        return url != null && url.getHost().equals(Configs.<String>get("MELRELIX_ECHO_HOST"));
    }

    /** @return the URL-encoded {@code a=1&b=x+y} form of the map, in map order. */
    public static String getParameterString(Map<String, String> parameters) {
        List<String> pairs = new ArrayList<>();
        parameters.forEach((name, value) -> pairs.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return StringUtils.join("&", pairs);
    }
}
