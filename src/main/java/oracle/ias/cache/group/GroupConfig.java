package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * The GroupConfig class provides the configuration settings
 * for the Group communications package. 
 * 
 */

public class GroupConfig
{

  /**
   * These are the only modes defined here. setMode and the constructor accept any int.
   */
  public static final int MODE_OBJSTREAM  = 1;
  public static final int MODE_HTTPSTREAM = 2;
  /**
   * Marks that the NotificationListener port is not overridden. This is also the default of
   * m_overrideNLPort.
   */
  public static final int NOTOVERRIDE_PORT = -1;

  /**
   * The fields are package-visible, so classes in this package can read and change them without
   * the setters.
   */
  String         m_working_dir;
  int            m_transport_mode;
  Vector         m_listener_list;
  String         m_version;
  int            m_receive_buf_size;
  int            m_send_buf_size;
  HashMap        m_extra_headers;
  Serializable   m_tag;
  /**
   * These initializers run for both constructors, so SSL is off and the override port unset unless
   * set explicitly.
   */
  SSLConfig      m_ssl_conf = null;
  boolean        m_ssl_enabled  = false;
  /**
   * The cache name defaults to a non-null value. The local address defaults to null, and init
   * passes it to Transport.init unchanged.
   */
  String         m_cache_name = "";
  String         m_localAddress = null;
  boolean        m_nlDeathDetected = false;
  int            m_overrideNLPort = NOTOVERRIDE_PORT;


  /**
   *
   * Default constructor to initialize Group configuration.
   *
   */
  public GroupConfig()
  {
    // These defaults match the list-and-tag init() overloads, which then replace the listener list
    // and tag.
    m_working_dir       = ".";
    m_transport_mode    = MODE_OBJSTREAM;
    m_listener_list     =  new Vector();
    m_version           =  "9.0.4";
    m_receive_buf_size  = 4096;
    m_send_buf_size     = 4096;
  }

  /**
   *
   * Another config constructor to initialize 
   * Group configuration.
   *
   * @param working_dir a String indicating the working
   * directory path.
   * @param transport_mode an integer that sets the transport 
   * mode to either HTTP streams or Object streams (the default).
   * @param listener_list a vector of IP addresses and port numbers.
   * @param version a String object that indicates the 
   * Group comm. version.
   * 
   */

  public GroupConfig(String working_dir, int transport_mode,
                     Vector listener_list, String version)
  {
    // This constructor does not set the buffer sizes, so they stay 0 unless set. Extra headers and
    // tag stay null.
    m_working_dir       = working_dir;
    m_transport_mode    = transport_mode;
    // The vector is stored by reference, so later changes to it by the caller are seen here.
    m_listener_list     = listener_list;
    m_version           = version;
  }

  /**
   *
   * Sets the working directory path.
   *
   * @param  workingDir a String indicating the working
   * directory path.
   *
   */

  public void setWorkingDir(String workingDir )
  {
    m_working_dir = workingDir;
  }

  /**
   *
   * Sets the transport mode to either HTTP streams or Object streams.
   *
   * @param  mode an integer that sets the transport 
   * mode to either HTTP streams or Object streams (the default).
   *
   */

  public void setMode(int mode)
  {
    m_transport_mode = mode;
  }

  /**
   *
   * Sets a vector of IP addresses and port numbers.
   *
   * @param  list a vector of IP addresses and port numbers.
   *
   */

  public void setListenerList(Vector list)
  {
    // The list is stored by reference and may be null. Nothing is checked until Transport.init
    // uses it.
    m_listener_list = list;
  }

  /**
   *
   * Sets the Group comm. version.
   *
   * @param  version a String object that indicates the 
   * Group comm. version.
   *
   */

  public void setVersion(String version)
  {
    m_version = version;
  }

  /**
   *
   * Sets the receive buffer size.
   *
   * @param  size an integer that indicates the receive buffer size.
   *
   */

  public void setReceiveBufferSize(int size)
  {
    // Sizes are stored without any range check. The same holds for the send buffer.
    m_receive_buf_size = size;
  }

  /**
   *
   * Sets the send buffer size.
   *
   * @param  size an integer that indicates the send buffer size.
   *
   */

  public void setSendBufferSize(int size)
  {
    m_send_buf_size = size;
  }

  /**
   *
   * Sets any extra HTTP headers.
   *
   * @param  headers a HashMap of headers
   *
   */

  public void setExtraHeaders(HashMap headers )
  {
    // Extra headers are null until set, so readers of getExtraHeaders must allow for null.
    m_extra_headers = headers;
  }

  /**
   * Sets a Serializable object that identifies 
   * the JVM when 
   * it joins GroupDaemon which has full cluster membership
   * on a given host.
   *
   * @param tag a Serializable object that identifies 
   * the JVM when 
   * it joins GroupDaemon which has full cluster membership
   * on a given host.
   */
  public void setTag(Serializable tag)
  {
    m_tag = tag;
  }

