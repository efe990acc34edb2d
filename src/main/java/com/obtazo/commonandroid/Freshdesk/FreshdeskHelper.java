/* Paging through the helpdesk's Link header, and the cached e-mail address of the user. */
package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreshdeskHelper {
    private static final String PREFERENCES = "freshdesk";
    private static final String KEY_EMAIL = "email";
    private static final Pattern NEXT_LINK = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"next\"");

    private static final FreshdeskHelper instance = new FreshdeskHelper();

    public static FreshdeskHelper getInstance() {
        return instance;
    }

    /**
     * The query of the next link in a Link header, as a mutable map; empty when the header is null
     * or has no next link.
     */
    public Map<String, Object> getNextLinkQueryMap(String link) {
        Map<String, Object> map = new HashMap<>();
        Matcher matcher = NEXT_LINK.matcher(null == link ? "" : link);
        if (matcher.find()) {
            Uri uri = Uri.parse(matcher.group(1));
            for (String name : uri.getQueryParameterNames()) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }

    public CachedData getCachedData(Context context) {
        return new CachedData(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_EMAIL, null));
    }

    public void cacheEmailAddress(Context context, String email) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email).apply();
    }
}
