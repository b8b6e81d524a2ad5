package net.fentalio.framework.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils
{
    private static final Gson sGson = new Gson();

    public static Gson getGson()
    {
        return sGson;
    }

    public static String toJson(Object value)
    {
        return sGson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz)
    {
        return sGson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type)
    {
        return sGson.fromJson(json, type);
    }
}
