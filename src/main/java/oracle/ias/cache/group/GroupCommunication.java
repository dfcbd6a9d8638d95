package oracle.ias.cache.group;

import java.io.File;
import java.io.Serializable;
import java.rmi.server.UID;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ias.cache.CacheInternal;

/**
 * The GroupCommunication class completes the initialization
 * process of the Group communications protocol.
 * This class must be initialized once in an application before
 * using the other parts of the Group communications package.
 * 
 */

public class GroupCommunication 
{
  /**
   * These message strings stay null until init() reads them from the exception bundle. If the
   * bundle is missing they stay null, and messages built from them start with "null".
   */
  static String EXP_GRP_INTERNAL;
  static String EXP_GRP_INVALIDADDR;
  static String EXP_GRP_BASE;
  static String EXP_GRP_INVALIDCHANNEL;
  static String EXP_GRP_VIEWINFOEMPTY;
  static String EXP_GRP_VIEWNULL;
  static String EXP_GRP_NOLOCALHOST;
  static String EXP_GRP_PORTINUSE;
  static String EXP_GRP_SOCKETINITFAIL;
  static String EXP_GRP_INVALIDPAR;
  static String EXP_GRP_NULLPOINTER;
  static String EXP_GRP_REPLYISNULL;
  static String EXP_GRP_NOCONNECTION;
  static String EXP_GRP_NOGROUPINFO;
  static String EXP_GRP_NOTINITIALIZED;

  /* Messages for ObjectStreams, HTTP streams and SSL */
  static String EXP_GRP_WRONG_MODE;
  static String EXP_GRP_INVALID_STREAM;
  static String EXP_GRP_INVALID_HTTP;
  static String EXP_GRP_CON_TERMINATED;
  static String EXP_GRP_SSL_PROVIDER_INSTANTIATION;
  static String EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND;
  static String EXP_GRP_SSL_PROVIDER_CLASSCAST;
  static String EXP_GRP_SSL_CONFIG;
  static String EXP_GRP_SSL_SSOCKET;
  static String EXP_GRP_SSL_SOCKET;
  /* ------------------------------------------------------------------ */

  /* No log */
  public static final int OFF = -1;

  /* Fatal error */
  public static final int FATAL = 0;

  /* Method throws an exception (exception must be handled
   * in order for the application to continue execution) */
  public static final int ERROR = 3;

  /* Some internal information (e.g. table is full) */
  public static final int DEFAULT = 4;

  /* Important message (e.g. startup of some daemon,
   * parameters configuration) */
  public static final int WARNING = 6;

  /* Calling and successful end of some function */
  public static final int TRACE = 7;

  /* Information about entering or exiting function */
  public static final int INFO = 10;

  /* Detailed function steps */
  public static final int DEBUG = 15;

  public static final String LOGGING = "oracle.ias.cache.group.logging";
  public static final String LOG_LEVEL = "oracle.ias.cache.group.loglevel";

  /* Default port used by cluster daemon */
  public static int DEFAULT_GROUP_DAEMON_PORT = 8866;

  static GroupConfig s_config;
  /**
   * Set only after the transport and monitor have started. A failed init leaves it false, so a
   * later init() runs again.
   */
  static boolean ready = false;
  static boolean logging = true;
  /**
   * Only shouldLog() reads this, and only when output goes to System.err. It starts at DEFAULT
   * (4), and only the LOG_LEVEL property changes it.
   */
  static int logLevel = DEFAULT;
  static String logId = null;
 
  /**
   * One of the overloaded init() methods used to set up
   * the configuration settings for the group communications.
   *
   * @param  daemon a boolean indicating if the Java cache
   * has to start group daemon
   * @exception GroupException if group transport fails to start
   */
  public static void init(boolean daemon) throws GroupException 
  {
    // Default listener list with a single Address. It is passed on with a null tag.
    Vector list = new Vector();
    list.addElement(new Address(12345));
    init(daemon, list, null);
  }

  /**
   * One of the overloaded init() methods used to set up
   * the configuration settings for the group communications.
   *
   * @param  daemon a boolean indicating if the Java cache
   * has to start group daemon
   * @param  tag a Serializable object that identifies 
   * the JVM when 
   * it joins GroupDaemon which has full cluster membership
   * on a given host.
   * @exception GroupException if group transport fails to start
   */
  public static void init(boolean daemon, Serializable tag) 
    throws GroupException
  {
    Vector list = new Vector();
    list.addElement(new Address(12345));
    init(daemon, list, tag);
  }

  /**
   * One of the overloaded init() methods used to set up
   * the configuration settings for the group communications.
   *
   * @param  daemon a boolean indicating if the Java cache
   * has to start group daemon
   * @param  list a vector of IP addresses and port numbers.
   * @exception GroupException if group transport fails to start
   */
  public static void init(boolean daemon, Vector list) 
    throws GroupException
  {
    init(daemon, list, null);
  }

