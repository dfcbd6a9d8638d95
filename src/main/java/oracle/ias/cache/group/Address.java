package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * The Address class names a group listener or a cluster member:
 * a host, a port and, once the group daemon has admitted the member,
 * its position in the cluster.
 */
public class Address implements Serializable
{
  /* null means this host */
  String m_host;
  int    m_port;
  int    m_position = -1;

  /**
   * Creates the address of a listener on this host.
   *
   * @param port the listener's port
   */
  public Address(int port)
  {
    this(null, port);
  }

  /**
   * Creates the address of a listener on a named host.
   *
   * @param host the host name or IP address
   * @param port the listener's port
   */
  public Address(String host, int port)
  {
    m_host = host;
    m_port = port;
  }

  /* The address of a member that the group daemon gave a position */
  Address(String host, int port, int position)
  {
    this(host, port);
    m_position = position;
  }

  /**
   * Returns the member's position that the group daemon gave it.
   *
   * @return the position, or -1 until the daemon gives one
   */
  public int getPosition()
  {
    return m_position;
  }

  public String toString()
  {
    return (m_host == null ? "" : m_host) + ":" + m_port + " (position " + m_position + ")";
  }
}
