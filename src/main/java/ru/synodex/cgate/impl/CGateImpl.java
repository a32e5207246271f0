package ru.synodex.cgate.impl;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

import ru.synodex.cgate.Connection;
import ru.synodex.cgate.IExitEventHandler;
import ru.synodex.cgate.ILogSubscriber;
import ru.synodex.cgate.ISubscriber;
import ru.synodex.cgate.Listener;
import ru.synodex.cgate.Publisher;
import ru.synodex.cgate.Scheme;
import ru.synodex.cgate.ZBlock;
import ru.synodex.cgate.messages.Message;

/**
 * Static holder of the JNI entry points. Every method is native and resolves only after load() has
 * loaded the library.
 */
public class CGateImpl
{
  /**
   * Three states: null means no load attempt yet, true means loaded, false means
   * UnsatisfiedLinkError was caught.
   */
  private static Boolean loaded = null;

  private static final String JNI_LIB_NAME = "cgate_jni";

  /// Loads native code library
  static {
    // Runs once during class initialisation, so Class.forName on this class is enough to trigger
    // loading.
    load();
  }

  /**
   * Return true if native library has been loaded
   * @return  null if no loading attempt has been made yet
   */
  public static Boolean isLoaded()
  {
    return loaded;
  }

  /**
   * Generate proper plugin library name according to current platform.
   * If libName already contains dot symbol then it will be returned unmodified.
   *
   * @param libName  Library "base" name.
   * @param platformSufix   String with platform-dependent sufix (may be null).
   * @return  Library name with platform prefix and extension.
   */
  public static String getPlatformLibname(String libName, String platformSufix) {
    if (libName == null) {
      throw new NullPointerException();
    }
    // Any dot counts as an extension, so "a.b" is returned without prefix, suffix or architecture
    // tag.
    if (libName.contains(".")) {
      return libName; // if library contains extension then return as is
    }

    String os = System.getProperty("os.name");
    if (os != null){
      os = os.toLowerCase();

      if (os.contains("win")) {
        String arch = System.getProperty("os.arch");
        // Example: "cgate_jni" on 64-bit Windows becomes "cgate_jni64.dll".
        if (arch != null && arch.contains("64")) {
          libName += "64"; // for 64 bit windows append 64
        }
        libName += ".dll"; // for all windows use ".dll" extension
      }

      if (os.contains("linux")) {
        // Example: "cgate_jni" with suffix "X" becomes "libcgate_jni.so.X". The suffix is used
        // only on Linux.
        libName = "lib" + libName + ".so"; // for linux append lib prefix and .so extension
        if (platformSufix != null)
          libName += "." + platformSufix;
      }
    }
    // A null os.name, or an OS matching neither branch, leaves the base name unchanged.
    return libName;
  }

  /**
   * Loads library with given name from java.library.path
   *
   * @param libName Full library name.
   */
  private static void loadLibrary(String libName) {
    // An unset property gives an empty path. Nothing is searched, and UnsatisfiedLinkError is
    // thrown.
    String path = System.getProperty("java.library.path", "");
    StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
    while (tokenizer.hasMoreTokens()) {
      File libFile = new File(tokenizer.nextToken(), libName);
      // The first directory that holds the file wins. If none does, UnsatisfiedLinkError is
      // thrown below.
      if (libFile.exists()) {
        System.load(libFile.getAbsolutePath());
        return;
      }
    }
    throw new UnsatisfiedLinkError("no " + libName + " in java.library.path: " + path);
  }

