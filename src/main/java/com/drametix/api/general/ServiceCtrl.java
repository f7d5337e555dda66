/*
 * Calls a named method on any bound service through reflection, so callers need no compiled
 * interface for that service. ExecuteMethod builds a new ServiceHandler for the given package,
 * component or action and tries to bind. The connection callback stores the binder in mBinder. The
 * binder's interface descriptor leads to the interface class, its nested Stub, and the static
 * asInterface method that yields a proxy. The method is found by a case-insensitive name match,
 * and loose parameters are converted to its parameter types. The outcome comes back as a Map
 * holding an error code and either a message or the return value under "retInvoke".
 */
package com.drametix.api.general;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceCtrl {

    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    private static Context mContext = null;
    /**
     * Static and replaced at the start of every ExecuteMethod call, so all instances share the
     * handler of the latest call.
     */
    private static ServiceHandler mServiceHandler = null;

    private static Map chkMap = new HashMap();
    private static Map clsObjMap = null;
    String TAG = "ServiceCtrl";

    public ServiceCtrl(Context context) {
        mContext = context.getApplicationContext();
    }

    private void ensureNotOnMainThread(final Context context) throws IllegalStateException {
        final Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            String msg = "calling this from your main thread can lead to deadlock";
            throw new IllegalStateException(msg);
        }
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle result = new Bundle();
        result.putInt(BUNDLE_ERROR_CODE, errorCode);
        result.putString(BUNDLE_ERROR_MSG, errorMsg);
        return result;
    }

    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return mServiceHandler.bindService();
    }
    /**
     * Set by the connection callback of the handler created in ExecuteMethod. It is checked right
     * after the bind attempt, so it is null unless a binder has been delivered by then.
     */
    IBinder mBinder = null;

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("Service %s is connected", name.getShortClassName()));
                mBinder = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("Service %s is disconnected", name.getShortClassName()));
                mBinder = null;
            }
            @Override
            public void onBindingDied(ComponentName name) {
                mBinder = null;
            }
        };
    }

    /**
     * Returns null below API 24, where ExecuteMethod stops first. Otherwise it lists only the
     * public methods declared directly on the class; inherited ones are not included.
     */
    private static List<Method> getClassFunctions(Class cls) {
        // ExecuteMethod returns an error before reaching this on such versions, so the null is
        // never iterated.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;

        List<Method> listMethod = new ArrayList<Method>();
        try {
            Method[] methods = cls.getDeclaredMethods();
            for (Method m : methods) {
                if (Modifier.isPublic(m.getModifiers())) {
                    listMethod.add(m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listMethod;
    }

    public Object ExecuteMethod(String packageName, String intentAction, String className, String methodName, List<Object> params) {
        Log.d(TAG, "ExecuteMethod");
        Map resMap = new HashMap();

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            resMap.put(BUNDLE_ERROR_CODE, RESULT_CODE_ERROR);
            resMap.put(BUNDLE_ERROR_MSG, "Android version is too low");
            return resMap;
        }

        // Picks one of three ways to build the handler. A non-empty class name with a non-empty
        // action gives an explicit component plus an action. A class name alone gives the
        // component only. Otherwise the handler uses the package and the action.
        mServiceHandler = null;
        if (className != null && className.length() > 0 && intentAction != null && intentAction.length() > 0) {
            ComponentName cMgr = new ComponentName(packageName, className);
            mServiceHandler = new ServiceHandler(mContext, cMgr, intentAction, createServiceConnectionCallback());
        } else if (className != null && className.length() > 0 && (intentAction == null || intentAction.length() == 0)) {
            ComponentName cMgr = new ComponentName(packageName, className);
            mServiceHandler = new ServiceHandler(mContext, cMgr, createServiceConnectionCallback());
        } else {
            mServiceHandler = new ServiceHandler(mContext, packageName, intentAction, createServiceConnectionCallback());
        }

        tryToBindService();
        // No ticket has been taken yet on this path, so nothing needs releasing before the early
        // return.
        if (mBinder == null) {
            resMap.put(BUNDLE_ERROR_CODE, RESULT_CODE_ERROR);
            resMap.put(BUNDLE_ERROR_MSG, "Service is not connected");
            return resMap;
        }

        // After this, the catch block and the normal exit each release the ticket once, and each
        // path ends in exactly one of them.
        long tk = mServiceHandler.getTicket();
        Object retInvoke = null;
        try {
            // The descriptor is the interface's full class name, which Class.forName loads through
            // this class's loader, so the interface must be present in the calling app. If it has
            // no nested Stub, or Stub has no asInterface, a NullPointerException follows. That is
            // caught and reported with "Unknown error" when it carries no message.
            Class clsBinder = Class.forName(mBinder.getInterfaceDescriptor());
            Class cls = null;
            for (Class child : clsBinder.getDeclaredClasses()) {
                if (child.getSimpleName().equals("Stub")) {
                    cls = child;
                    break;
                }
            }
            Method method = null;
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals("asInterface")) {
                    method = m;
                    break;
                }
            }

            IInterface proxy = null;
            Method methodToInvoke = null;

                // asInterface is static, so Method.invoke ignores the receiver argument and only
                // the binder matters.
                proxy = (IInterface) method.invoke(mContext, mBinder);

                List<Method> publicMethods = getClassFunctions(clsBinder);

                // Matching ignores case, so "getname" selects getName. For overloaded names, the
                // first method in getDeclaredMethods order is used.
                for (Method m : publicMethods) {
                    if ((methodName.toLowerCase().equals(m.getName().toLowerCase()))) {
                        methodToInvoke = m;
                        break;
                    }
                }

            Object[] invokeArgs = null;
            if (methodToInvoke != null) {
                Class[] parameterTypes = methodToInvoke.getParameterTypes();
                Object[] args = new Object[parameterTypes.length];
                // Convert the given parameters only when their count matches the method signature
                if (params.size() == parameterTypes.length) {
                    String message = "";
                    for (int i = 0; i < parameterTypes.length; i++) {
                        // Converts to int from a String ("42" gives 42) or from a Double, which
                        // truncates (5.7 gives 5). A null parameter makes getClass throw, which is
                        // caught below and reported as an error.
                        if (parameterTypes[i].equals(int.class) && params.get(i).getClass().equals(String.class)) {
                            args[i] = Integer.parseInt(params.get(i).toString());
                        } else if (parameterTypes[i].equals(int.class) && params.get(i).getClass().equals(Double.class)) {
                            args[i] = ((Double) params.get(i)).intValue();
                        } else if (parameterTypes[i].equals(boolean.class) || (parameterTypes[i].equals(Boolean.class) && params.get(i).getClass().equals(String.class))) {
                            String tempValue = params.get(i).toString();
                            if (tempValue.toLowerCase().equals("true") || tempValue.toLowerCase().equals("false")) {
                                args[i] = Boolean.parseBoolean(params.get(i).toString());
                            } else
                                throw new Exception("boolean value is not true or false");
                        }
                        else if (parameterTypes[i].equals(long.class) && params.get(i).getClass().equals(String.class))
                            args[i] = Long.parseLong(params.get(i).toString());
                        else if (parameterTypes[i].equals(byte[].class) && params.get(i).getClass().equals(String.class))
                            args[i] = params.get(i).toString().getBytes();
                        else if (parameterTypes[i].equals(Bundle[].class) && params.get(i).getClass().equals(String.class))
                            args[i] = null;
                        else if (parameterTypes[i].equals(String[].class) && params.get(i).getClass().equals(ArrayList.class)) {
                            // An element that is not a String makes toArray throw an
                            // ArrayStoreException, which is reported as an error.
                            args[i] = ((ArrayList) params.get(i)).toArray(new String[0]);
                        } else
                            args[i] = params.get(i);

                        // Builds a comma-separated text of the converted arguments; for example, 5
                        // and true give "5,true,".
                        if (args[i] != null) {
                            message += args[i].toString() + ",";
                        } else {
                            message += "null" + ",";
                        }
                    }
                }

                invokeArgs = args;
            }

            if (methodToInvoke == null)
                throw new NoSuchMethodException("method " + methodName + " is not found");
            // The proxy receives the call. On success, the map holds the return value under
            // "retInvoke" and the success code, but no errorMsg entry.
            methodToInvoke.setAccessible(true);
            retInvoke = methodToInvoke.invoke(proxy, invokeArgs);
            resMap.put("retInvoke", retInvoke);
            resMap.put(BUNDLE_ERROR_CODE, RESULT_CODE_SUCCESS);

            Log.d(TAG, "ExecuteMethod: "+ resMap.toString());

        } catch (Exception e) {
            e.printStackTrace();
            mServiceHandler.releaseTicket(tk);
            resMap.put(BUNDLE_ERROR_CODE, RESULT_CODE_ERROR);
            // An exception without a message, such as many NullPointerExceptions, is reported as
            // "Unknown error".
            resMap.put(BUNDLE_ERROR_MSG, e.getMessage() != null ? e.getMessage() : "Unknown error");
            return resMap;
        }

        mServiceHandler.releaseTicket(tk);
        return resMap;
    }

}