  /**
   * One of the overloaded init() methods used to set up
   * the configuration settings for the group communications.
   *
   * @param  daemon a boolean indicating if the Java cache
   * has to start group daemon
   * @param  list a vector of IP addresses and port numbers.
   * @param  tag a Serializable object that identifies 
   * the JVM when 
   * it joins GroupDaemon which has full cluster membership
   * on a given host.
   * @exception GroupException if group transport fails to start
   */
  public static void init(boolean daemon, Vector list, Serializable tag) 
    throws GroupException
  {
    // The other settings keep GroupConfig's defaults: working directory ".", object-stream mode
    // and 4096-byte buffers. The list and tag are stored as given, even if null.
    GroupConfig config = new GroupConfig();
    config.setListenerList(list);
    config.setTag(tag);
    init(daemon, config);
  }
  
  /**
   * Sets the configuration settings for the group 
   * communications. 
   *
   * @param  daemon a boolean indicating if the Java cache
   * has to start group daemon
   * @param  config a GroupConfig object 
   * @exception GroupException if group transport fails to start
   */
  public static void init(boolean daemon, GroupConfig config)
    throws GroupException
  {
    // Once ready, later calls return here and their config is discarded. Call term() first to
    // apply a new one.
    if(ready) return;

    // Assigned before anything that can throw, so it stays set even when init fails.
    s_config = config;

    try 
    {
      // Before this point logging is still true, so the message below goes through
      // CacheInternal.log.
      ResourceBundle rb = CacheInternal.initExceptionLocale();
      if (rb == null)
      {
        log("Can't read exception locale.");
      }
      else
      {
        EXP_GRP_INTERNAL     = rb.getString("EXP_GRP_INTERNAL");
        EXP_GRP_INVALIDADDR  = rb.getString("EXP_GRP_INVALIDADDR");
        EXP_GRP_BASE         = rb.getString("EXP_GRP_BASE");
        EXP_GRP_INVALIDCHANNEL = rb.getString("EXP_GRP_INVALIDCHANNEL");
        EXP_GRP_VIEWINFOEMPTY = rb.getString("EXP_GRP_VIEWINFOEMPTY");
        EXP_GRP_VIEWNULL     = rb.getString("EXP_GRP_VIEWNULL");
        EXP_GRP_NOLOCALHOST  = rb.getString("EXP_GRP_NOLOCALHOST");
        EXP_GRP_PORTINUSE    = rb.getString("EXP_GRP_PORTINUSE");
        EXP_GRP_SOCKETINITFAIL = rb.getString("EXP_GRP_SOCKETINITFAIL");
        EXP_GRP_INVALIDPAR   = rb.getString("EXP_GRP_INVALIDPAR");
        EXP_GRP_NULLPOINTER  = rb.getString("EXP_GRP_NULLPOINTER");
        EXP_GRP_REPLYISNULL  = rb.getString("EXP_GRP_REPLYISNULL");
        EXP_GRP_NOCONNECTION = rb.getString("EXP_GRP_NOCONNECTION");
        EXP_GRP_NOGROUPINFO  = rb.getString("EXP_GRP_NOGROUPINFO");
        EXP_GRP_NOTINITIALIZED = rb.getString("EXP_GRP_NOTINITIALIZED");

        EXP_GRP_WRONG_MODE = rb.getString("EXP_GRP_WRONG_MODE");
        EXP_GRP_INVALID_STREAM = rb.getString("EXP_GRP_INVALID_STREAM");
        EXP_GRP_INVALID_HTTP = rb.getString("EXP_GRP_INVALID_HTTP");
        EXP_GRP_CON_TERMINATED = rb.getString("EXP_GRP_CON_TERMINATED");
        EXP_GRP_SSL_PROVIDER_INSTANTIATION = rb.getString("EXP_GRP_SSL_PROVIDER_INSTANTIATION");
        EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND = rb.getString("EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND");
        EXP_GRP_SSL_PROVIDER_CLASSCAST = rb.getString("EXP_GRP_SSL_PROVIDER_CLASSCAST");
        EXP_GRP_SSL_CONFIG = rb.getString("EXP_GRP_SSL_CONFIG");
        EXP_GRP_SSL_SSOCKET = rb.getString("EXP_GRP_SSL_SSOCKET");
        EXP_GRP_SSL_SOCKET = rb.getString("EXP_GRP_SSL_SOCKET");
      }

      // SSL is set up only when enabled, and always before Transport.init.
      if (s_config.getSSLEnabled())
        SSLManager.init(s_config.getSSLConfig());

      Transport.init(s_config.getListenerList(), daemon, s_config.getTag(),
                     s_config.getLocalAddress());

      Monitor.getInstance().start();
    
      // Marked ready only after transport and monitor start without throwing.
      ready = true;
      // Set after the transport has a local address. Messages logged before this carry no position
      // prefix.
      logId = "[" + Transport.getLocalAddress().getPosition() + "] ";
    
      /* Use the cache logger unless the logging property is set */
      String logFlag = System.getProperty( LOGGING );
      // Any value of the logging property, even an empty one, sends output to System.err. The same
      // happens when no cache logger exists.
      if( (CacheInternal.logger != null) && (logFlag == null) )
        logging = true;
      else
        logging = false;
  
      String logLevelStr = System.getProperty( LOG_LEVEL );
      // Names match case-insensitively. An unknown name leaves the level unchanged.
      if( logLevelStr != null ) {
        if( logLevelStr.equalsIgnoreCase( "OFF" ) )
          logLevel = OFF;
        else if( logLevelStr.equalsIgnoreCase( "FATAL" ) )
          logLevel = FATAL;
        else if( logLevelStr.equalsIgnoreCase( "ERROR" ) )
          logLevel = ERROR;
        else if( logLevelStr.equalsIgnoreCase( "DEFAULT" ) )
          logLevel = DEFAULT;
        else if( logLevelStr.equalsIgnoreCase( "WARNING" ) )
          logLevel = WARNING;
        else if( logLevelStr.equalsIgnoreCase( "TRACE" ) )
          logLevel = TRACE;
        else if( logLevelStr.equalsIgnoreCase( "INFO" ) )
          logLevel = INFO;
        else if( logLevelStr.equalsIgnoreCase( "DEBUG" ) )
          logLevel = DEBUG;
      }

    } 
    catch (GroupException e) 
    {
      // Rethrown as is so a GroupException is not wrapped twice.
      throw e;
    } 
    catch (Exception ex) 
    {
      // Any other failure is wrapped with the base message prefix and keeps the original as cause.
      throw new GroupException(EXP_GRP_BASE + ex.toString(), ex);
    }

  }