  /**
   * Sets the JavaCache instance name.
   * @param cacheName JavaCache instance name
   */
  public void setCacheName(String cacheName)
  {
    m_cache_name = cacheName;
  } 

  /**
   * Sets the local host address.
   * @param localAddr local host address
   */
  public void setLocalAddress(String localAddr)
  {
    m_localAddress = localAddr;
  }

  /**
   * Gets the working directory path.
   *
   * @return  a String indicating the working directory path.
   *
   */

  public String getWorkingDir()
  {
    return m_working_dir;
  }

  /**
   * Gets the transport mode
   *
   * @return  an integer indicating the transport mode
   *
   */

  public int getMode(  )
  {
    return m_transport_mode;
  }

  /**
   * Gets the Listener list.
   *
   * @return  a Vector indicating the Listener list.
   *
   */

  public Vector getListenerList( )
  {
    return m_listener_list;
  }

  /**
   * Gets the version
   *
   * @return  a String indicating the version
   *
   */

  public String getVersion( )
  {
    return m_version;
  }

  /**
   * Gets the receive buffer size
   *
   * @return  an integer indicating the receive buffer size
   *
   */

  public int getReceiveBufferSize( )
  {
    return m_receive_buf_size;
  }

  /**
   * Gets the send buffer size
   *
   * @return  an integer indicating the send buffer size
   *
   */

  public int getSendBufferSize( )
  {
    return m_send_buf_size;
  }

  /**
   * Gets extra headers.
   *
   * @return  returns a HashMap object that has all the extra headers
   *
   */

  public HashMap getExtraHeaders( )
  {
    return m_extra_headers;
  }

  /**
   * Gets a Serializable tag object that identifies 
   * the JVM when 
   * it joins GroupDaemon which has full cluster membership
   * on a given host.
   *
   * @return Serializable tag object
   */
  public Serializable getTag()
  {
    return m_tag;
  }

  /**
   * Used to specify whether the ( socket ) communication
   * is secured within the cluster.
   * @param sslEnabled boolean specifying whether cluster communication
   * is secured.
   */
  public void setSSLEnabled(boolean sslEnabled)
  {
    m_ssl_enabled = sslEnabled;

  }

  /**
   * Returns true or false depending on whether the Cluster communication is secured
   * by means of SSL or not.
   * @return boolean, true or false depending on whether the Cluster
   * communication is secured by means of SSL or not.
   */
  public boolean getSSLEnabled()
  {
    return m_ssl_enabled;
  }

  /**
   * Used to set the SSL Configuration.
   * @param sslConfig SSLConfig specifying the SSL configuration parameters.
   */
  public void setSSLConfig(SSLConfig sslConfig)
  {
    // GroupCommunication.init reads this only when getSSLEnabled() is true. Otherwise it is
    // ignored.
    m_ssl_conf = sslConfig;
  }

  /**
   * Returns the SSL configuration parameters.
   * @return SSLConfig, SSL configuration parameters
   */
  public SSLConfig getSSLConfig()
  {
    return m_ssl_conf;
  }

  /**
   * Returns the javaCACHE instance name.
   * @return String, JavaCache instance name
   */
  public String getCacheName()
  {
    return m_cache_name;
  }

  /**
   * Returns the host name of the local address 
   * used for binding the cache cluster communication sockets.
   * @return String, hostname to be used for binding cache communication 
   * sockets.
   */
  public String getLocalAddress()
  {
    return m_localAddress;
  }

  /**
   * Used to specify whether NotificationListener death is detected.
   * @param nlDeathDetected boolean specifying whether NotificationListener death detected.
   */
  public void setNLDeathDetected(boolean nlDeathDetected)
  {
    // The flag is only stored and returned here. Nothing in this class sets it on its own.
    m_nlDeathDetected = nlDeathDetected;

  }

  /**
   * Returns whether NotificationListener death is detected.
   * @return boolean specifying whether NotificationListener death detected.
   */
  public boolean isNLDeathDetected()
  {
    return m_nlDeathDetected;
  }
 
  /**
   * Used to override the Notification Listener port in the transport layer.
   * @param port int specifying the NotificationListener port to be used for
   * Transport layer.
   */
  public void setOverrideNLPort(int port)
  {
    // Any int is accepted. NOTOVERRIDE_PORT (-1) is the value meaning no override.
    m_overrideNLPort = port;

  }

  /**
   * Returns the NotificationListener port override for the transport layer.
   * @return int specifying the NotificationListener port to be used for
   * Transport layer.
   */
  public int getOverrideNLPort()
  {
    return m_overrideNLPort;
  }


}
