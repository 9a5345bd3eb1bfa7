/*
 * Converts between a list of strings and the JSON text that Gson produces, so list fields can be
 * stored in a single text column.
 */
package com.zaltalia.videodownloader.downloader.database.adblock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

class Converters {
    private static Gson gson = new Gson();

    public static List<String> fromString(String value) {
        Type listType = new TypeToken<List<String>>() {}.getType();
        return gson.fromJson(value, listType);
    }

    public static String fromList(List<String> list) {
        return gson.toJson(list);
    }
}