  /**
   * Loads native cgate jni-connector library from the path specified
   * in 'ru.synodex.cgate.path' system property. It will be loaded using
   * System.load(). If system property not set then the library is searched
   * in the directories of java.library.path and loaded with System.load().
   * <br/><br/>
   * Name of the jni-library may be set in ru.synodex.cgate.name
   * system property. If no name specified then package property
   * "Specification-Title" with "_jni" appended will be used as base
   * jni-library name, or "cgate_jni" if that property is absent.
   * <br/><br/>
   * Use jni-library name without platform extensions, that will
   * be automatically appended by the loader (see getPlatformLibname).
   * <br/><br/>
   * In java code loading of the jni-library may be performed through
   * Class.forName("ru.synodex.cgate.impl.CGateImpl"); statement.
   * @return  true if jni-library has been loaded successfully.
   */
  public static boolean load()
  {
    // avoid multiple loading
    if (loaded != null) {
      // Later calls return the cached result, so a failed attempt is not retried.
      return loaded;
    }

    // compose library file name
    String cgateNativePath = System.getProperty("ru.synodex.cgate.path");
    String cgateNativeLibname = System.getProperty("ru.synodex.cgate.name");

    if (cgateNativeLibname == null) {

      // the name is not set, derive it from the package properties

      Package currPack = CGateImpl.class.getPackage();
      // Comes from the jar manifest. It is null when the manifest has no Specification-Title.
      String specificationTitle = currPack.getSpecificationTitle();
      if (specificationTitle != null) {
        cgateNativeLibname = specificationTitle + "_jni";
      } else {
        // fall back to the default name
        cgateNativeLibname = JNI_LIB_NAME;
      }
    }



    // Implementation-Version becomes the Linux .so suffix. Windows names ignore it.
    String implementationVersion = CGateImpl.class.getPackage().getImplementationVersion();
    cgateNativeLibname = getPlatformLibname(cgateNativeLibname, implementationVersion);

    // try to load cgate native library
    try {
      if (cgateNativePath == null) {
        // load from java.library.path
        loadLibrary(cgateNativeLibname);
      } else {
        // load from cgateNativePath
        File file = new File(cgateNativePath, cgateNativeLibname);
        // A missing file here raises UnsatisfiedLinkError, which is caught below.
        System.load(file.getAbsolutePath());
      }
      loaded = true;
    } catch (UnsatisfiedLinkError ex) {
      ex.printStackTrace();
      loaded = false;
    }

    return loaded;
  }
 
    /**
     * Int results are status codes. Message.dispose treats any nonzero result as failure.
     */
    public native static int env_open(String serviceConfig);
    public native static int env_close();
    public native static int env_register_exithandler(IExitEventHandler handler);

    /**
     * ObjRef and IntRef arguments are out-parameters filled across the native boundary.
     */
    public native static int conn_new(String settings, ObjRef connection, Connection conn_instance);
	public native static int conn_destroy(long connection);
	public native static int conn_process(long connection, int timeout);
	public native static int conn_open(long connection, String settings);
	public native static int conn_close(long connection);
	public native static int conn_getstate(long connection, IntRef state);
    public native static String conn_getname(long connection);

    public native static int lsn_new(long connection, String settings, ISubscriber handler, ObjRef listener, Connection conn_instance, Listener lsn_instance);
	public native static int lsn_destroy(long listener);
	public native static int lsn_open(long listener, String settings);
	public native static int lsn_close(long listener);
	public native static int lsn_getstate(long listener, IntRef state);
    public native static int lsn_getscheme(long listener, ObjRef scheme);
	public native static int lsn_newscheme(long listener, Scheme scheme);
    public native static String lsn_getname(long listener);

	public native static int pub_new(long connection, String settings, ObjRef publisher, Publisher pub_instance);
	public native static int pub_destroy(long publisher);
	public native static int pub_open(long publisher, String settings);
	public native static int pub_close(long publisher);
	public native static int pub_getstate(long publisher, IntRef state);
    public native static int pub_getscheme(long publisher, ObjRef scheme);
	public native static int pub_newscheme(long publisher, Scheme scheme);
    public native static String pub_getname(long publisher);

	public native static int pub_msgnew(long publisher, int index, Object data, Scheme scheme, Message[] result);
	public native static int pub_post(long publisher, Message msg, int flags);
	public native static int pub_msgdispose(long publisher, long data, Message msg);
    public native static BigDecimal bcd_get(ByteBuffer data);

    public native static byte[] msg_dump(Message msg, long scheme);

    public native static String getstr(String name, ByteBuffer value);
    public native static String err_getstr(int err_code);
    public native static int log_tracestr(String msg);
    public native static int log_debugstr(String msg);
    public native static int log_infostr(String msg);
    public native static int log_errorstr(String msg);
	public native static int log_setuserlogger(ILogSubscriber subscriber);


    public native static String scheme_getstr(long scheme, String schemeName);

    public native static int zblock_new(ObjRef ref, ByteBuffer data, ZBlock zblock);
    public native static int zblock_rebind(ByteBuffer data, long zblock);
    public native static int zblock_destroy(long zblock);
    public native static int zblock_unwrap(ByteBuffer target, long zblock, int position);
}
