package oracle.ias.cache.group;

import java.util.Vector;

/**
 * The GroupManager class keeps the cluster's member list as the
 * group daemon last sent it.
 */
class GroupManager
{
  /* Vector of Address, null until the first list arrives */
  static volatile Vector s_members;

  /**
   * Keeps a member list that the group daemon sent.
   *
   * @param members a Vector of Address
   */
  static void update(Vector members)
  {
    s_members = members;
  }

  /**
   * Logs each member.
   */
  static void dump()
  {
    Vector members = s_members;
    for (int i = 0; members != null && i < members.size(); i++)
      GroupCommunication.log("Member " + members.elementAt(i));
  }
}
