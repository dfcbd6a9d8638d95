package oracle.ias.cache.group;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The GroupDaemon has full cluster membership: it listens for the
 * processes that join, gives each the lowest free position, and sends
 * the member list to every member each time a member joins or leaves.
 */
class GroupDaemon extends Thread
{
  ServerSocket m_server;
  /* Member by position, null where the position is free */
  Vector       m_members = new Vector();

  /**
   * Opens the daemon's listener.
   *
   * @param host the local host to bind to
   * @param port the port to listen on
   * @exception GroupException if the listener can't be opened
   */
  GroupDaemon(InetAddress host, int port) throws GroupException
  {
    super("GroupDaemon");
    setDaemon(true);
    GroupConfig config = GroupCommunication.getGroupConfig();
    try
    {
      m_server = config.getSSLEnabled() ? SSLManager.createServerSocket() : new ServerSocket();
      if (config.getReceiveBufferSize() > 0)
        m_server.setReceiveBufferSize(config.getReceiveBufferSize());
      m_server.bind(new InetSocketAddress(host, port));
    }
    catch (BindException e)
    {
      close();
      throw new GroupException(GroupCommunication.EXP_GRP_PORTINUSE + port, e);
    }
    catch (IOException e)
    {
      close();
      throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL + e, e);
    }
    if (GroupCommunication.shouldLog(GroupCommunication.WARNING))
      GroupCommunication.log("GroupDaemon listens on " + m_server.getLocalSocketAddress());
  }

  public void run()
  {
    try
    {
      while (true)
        new Member(m_server.accept()).start();
    }
    catch (IOException e)
    {
      if (GroupCommunication.shouldLog(GroupCommunication.TRACE))
        GroupCommunication.log("GroupDaemon stops: " + e);
    }
  }

  /* Gives the member the lowest free position and answers with its Address */
  synchronized void addMember(Member member) throws IOException
  {
    int position = m_members.indexOf(null);
    if (position < 0)
    {
      position = m_members.size();
      m_members.setSize(position + 1);
    }
    m_members.setElementAt(member, position);
    member.m_address = new Address(member.m_socket.getInetAddress().getHostAddress(),
                                   member.m_socket.getPort(), position);
    member.m_out.writeObject(member.m_address);
    if (GroupCommunication.shouldLog(GroupCommunication.TRACE))
      GroupCommunication.log("Member joined: " + member.m_address + " tag " + member.m_tag);
    sendMembers();
  }

  /* Frees the member's position and tells the rest */
  synchronized void removeMember(Member member)
  {
    int position = m_members.indexOf(member);
    if (position < 0)
      return;
    m_members.setElementAt(null, position);
    if (GroupCommunication.shouldLog(GroupCommunication.TRACE))
      GroupCommunication.log("Member left: " + member.m_address);
    sendMembers();
  }

  /* Sends the member list, a Vector of Address, to every member */
  void sendMembers()
  {
    Vector list = new Vector();
    for (int i = 0; i < m_members.size(); i++)
      if (m_members.elementAt(i) != null)
        list.addElement(((Member) m_members.elementAt(i)).m_address);
    for (int i = 0; i < m_members.size(); i++)
    {
      Member member = (Member) m_members.elementAt(i);
      try
      {
        if (member != null)
        {
          // reset() so that the stream keeps no handle to the lists that it sent before.
          member.m_out.reset();
          member.m_out.writeObject(list);
          member.m_out.flush();
        }
      }
      catch (IOException e)
      {
        // The member's own thread sees its connection end and removes it.
      }
    }
  }

  /**
   * Closes the listener and every member's connection, and waits until
   * the listener's port is free again.
   */
  void close()
  {
    synchronized (this)
    {
      Transport.close(m_server);
      for (int i = 0; i < m_members.size(); i++)
        if (m_members.elementAt(i) != null)
          Transport.close(((Member) m_members.elementAt(i)).m_socket);
    }
    try
    {
      // The thread blocked in accept() holds the listener until it returns.
      join();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Logs each member with its tag.
   */
  synchronized void dump()
  {
    for (int i = 0; i < m_members.size(); i++)
    {
      Member member = (Member) m_members.elementAt(i);
      if (member != null)
        GroupCommunication.log("Daemon member " + member.m_address + " tag " + member.m_tag);
    }
  }

  /**
   * The connection of one member: it reads the join, then waits until
   * the connection ends.
   */
  class Member extends Thread
  {
    Socket             m_socket;
    ObjectOutputStream m_out;
    Address            m_address;
    Object             m_tag;

    Member(Socket socket)
    {
      super("GroupDaemon member");
      setDaemon(true);
      m_socket = socket;
    }

    public void run()
    {
      try
      {
        Transport.setBufferSizes(m_socket);
        InputStream in = m_socket.getInputStream();
        OutputStream out = m_socket.getOutputStream();
        if (GroupCommunication.getMode() == GroupConfig.MODE_HTTPSTREAM)
        {
          String request = Transport.readLine(in);
          while (Transport.readLine(in).length() > 0);
          if (!request.startsWith("POST "))
          {
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
              GroupCommunication.log(GroupCommunication.EXP_GRP_INVALID_HTTP + request);
            return;
          }
          out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
          out.flush();
        }
        ObjectInputStream objIn = new ObjectInputStream(in);
        m_tag = objIn.readObject();
        m_out = new ObjectOutputStream(out);
        addMember(this);
        while (true)
          objIn.readObject();
      }
      catch (Exception e)
      {
        // The connection ended: the member left.
      }
      finally
      {
        Transport.close(m_socket);
        removeMember(this);
      }
    }
  }
}
