package com.jaltevo.scamera.host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0, which Robolectric does not have: a GL10 that records
 * every call with its arguments, in order, and hands out texture names from 1 up.
 */
public final class RecordingGL10 {

	public final List<String> calls = new ArrayList<String>();
	public final GL10 gl;
	private int nextTexture = 1;

	public RecordingGL10() {
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							names[(Integer) args[2] + i] = nextTexture++;
					}
					calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
					// Int calls return 0 and all others null, and no array except glGenTextures'
					// is filled, unlike a real GL10.
					return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
	}

	public long count(String prefix) {
		return calls.stream().filter(c -> c.startsWith(prefix)).count();
	}
}
