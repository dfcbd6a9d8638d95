package oracle.ias.cache;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CacheInternal class holds the cache-wide services that the
 * group communications package uses: the cache logger, the cache's
 * log level and the exception message bundle.
 */
public class CacheInternal
{
  /* The cache's log level: levels up to it are logged */
  static final int DEFAULT = 4;

  /**
   * The cache logger, named oracle.ias.cache.
   */
  public static Logger logger = Logger.getLogger("oracle.ias.cache");

  /**
   * Loads the exception message bundle for the default locale.
   *
   * @return the bundle, or null when it can't be loaded
   */
  public static ResourceBundle initExceptionLocale()
  {
    try
    {
      return ResourceBundle.getBundle("oracle.ias.cache.CacheExceptions", Locale.getDefault());
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }

  /**
   * Writes a message to the cache logger at INFO.
   *
   * @param msg the message
   */
  public static void log(String msg)
  {
    logger.info(msg);
  }

  /**
   * Writes a message and its throwable to the cache logger at WARNING.
   *
   * @param msg the message
   * @param e the throwable
   */
  public static void log(String msg, Throwable e)
  {
    logger.log(Level.WARNING, msg, e);
  }

  /**
   * Tells whether a message of the given level is logged.
   *
   * @param level the message's level
   * @return true when the level is at most the cache's log level
   */
  public static boolean shouldLog(int level)
  {
    return level <= DEFAULT;
  }
}
