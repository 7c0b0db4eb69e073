package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's Lua bridge, that is, for the Lua side: every call is recorded in order
 * in calls, where a run can read it, and logged.
 */
public class Cocos2dxLuaJavaBridge {
    public static final class Call {
        public final String method;
        public final int luaFunctionId;
        public final Object value;

        Call(String method, int luaFunctionId, Object value) {
            this.method = method;
            this.luaFunctionId = luaFunctionId;
            this.value = value;
        }

        @Override
        public String toString() {
            String shown = value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : String.valueOf(value);
            return method + "(" + luaFunctionId + (value == null ? "" : ", " + shown) + ")";
        }
    }

    public static final List<Call> calls = new ArrayList<Call>();

    private static int record(String method, int luaFunctionId, Object value) {
        Call call = new Call(method, luaFunctionId, value);
        calls.add(call);
        Log.i("Cocos2dxLuaJavaBridge", call.toString());
        // Every bridge call returns 0 without running Lua, where the engine's bridge calls into
        // the Lua function and returns its result.
        return 0;
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return record("callLuaFunctionWithString", luaFunctionId, value);
    }

    public static int callLuaFunctionWithBytes(int luaFunctionId, byte[] value) {
        return record("callLuaFunctionWithBytes", luaFunctionId, value);
    }

    public static int retainLuaFunction(int luaFunctionId) {
        return record("retainLuaFunction", luaFunctionId, null);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return record("releaseLuaFunction", luaFunctionId, null);
    }
}
