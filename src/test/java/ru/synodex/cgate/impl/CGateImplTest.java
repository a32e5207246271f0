/*
 * Checks how the native library file name is built from a base name, an optional version and the
 * os.name and os.arch system properties, and checks that a fresh load of the implementation class
 * reports itself unloaded when the library path property is cleared.
 */
package ru.synodex.cgate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class CGateImplTest {

	@Test
	public void platformLibnameFollowsTheSystem() {
		// The real values are saved so the finally block can restore them for later tests in the
		// same JVM.
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		try {
			// This runs before any property is overridden, so a name already ending in .dll is
			// expected back unchanged whatever the host system is.
			assertEquals("cgate.dll", CGateImpl.getPlatformLibname("cgate.dll", "1"));
			System.setProperty("os.name", "Linux");
			assertEquals("libcgate_jni.so", CGateImpl.getPlatformLibname("cgate_jni", null));
			assertEquals("libcgate_jni.so.2", CGateImpl.getPlatformLibname("cgate_jni", "2"));
			System.setProperty("os.name", "Windows 10");
			System.setProperty("os.arch", "amd64");
			// On Windows the version is dropped. amd64 adds a 64 suffix, as in cgate_jni64.dll,
			// while x86 adds none.
			assertEquals("cgate_jni64.dll", CGateImpl.getPlatformLibname("cgate_jni", "2"));
			System.setProperty("os.arch", "x86");
			assertEquals("cgate_jni.dll", CGateImpl.getPlatformLibname("cgate_jni", null));
			assertThrows(NullPointerException.class, () -> CGateImpl.getPlatformLibname(null, null));
		} finally {
			System.setProperty("os.name", os);
			System.setProperty("os.arch", arch);
		}
	}

	@Test
	public void loadFailsWhenNoDirectoryHoldsTheLibrary() throws Exception {
		// clearProperty returns the previous value, which the finally block puts back.
		String path = System.clearProperty("ru.synodex.cgate.path");
		URL classes = CGateImpl.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes this loader define the class again, so its static initialisation
		// runs with the path property cleared. isLoaded is called reflectively because that class
		// is a different object from CGateImpl.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Class<?> impl = Class.forName(CGateImpl.class.getName(), true, loader);
			assertEquals(Boolean.FALSE, impl.getMethod("isLoaded").invoke(null));
		} finally {
			System.setProperty("ru.synodex.cgate.path", path);
		}
	}
}
