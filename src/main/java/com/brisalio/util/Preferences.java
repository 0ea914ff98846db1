package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Typed access to SharedPreferences. The application sets context when it starts.
 */
public class Preferences {
    public static Context context;

    /**
     * Returns an implementation of iface backed by the preferences file named after it. A method
     * without arguments reads the key of its own name (0 when unset); a method with one argument
     * writes it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(final Class<T> iface) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                SharedPreferences prefs = context.getSharedPreferences(iface.getName(), Context.MODE_PRIVATE);
                if (args == null || args.length == 0)
                    return prefs.getInt(method.getName(), 0);
                prefs.edit().putInt(method.getName(), (Integer) args[0]).commit();
                return null;
            }
        });
    }
}
