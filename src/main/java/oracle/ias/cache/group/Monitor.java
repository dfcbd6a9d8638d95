package oracle.ias.cache.group;

import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * The Monitor thread reads the member lists that the group daemon
 * (the NotificationListener) sends and hands each to the GroupManager.
 */
class Monitor extends Thread
{
  static Monitor s_instance;

  volatile boolean m_stopped = false;
  /* Taken when the monitor is made, so that a late start never reads a later connection */
  ObjectInputStream m_in = Transport.s_in;

  Monitor()
  {
    super("GroupMonitor");
    setDaemon(true);
  }

  /**
   * Returns the monitor, and makes one when there is none.
   *
   * @return the monitor
   */
  static synchronized Monitor getInstance()
  {
    if (s_instance == null)
      s_instance = new Monitor();
    return s_instance;
  }

  public void run()
  {
    try
    {
      while (true)
        GroupManager.update((Vector) m_in.readObject());
    }
    catch (Exception e)
    {
      if (!m_stopped)
      {
        if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
          GroupCommunication.log("NotificationListener died: " + e);
        GroupCommunication.getGroupConfig().setNLDeathDetected(true);
      }
    }
  }

  /**
   * Ends the monitor once the transport closes its connection, and
   * drops the instance so that the next init starts a new one.
   */
  void stopit()
  {
    m_stopped = true;
    synchronized (Monitor.class)
    {
      if (s_instance == this)
        s_instance = null;
    }
  }
}
