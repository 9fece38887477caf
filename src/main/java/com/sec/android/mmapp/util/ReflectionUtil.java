/*
 * Wraps Java reflection lookups and calls so that a failed lookup or call returns null and is
 * logged instead of throwing. The usual chain is getClass or getMethod to find a member, then
 * invoke, or getConstructor followed by getClassInstance to build an object. Each step accepts the
 * null a previous step may have returned and passes null on, so callers only need one null check
 * at the end. The class holds no state beyond the log tag.
 */
package com.sec.android.mmapp.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {
	private static final String TAG = "ReflectionUtil";

    /**
     * Returns null when the class can't be loaded; the stack trace is printed rather than logged
     * under TAG.
     */
    public static Class<?> getClass(String className) {
        Class<?> keyClass = null;
        try {
            keyClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return keyClass;
    }

    /**
     * Matches by name only and returns the first public method, inherited ones included, in the
     * array order from getMethods, which the reflection API leaves unspecified. With overloads,
     * the one picked is therefore not defined by this code.
     */
    public static Method getMethod(String className, String methodName) {
        Class<?> keyClass = getClass(className);
        if (keyClass != null) {
            Method[] methods = keyClass.getMethods();
            if (methods != null && methodName != null) {
                for (int i = 0; i < methods.length; i++) {
                    if (methodName.equals(methods[i].getName())) {
                        return methods[i];
                    }
                }
            }
        }

        Log.w(TAG, methodName + " NoSuchMethod");
        return null;
    }

    /**
     * Unlike the name-only lookup, this one resolves an exact public signature, so overloads are
     * told apart; a miss gives null.
     */
    public static <T> Method getMethod(Class<T> className, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = className.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, methodName + " NoSuchMethodException");
        }
        return method;
    }

    /**
     * Returns null in three cases: when the method is null, when the call fails with one of the
     * two caught exceptions, or when the method itself returns null or void. Callers can't tell
     * these cases apart.
     */
    public static Object invoke(Object callerInstance, Method method, Object... args) {
        Object result = null;
        try {
            if (method == null) {
                Log.d(TAG, "method is null");
                return result;
            }
            result = method.invoke(callerInstance, args);
            Log.d(TAG, method.getName() + " is called");
        } catch (InvocationTargetException e) {
            Log.d(TAG, method.getName() + " InvocationTargetException");
        } catch (IllegalAccessException e) {
            Log.d(TAG, method.getName() + " IllegalAccessException");
        }
        return result;
    }

    /**
     * A null class or a missing public constructor with these exact parameter types both give
     * null.
     */
    public static Constructor<?> getConstructor(Class<?> className, Class<?>... parameterTypes) {
        Constructor<?> cons = null;
        if (className != null) {
            try {
                cons = className.getConstructor(parameterTypes);
            } catch (NoSuchMethodException e) {
                Log.d(TAG, " Constructor - NoSuchMethodException");
            }
        }
        return cons;
    }

    /**
     * Designed to take getConstructor's result directly: a null constructor or a failed
     * construction yields null.
     */
    public static Object getClassInstance(Constructor<?> cons, Object... args) {
        Object instance = null;
        if (cons != null) {
            try {
                instance = cons.newInstance(args);
            } catch (InstantiationException e) {
                Log.d(TAG, "Constructor instantiation Exception");
            } catch (IllegalAccessException e) {
                Log.d(TAG, "Constructor IllegalAccess Exception");
            } catch (InvocationTargetException e) {
                Log.d(TAG, "Constructor IllegalAccess Exception");
            }
        }
        return instance;
    }

    // Get a reference to the public field of the given object's class
    // identified by the name
    public static Field getField(Object callerInstance, String fieldName) {
        // Null input short-circuits to null; the lookup uses the object's runtime class, so public
        // fields of subclasses and superclasses are found.
        Field field = null;

        if (callerInstance == null || fieldName == null) {
            return field;
        }

        try {
            field = callerInstance.getClass().getField(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "getField() exception: " + e.getMessage());
        }

        return field;
    }
}
