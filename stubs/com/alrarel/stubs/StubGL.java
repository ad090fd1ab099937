// GL10 stand-in for the tests and the start example: there is no OpenGL here. Every call is
// counted by name, and by name and first argument, as glDrawElements(1) for GL_LINES;
// glGenTextures hands out fresh ids; everything else does nothing.
package com.alrarel.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class StubGL implements InvocationHandler {
    public final HashMap<String, Integer> calls = new HashMap<String, Integer>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, this);
    private int nextTextureId = 1;

    public int count(String name) {
        Integer n = calls.get(name);
        return n == null ? 0 : n;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        calls.put(method.getName(), count(method.getName()) + 1);
        if (args != null && args[0] instanceof Integer) {
            String withArgument = method.getName() + "(" + args[0] + ")";
            calls.put(withArgument, count(withArgument) + 1);
        }
        if (method.getName().equals("glGenTextures")) {
            int[] ids = (int[]) args[1];
            for (int k = 0; k < (Integer) args[0]; k++)
                ids[(Integer) args[2] + k] = nextTextureId++;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }
}