  /** 
   * Terminates the group communication part
   * of the system.    
   */
  public static void term()
  {
    // Does nothing unless init succeeded. ready is cleared before shutdown, so isReady() is false
    // while the monitor and transport stop.
    if(!ready) return;

    ready = false;

    // The monitor is stopped before the transport. s_config is kept, so the getters below still
    // work after term().
    Monitor.getInstance().stopit();
    Transport.term();
    // Later messages lose the position prefix until the next init.
    logId = null;
  }  

  /** 
   * Returns true if the group communication 
   * is ready for the service
   *
   * @return true if the group communication is ready for the service
   */
  public static boolean isReady()
  {
   return ready;
  }

  /** 
   * Displays the entire internal data structure 
   * for testing and debugging purposes.     
   */
  public static synchronized void dump()
  {
    // Exceptions and Errors from either dump are logged rather than propagated, so the end marker
    // is always written.
    log("<<< Begin Group Communication Internal Data Structure Dump >>>");
    try 
    {
      Transport.dump();
      GroupManager.dump();
    }
    catch (Exception e)
    {
      log("dump exception", e);
    }
    catch (Error e)
    {
      log("dump error", e);
    }
    log("<<< End Group Communication Internal Data Structure Dump >>>");
  } 

  /**
   * With the cache logger, messages get the group prefix and, after init, the position. On
   * System.err the bare message is printed and no level filter applies.
   */
  public static void log(String msg)
  {
    if( logging ) {
      if( logId != null )
        CacheInternal.log("[JavaCache:Group] " + logId + msg);
      else
        CacheInternal.log("[JavaCache:Group] " + msg);
    } else {
      System.err.println(msg);
    }
  }

  /**
   * Same routing as log(String), with the stack trace printed on System.err.
   */
  public static void log(String msg, Throwable e)
  {
    if( logging ) {
      if( logId != null )
        CacheInternal.log("[JavaCache:Group] " + logId + msg, e);
      else
        CacheInternal.log("[JavaCache:Group] " + msg, e);
    } else {
      System.err.println(msg);
      e.printStackTrace();
    }
  }

  /**
   * With the cache logger the decision is left to it. Otherwise a level passes when it is at most
   * logLevel. For example, at DEFAULT (4) FATAL 0, ERROR 3 and DEFAULT 4 pass, and WARNING 6 does
   * not. OFF (-1) blocks every level from 0 up.
   */
  public static boolean shouldLog(int l)
  {
    boolean result = false; 
    if( logging )
      result = CacheInternal.shouldLog( l );
    else if( l <= logLevel )
      result = true;
    return result;
  }

  public static String getVersion()
  {
    // getVersion, getMode, getWorkingDir and getGroupConfig read s_config. Before the first init
    // it is null, and all but getGroupConfig throw NullPointerException.
    return s_config.getVersion();
  }

  public static String getTempFilePath()
  {
    // The result is the working directory, the platform separator and a UID-based name, e.g. "./"
    // followed by that name.
    return getWorkingDir() + File.separator + getUniqFileName();
  }

  public static String getUniqFileName()
  {
    // UID strings contain colons, which are not allowed in file names on some platforms, so they
    // become underscores.
    return new UID().toString().replace(':','_');
  }

  public static int getMode()
  {
    return s_config.getMode();
  }

  public static String getWorkingDir()
  {
    return s_config.getWorkingDir();
  }

  public static GroupConfig getGroupConfig()
  {
    return s_config;
  }

}
