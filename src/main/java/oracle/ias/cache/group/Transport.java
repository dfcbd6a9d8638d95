package oracle.ias.cache.group;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The Transport class connects this process to its cluster: it starts
 * the group daemon when asked to, joins the cluster through a daemon
 * and keeps the connection on which the Monitor reads the member lists.
 */
class Transport
{
  static Vector            s_list;
  static InetAddress       s_localHost;
  static GroupDaemon       s_daemon;
  static Socket            s_socket;
  static ObjectInputStream s_in;
  static Address           s_localAddress;

  /**
   * Starts the group daemon when asked to, then joins the cluster.
   *
   * @param list a vector of Address, the group listeners
   * @param daemon true to start the group daemon in this process
   * @param tag a Serializable object that identifies this process
   * @param localAddress the host that every socket binds to, or null
   * for this host's name
   * @exception GroupException if the transport can't start or join
   */
  static void init(Vector list, boolean daemon, Serializable tag, String localAddress)
    throws GroupException
  {
    GroupConfig config = GroupCommunication.getGroupConfig();
    if (config.getMode() != GroupConfig.MODE_OBJSTREAM
        && config.getMode() != GroupConfig.MODE_HTTPSTREAM)
      throw new GroupException(GroupCommunication.EXP_GRP_WRONG_MODE + config.getMode());
    if (list == null || list.isEmpty())
      throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR + list);
    for (int i = 0; i < list.size(); i++)
      if (!(list.elementAt(i) instanceof Address))
        throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR + list.elementAt(i));
    try
    {
      s_localHost = (localAddress == null) ? InetAddress.getLocalHost()
                                           : InetAddress.getByName(localAddress);
    }
    catch (UnknownHostException e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_NOLOCALHOST + e.getMessage(), e);
    }
    s_list = list;

    try
    {
      Vector targets = list;
      if (daemon)
      {
        int port = config.getOverrideNLPort();
        if (port == GroupConfig.NOTOVERRIDE_PORT)
          port = ((Address) list.elementAt(0)).m_port;
        s_daemon = new GroupDaemon(s_localHost, port);
        s_daemon.start();
        // The daemon's own process joins through its own listener.
        targets = new Vector();
        targets.addElement(new Address(port));
      }
      for (int i = 0; s_socket == null && i < targets.size(); i++)
        s_socket = connect((Address) targets.elementAt(i));
      if (s_socket == null)
        throw new GroupException(GroupCommunication.EXP_GRP_NOCONNECTION + targets);
      join(tag, config);
    }
    catch (GroupException e)
    {
      // Closes what was opened, so a later init can run.
      term();
      throw e;
    }
  }

  /* Returns a socket connected to the listener, or null when it doesn't answer */
  static Socket connect(Address listener) throws GroupException
  {
    Socket socket = GroupCommunication.getGroupConfig().getSSLEnabled()
                    ? SSLManager.createSocket() : new Socket();
    try
    {
      setBufferSizes(socket);
      socket.bind(new InetSocketAddress(s_localHost, 0));
      InetAddress host = (listener.m_host == null) ? s_localHost
                                                   : InetAddress.getByName(listener.m_host);
      socket.connect(new InetSocketAddress(host, listener.m_port));
      return socket;
    }
    catch (IOException e)
    {
      close(socket);
      if (GroupCommunication.shouldLog(GroupCommunication.TRACE))
        GroupCommunication.log("No answer from " + listener + ": " + e);
      return null;
    }
  }

  /* Sends the tag over s_socket and reads this process's Address and the member list */
  static void join(Serializable tag, GroupConfig config) throws GroupException
  {
    try
    {
      InputStream in = s_socket.getInputStream();
      OutputStream out = s_socket.getOutputStream();
      if (config.getMode() == GroupConfig.MODE_HTTPSTREAM)
      {
        StringBuffer request = new StringBuffer("POST / HTTP/1.0\r\n");
        HashMap headers = config.getExtraHeaders();
        if (headers != null)
          for (Iterator i = headers.entrySet().iterator(); i.hasNext(); )
          {
            Map.Entry header = (Map.Entry) i.next();
            request.append(header.getKey() + ": " + header.getValue() + "\r\n");
          }
        out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
        out.flush();
        String status = readLine(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("200"))
          throw new GroupException(GroupCommunication.EXP_GRP_INVALID_HTTP + status);
        while (readLine(in).length() > 0);
      }
      ObjectOutputStream objOut = new ObjectOutputStream(out);
      objOut.writeObject(tag);
      objOut.flush();
      s_in = new ObjectInputStream(in);
      s_localAddress = (Address) s_in.readObject();
      GroupManager.update((Vector) s_in.readObject());
    }
    catch (ObjectStreamException | ClassNotFoundException | ClassCastException e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM + e, e);
    }
    catch (IOException e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_CON_TERMINATED + e, e);
    }
  }

  /**
   * Reads one line of an HTTP request or answer, byte by byte so that
   * nothing is read ahead of the object stream that follows.
   *
   * @param in the stream
   * @return the line without its end
   * @exception IOException if the stream ends first
   */
  static String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    for (int c = in.read(); c != '\n'; c = in.read())
    {
      if (c < 0)
        throw new EOFException();
      if (c != '\r')
        line.append((char) c);
    }
    return line.toString();
  }

  /* Sets the buffer sizes of the GroupConfig in use, when they are above 0 */
  static void setBufferSizes(Socket socket) throws SocketException
  {
    GroupConfig config = GroupCommunication.getGroupConfig();
    if (config.getReceiveBufferSize() > 0)
      socket.setReceiveBufferSize(config.getReceiveBufferSize());
    if (config.getSendBufferSize() > 0)
      socket.setSendBufferSize(config.getSendBufferSize());
  }

  static void close(Closeable c)
  {
    try
    {
      if (c != null)
        c.close();
    }
    catch (IOException e)
    {
      // Already closed or broken: nothing left to release.
    }
  }

  /**
   * Closes the connection to the cluster, and stops the group daemon
   * if it runs here.
   */
  static void term()
  {
    close(s_socket);
    s_socket = null;
    s_in = null;
    if (s_daemon != null)
      s_daemon.close();
    s_daemon = null;
  }

  /**
   * Returns this process's Address from the join.
   *
   * @return this process's Address
   */
  static Address getLocalAddress()
  {
    return s_localAddress;
  }

  /**
   * Logs the local address, the listener list, the mode and, where the
   * group daemon runs here, each member with its tag.
   */
  static void dump()
  {
    GroupCommunication.log("Local address: " + s_localAddress);
    GroupCommunication.log("Listener list: " + s_list);
    GroupCommunication.log("Mode: " + GroupCommunication.getMode());
    if (s_daemon != null)
      s_daemon.dump();
  }
}
