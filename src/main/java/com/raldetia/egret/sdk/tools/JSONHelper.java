package com.raldetia.egret.sdk.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Fills plain beans from JSON objects by public field name.
 */
public class JSONHelper {

    /**
     * Creates a T with its no-arg constructor and copies each key into the public non-static field
     * of the same name. A value whose type does not fit the field leaves the field at its default.
     * Returns null when T cannot be created.
     */
    public static <T> T parseObjectWithJo(JSONObject jo, Class<T> clazz) {
        T obj;
        try {
            obj = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        for (Field field : clazz.getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            String name = field.getName();
            if (!jo.has(name)) {
                continue;
            }
            Object value = jo.opt(name);
            Class<?> type = field.getType();
            try {
                if (type == int.class) {
                    if (value instanceof Integer) {
                        field.setInt(obj, (Integer) value);
                    }
                } else if (type.isInstance(value)) {
                    field.set(obj, value);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
