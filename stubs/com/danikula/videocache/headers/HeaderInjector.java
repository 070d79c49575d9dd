// Stand-in for AndroidVideoCache's HeaderInjector (com.danikula:videocache, not served here).
package com.danikula.videocache.headers;

import java.util.Map;

public interface HeaderInjector {
    /**
     * Headers added to the request that fetches url from its server.
     */
    Map<String, String> addHeaders(String url);
}
