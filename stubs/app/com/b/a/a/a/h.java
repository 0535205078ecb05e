package com.b.a.a.a;

/**
 * Stand-in for the licensing library's session helper, which is not to be had. The app never
 * creates one; SplashScreenActivity only calls a() on an instance it was given, to end the
 * session. This stand-in checks no licence and grants nothing.
 */
public class h {
	public void a() {
	}
}
