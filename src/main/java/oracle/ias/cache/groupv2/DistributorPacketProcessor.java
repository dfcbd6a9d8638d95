/*
 * Dispatches packets received by a distributor to per-type handlers, each of which acts according
 * to whether this distributor is the coordinator, a router or neither. process(SubQueue) drains a
 * batch of PacketHolders and either runs registration handling (queue type 1 on a coordinator,
 * followed by addMembers) or calls process(Packet, EndPointConnection) for each packet. That
 * method holds back any packet type outside the filter from getFilter, re-enqueueing it in queue 4
 * until the distributor is initialized, and then switches on the type. Coordinators change view,
 * token and registration state, routers mostly forward to the coordinator, and deferred packets
 * re-enter through the distributor's numbered queues.
 */
package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Every handler calls distributor-specific operations through distributor_, which is the same
 * object the constructor passes to the superclass.
 */
class DistributorPacketProcessor extends PacketProcessor 
{

  /**
   * Name used to look up the logger; every log call is guarded by isLoggable, so message strings
   * are only built when that level is enabled.
   */
  static final String LOGGER_NAME = "oracle.as.cache.groupv2.DistributorPacketProcessor";
  private Distributor distributor_;
  private Logger logger_;

  //Packet types that are processed before this distributor is initialized.
  private BitSet filterBeforeInitialized_;

  /**
   * The argument must be a Distributor, because any other ConnectionOwner fails with a
   * ClassCastException at the super call. The filter is built once here and read for each packet
   * until the distributor is initialized.
   */
  DistributorPacketProcessor(ConnectionOwner distributor)
  {
    super((Distributor)distributor);
    logger_ = Logger.getLogger(LOGGER_NAME);
    distributor_ = (Distributor) distributor;
    filterBeforeInitialized_ = getFilter();
  }

  /**
   * Returns a new set holding the packet types accepted before initialization: 1, 4, 8, 9, 11, 13,
   * 14, 15, 17, 22, 23 and 24. process(Packet, ...) tests a type with get, and get reads false for
   * any bit never set, so types such as 3, 5, 6, 19 and 25 are deferred.
   */
  BitSet getFilter()
  {
    BitSet bs = new BitSet(26);
    // BitSet rounds its capacity up to whole 64-bit words, so size() here is at least 64, and all
    // of those bits start out false.
    bs.set(0, bs.size(), false);
    bs.set(23, true);
    bs.set(4, true);
    bs.set(8, true);
    bs.set(9, true);
    bs.set(11, true);
    bs.set(24, true);
    bs.set(13, true);
    bs.set(14, true);
    bs.set(15, true);
    bs.set(17, true);
    bs.set(22, true);
    bs.set(1, true);
    return bs;
  }

  /**
   * Handles one batch from a SubQueue. Each slot is set to null once its holder is taken, so the
   * list keeps its length but drops its packet references as it goes. A failure on one packet is
   * logged and the loop moves on, so one bad packet cannot stop the rest of the batch. incPCnt
   * counts only packets whose handler returned without throwing.
   */
  void process(SubQueue sQueue) throws GroupException
  {
    if (logger_.isLoggable(Level.FINER))
    {
      logger_.log(Level.FINER, distributor_.getPrefix() + "Message process " + sQueue);
    }
    ArrayList hList = sQueue.getQueue();
    // A type 1 queue is handled as a registration batch only on a coordinator; on any other
    // distributor the same packets go through the general per-type dispatch below.
    if (sQueue.getType() == 1 && distributor_.isACoordinator())
    {
       //Registration requests
       try 
       {
         for (int i = 0; i < hList.size(); i++)
         {
           PacketHolder holder = (PacketHolder)hList.get(i);
           hList.set(i, null);
           try
           {
             // registerationRequest calls waitForInitCompleted with the configured init timeout
             // before anything else, so each request in the batch first waits on initialization.
             registerationRequest(holder.getPacket(), holder.getOrigin());
             distributor_.incPCnt();
           }
           catch (Exception ex) 
           {
             //protect the coordinator
             if (logger_.isLoggable(Level.WARNING))
             {
                 logger_.log(Level.WARNING, distributor_.getPrefix() + "Unable to process packet due to" + ex.getMessage() + ", packet=" + holder.getPacket(), ex);
             }
           }
         }

         //assign ids for new members
         distributor_.addMembers();
       }
       catch (Exception ex)
       {
         // This catch only sees failures outside the per-packet handlers, such as one from
         // addMembers. They are logged only while the parent is not terminating.
         if (!parent_.isTerminating() && logger_.isLoggable(Level.WARNING))
         {
           logger_.log(Level.WARNING,distributor_.getPrefix() + "Registration failed ", ex);
         }
       }
    }
    else
    {
      // Packets that cannot be handled yet are re-enqueued inside the per-type handlers rather
      // than returned to this loop.
      for (int i = 0; i < hList.size(); i++)
      {
        PacketHolder holder = (PacketHolder)hList.get(i);
        hList.set(i, null);
        try
        {
          process(holder.getPacket(), holder.getOrigin());
          distributor_.incPCnt();
        }
        catch (Exception ex) 
        {
           //protect the coordinator
           if (logger_.isLoggable(Level.WARNING))
           {
             logger_.log(Level.WARNING, distributor_.getPrefix() + "Unable to process packet due to" + ex.getMessage() + ", packet=" + holder.getPacket(), ex);
           }
        }
      }
      // The nulled slots still count toward size(), so processAcks runs after any non-empty batch,
      // even when every packet in it failed.
      if (hList.size() > 0)
      {
        //Try to process any pending ack packets once new packets have been processed.
        distributor_.processAcks();
      }
    }
  }


  /**
   * Dispatches one packet by its type number. Types 5, 6 and 19 carry both requests and replies,
   * and every reply of those types is routed back toward its destination by replyAck. An exception
   * from any handler is caught and logged here, so the packet is dropped unless its handler had
   * already queued it.
   */
  void process(Packet p, EndPointConnection fromEp) throws GroupException
  {
    if (logger_.isLoggable(Level.FINER))
    {
      logger_.log(Level.FINER, distributor_.getPrefix() + "Process " + p);
    }
    try
    {    
      int packetType = p.getType();

      // Example: a type 5 broadcast arriving before initialization is outside the filter, so it
      // goes to queue 4 with its connection and is handled later. A type 13 election packet is in
      // the filter, so it runs at once.
      if (!distributor_.isInitialized() && !filterBeforeInitialized_.get(packetType))
      {   
          PacketHolder h = PacketHolder.wrap(p, fromEp);
          distributor_.enqueue(4, h);
          return;
      }
      
      switch(packetType)
      {
        case 1:
        {
          newView(p, fromEp);
          break;
        }
        case 2:
        {
          disconnect(fromEp, p);
          break;
        }
        case 3: 
        {
          registerationRequest(p, fromEp);
          break;
        }
        case 4:
        {
          //coordinator lookup
          coordinatorLookup(p, fromEp);
          break;
        }
        case 5:
        {
          if (p.isARequest()) {
              broadcast(p, fromEp);
          } else {
              replyAck(p, fromEp);
          }
          break;
        }
        case 6:
        {
          if (p.isARequest()) {
              unicast(p, fromEp);
          } else {
              replyAck(p, fromEp);
          }
          break;
        }
        case 8:
        {
          linkDistributor(p, fromEp);
          break;
        }
        case 16:
        {
          switchCoordinator(p);
          break;
        }
        // Type 9 passes the pre-initialization filter and is dropped at once. Type 18 is first
        // held in queue 4 until initialization and only dropped after that.
        case 9:
        case 18:
        {
           if (logger_.isLoggable(Level.FINE))
           {            
             logger_.log(Level.FINE, distributor_.getPrefix() + "Discard unsupported packet=" + p);
           }
          break;
        }
        // Types 13 and 14 share electCoordinator. Only type 14 sets internalElection, which is the
        // one case in which a coordinator may stop for a rival.
        case 13:
        {
          electCoordinator(p, fromEp, false);
          break;
        }
        case 14:
        {
          electCoordinator(p, fromEp, true);
          break;
        }
        case 10:
        {
          recover(p, fromEp);
          break;
        }
        case 11:
        {
          closeDuplicatedDistributor(fromEp);
          break;
        }
        case 15:
        {
          relinkDistributor(p);
          break;
        }
        case 17:
        {
          // Type 17 stops the distributor through its parent with true, whereas electCoordinator
          // and newView call stopDistributor with false.
          terminate();
          break;
        }
        case 19:
        {
          if (p.isARequest()) {
             getToken(p, fromEp);
          } else {
            replyAck(p, fromEp);
          }
          break;
        }
        case 20:
        {
          releaseToken(p);
          break;
        }
        case 21:
        {
          updateTotalSequence(p);
          break;
        }
        case 22:
        {
          updateDiscoveryList(p);
          break;
        }
        case 23:
        {
          // indicates a tightly coupled EndPointConnection
          fromEp.setTightlyBound(true);
          // The client is registered under the member ID parsed from the packet origin, and the
          // same packet is sent back to it as the answer.
          MemberID mId = MemberID.parse(p.getOrigin());
          distributor_.addClient(mId, fromEp);
          distributor_.replyToSender(fromEp, p, MemberID.parse(p.getOrigin()));
          break;
        }
        case 24:
        {
          registerWithCoordinator(p, fromEp);
          break;
        }
        case 25:
        {
          distributorIsReady(p, fromEp);
          break;
        }
        default:
        {
          // After the initialization filter, types with no case, such as 7 or 12, are only logged
          // and dropped.
          if (logger_.isLoggable(Level.WARNING))
          {            
            logger_.log(Level.WARNING, distributor_.getPrefix() + "Unrecognized packet:" + p);
          }
        }
      }//switch 
    }
    catch (Exception ex)
    {
      // A failed packet is not re-queued here; only packets that a handler enqueues itself get
      // another try.
      if (!parent_.isTerminating() && logger_.isLoggable(Level.WARNING))
      {
        logger_.log(Level.WARNING, distributor_.getPrefix() + "Discard processing packet=" + p, ex);
      }
    }
  }


  /**
   * Answers a coordinator lookup (type 4). The code treats flag 15 as marking a UDP lookup, and
   * only non-UDP connections are typed and given the remote ID and address here. A reply, or a
   * lookup whose origin is this distributor's own ID, closes the connection after
   * setForDisposed(false). Otherwise a type 4 reply is built. A coordinator sets its coordinator
   * flag and puts its own address on the requester's network as the data, while any other
   * distributor sets the distributor flag and flag 5 and adds no data.
   */
  private void coordinatorLookup(Packet p, EndPointConnection fromEp) throws IOException, GroupException 
  {
    MemberID origin = MemberID.parse(p.getOrigin());
    // The payload is the requester's address. Its network id selects which of this coordinator's
    // addresses goes into the reply.
    Address remoteAddress = Address.parse(p.getData());

    boolean isUDPPacket = p.getFlag().contains(15);
    //datagram EndPointConnection has not been initialized with remote address and ID
    if (!isUDPPacket) 
    {
        fromEp.setType(1);
        fromEp.setRemoteMemberID(origin);
        fromEp.setRemoteAddress(remoteAddress);
    }

    if (p.isAReply()) {
        if (logger_.isLoggable(Level.WARNING))
        {
           logger_.log(Level.WARNING, distributor_.getPrefix() + "Unexpected packet=" + p
                       + ", should be handled by non-presistent EndPointConnection");
        }
        fromEp.setForDisposed(false);
        fromEp.close();
        return;
    }

    if (origin.equals(distributor_.getID())) {
        if (logger_.isLoggable(Level.WARNING))
        {
          logger_.log(Level.WARNING, distributor_.getPrefix() + "Unexpected packet=" + p + ", should not be sent by myself");
        }
        fromEp.setForDisposed(false);
        fromEp.close();
        return;
    }

    Packet reply = new Packet(4, distributor_.getID()); 
    if (distributor_.isACoordinator()) 
    {
        reply.getFlag().setAsCoordinator();
        reply.setData(distributor_.getMyAddressOn(remoteAddress.getNetworkId()).toBytes());
    }
    else 
    {
        reply.getFlag().setAsDistributor();
        reply.getFlag().set(5);
    }

    //a lookup over UDP is only answered by the coordinator
    if (!isUDPPacket || 
         (distributor_.isACoordinator() && isUDPPacket)) 
    {
      // Over a non-UDP connection both roles reply, and the non-coordinator's reply carries flag 5
      // and no address.
      distributor_.replyToSender(fromEp, reply, origin);
    }
  }

  /**
   * Handles a distributor registering itself (type 24). A coordinator puts the sender's address in
   * its discovery list, adds it as a distributor on this connection and acknowledges the request's
   * sequence. Its type 24 reply carries the distributor addresses returned for the sender's
   * network. A router adds the distributor locally and then forwards the original packet to the
   * coordinator. Any other distributor sets flag 5, clears the data and sends the packet itself
   * back, so the sender gets an empty answer.
   */
  private void registerWithCoordinator(Packet p, EndPointConnection fromEp) throws IOException, GroupException, CloneNotSupportedException
  {
    fromEp.setType(1);
    RegistrationInfo regInfo = RegistrationInfo.parse(p.getData());
    if (distributor_.isACoordinator()) 
    {
       distributor_.updateDiscoveryList(regInfo.getDistributorAddress());
       distributor_.addDistributor(regInfo.getDistributorAddress(), regInfo.getDistributorID(), fromEp);
       //reply new/updated discovery list to the distributor
       Packet reply = new Packet(24, regInfo.getDistributorID()); 
       reply.setAck(p.getSequence());
       reply.setBlockReceiver(); 
       reply.setAsReply(); 
       reply.setData(Address.toBytes(distributor_.getDistributorAddresses(regInfo.getDistributorAddress().getNetworkId())));
       distributor_.replyToSender(fromEp, reply, regInfo.getDistributorID());
    } 
    else if (distributor_.isARouter())
    {
       distributor_.addDistributor(regInfo.getDistributorAddress(), regInfo.getDistributorID(), fromEp);
       distributor_.forwardToCoordinator(p);
    } 
    else 
    {
       p.getFlag().set(5);
       //empty payload
       p.setData(null);
       if (logger_.isLoggable(Level.FINE))
       {
          logger_.log(Level.FINE, distributor_.getPrefix() + "Ignore lookup request " + p);
       }
       distributor_.replyToSender(fromEp, p, regInfo.getDistributorID());
    }
  }

  //process distributor readiness notification
  private void distributorIsReady(Packet p, EndPointConnection fromEp) throws IOException, GroupException, CloneNotSupportedException
  {
    // Type 25 is outside the pre-initialization filter, so this only runs once the distributor is
    // initialized. On a coordinator, the position set on the connection is read from the current
    // view after the view manager's addDistributor has run. The router and fallback branches act
    // the same as in registerWithCoordinator.
    fromEp.setType(1);
    RegistrationInfo regInfo = RegistrationInfo.parse(p.getData());
    if (distributor_.isACoordinator()) 
    {
       distributor_.getViewManager().addDistributor(regInfo);
       int position = distributor_.getViewManager().getCurrentView().indexOfDistributor(regInfo.getDistributorID());
       fromEp.setType(1, position);
    } 
    else if (distributor_.isARouter())
    {
       distributor_.addDistributor(regInfo.getDistributorAddress(), regInfo.getDistributorID(), fromEp);
       distributor_.forwardToCoordinator(p);
    } 
    else 
    {
       p.getFlag().set(5);
       //empty payload
       p.setData(null);
       if (logger_.isLoggable(Level.FINE))
       {
          logger_.log(Level.FINE, distributor_.getPrefix() + "Ignore lookup request " + p);
       }
       distributor_.replyToSender(fromEp, p, regInfo.getDistributorID());
    }
  }

  /**
   * Accepts a link from another distributor (type 8), and ignores replies. The connection is
   * typed, given the remote address from the payload, registered with addDistributor, marked
   * tightly bound and given the distributor's index in the current view. The request, with its
   * data cleared, is then sent back as the answer. electCoordinator reads the tight binding: it
   * closes connections that lack it.
   */
  private void linkDistributor(Packet p, EndPointConnection fromEp) throws GroupException, IOException
  {
     if (p.isARequest()) 
     {
       fromEp.setType(1);
       Address address = Address.parse(p.getData());
       MemberID dId = MemberID.parse(p.getOrigin());

       fromEp.setRemoteAddress(address);
       p.setData(null);
       distributor_.addDistributor(address, dId, fromEp);
       fromEp.setTightlyBound(true);
       int position = distributor_.getViewManager().getCurrentView().indexOfDistributor(dId);
       fromEp.setType(1, position);
       if (logger_.isLoggable(Level.FINE))
       {
          logger_.log(Level.FINE, distributor_.getPrefix() + "Linked from " + dId);
       }
       distributor_.replyToSender(fromEp, p, dId);
     }
  }

  // Remote distributor contacts this coordinator to be re-registered.
  private void relinkDistributor(Packet p) throws GroupException,IOException,CloneNotSupportedException
  {
    // Only a coordinator acts on a type 15 request. It replaces the distributor entry in its view
    // manager using the address and VM id from the payload and the ID from the origin. Routers
    // pass the packet on unchanged, and any other distributor only logs it.
    if (distributor_.isACoordinator()) 
    {
      if (p.isARequest()) 
      {
        RegistrationInfo regInfo = RegistrationInfo.parse(p.getData());
        Address dAddr = regInfo.getDistributorAddress();
        MemberID dId = MemberID.parse(p.getOrigin());
        String vmID = regInfo.getVMId();
        distributor_.getViewManager().replaceDistributor(dAddr, dId, true, vmID);
      } 
      else if (logger_.isLoggable(Level.FINE))
      {
        logger_.log(Level.FINE, distributor_.getPrefix() + "Discard unexpected reply: " + p);
      }
    } 
    else if (distributor_.isARouter())
    {
        distributor_.forwardToCoordinator(p);
    } 
    else if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, distributor_.getPrefix() + "Ignore unexpected coordinator request: " + p);
    }
  }


  /**
   * Handles election packets of types 13 and 14. A connection that is not tightly bound is typed
   * and closed first, and from then on only the packet's contents are used. A tightly bound
   * connection stays open and is passed to confirmIamCoordinator. A running coordinator confirms
   * its role unless a flag-3 packet in an internal election wins the comparison below. A
   * distributor that is still electing stores the packet in queue 2, and any other distributor
   * drops it.
   */
  private void electCoordinator(Packet p, EndPointConnection fromEp, 
                                boolean internalElection) throws IOException, GroupException
  {
    if (!fromEp.isTightlyBound())
    {
       fromEp.setType(1);
       fromEp.close();
    }

    PacketHolder h = PacketHolder.wrap(p, fromEp);
    MemberID origin = MemberID.parse(p.getOrigin());

    if (distributor_.isACoordinator() && !distributor_.isTerminating()) 
    {
      if (p.getFlag().contains(3))
      {
          if (logger_.isLoggable(Level.FINER))
          {
            logger_.log(Level.FINER, distributor_.getPrefix() + "Potential coordinator conflict from " + origin + ", my ID=" + distributor_.getID());
          }
          // Example: with my view id 7, an internal election packet with view id 8 makes this
          // coordinator stop its distributor. With view id 7 or lower, it stops only if the origin
          // ID compares lower than mine. A type 13 packet never causes a stop here.
          long myVId = distributor_.getViewManager().getCurrentView().getViewID();

          //origin has higher view id or origin < myId
          if ((internalElection && (p.getViewId() > myVId || origin.compareTo(distributor_.getID()) < 0)))
          {
              //Replace a coordinator with either a higher viewId 
              //or a smaller ID.
              //stop the distributor 
              distributor_.getParent().stopDistributor(false);
              return;    
          }
       }
      // Without a tight binding the connection was closed above, so the coordinator confirms
      // against the address in the packet data instead of the connection.
      if (!fromEp.isTightlyBound()) {
        Address originAddress = Address.parse(p.getData());
        distributor_.confirmIamCoordinator(originAddress);
      } else {
        distributor_.confirmIamCoordinator(fromEp, origin);
      }
    } 
    else if (distributor_.isElectingCoordinator())
    {
      distributor_.enqueue(2, h);
    }

    if (distributor_.isARouter())
    {
    }
  }

  // disconnect
  void disconnect(EndPointConnection fromEp, Packet p) throws IOException, GroupException,
    CloneNotSupportedException
  {
    // origin could be a client or a distributor
    MemberID id = MemberID.parse(p.getData());
    // Disconnect (type 2). The payload names the member or distributor that is leaving, and an ID
    // absent from the current view is ignored. Only a coordinator changes the view, and only for
    // packets carrying the distributor flag; without that flag it just closes the sending
    // connection.
    View v = distributor_.getViewManager().getCurrentView();
    if (!v.contains(id)) 
    {
      return;
    }

    boolean isFromDistributor = true;
    // An index equal to 500000 is the value the code compares against to treat the ID as a client
    // member rather than a distributor.
    if (v.indexOfDistributor(id) == 500000)
    {
      isFromDistributor = false;
    }

    if (distributor_.isACoordinator()) 
    {
      if (p.getFlag().containsDistributor()) 
      {
        // These vectors come from the distributor and are appended to rather than replaced, so any
        // entries already in them are passed to removeMembers together with this ID.
        Vector<MemberID> membersToBeRemoved = distributor_.getMembersToBeRemoved();
        Vector<MemberID> distributorsToBeRemoved = distributor_.getDistributorsToBeRemoved();

        if (logger_.isLoggable(Level.FINEST))
        {
          logger_.log(Level.FINEST, distributor_.getPrefix() + "To be disconnected " + id);
        }
        if (isFromDistributor)
        {
          distributorsToBeRemoved.addElement(id);
        }
        else 
        {
          membersToBeRemoved.addElement(id);
        }
        distributor_.getViewManager().removeMembers(membersToBeRemoved, distributorsToBeRemoved);
      }
      else 
      {
        fromEp.close();
      }
    } 
    else if (distributor_.isARouter()) 
    {
      // A router forwards requests flagged for the coordinator, and every reply; any other request
      // closes the sending connection. A plain distributor closes the connection unless the packet
      // carries the distributor flag.
      if (p.isARequest()) 
      {
        if (p.getFlag().containsCoordinator()) 
        {
          distributor_.forwardToCoordinator(p);
        } 
        else  
        {
          fromEp.close();
        }
      } 
      else 
      {
        // p is a reply
        distributor_.forwardToCoordinator(p);
      }
    } 
    else if (!p.getFlag().containsDistributor())
    { 
      fromEp.close();
    }
  }


  // registration request
  private void registerationRequest(Packet p, EndPointConnection fromEp)
    throws IOException, GroupException, CloneNotSupportedException
  {
    // If the init wait throws, the still-unconnected connection is closed and the request dropped,
    // and a dead connection also ends processing. A type 2 packet withdraws a pending entry, and
    // every other packet carries RegistrationInfo. The coordinator adds that RegistrationInfo as a
    // pending new member, and any other distributor forwards it.
    try 
    {
      distributor_.waitForInitCompleted(distributor_.getConfig().getInitTimeout());
    }
    catch (GroupException gex)
    {
      //initTimer timeout
      //close the unconnected endpoint connection.
      fromEp.close();
      return;
    }

    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, distributor_.getPrefix() + "ProcessRegistration " + p);
    }

    if (!fromEp.isAlive()) 
    {
      return;
    }

    if (p.getType() == 2) {
      MemberID id    = MemberID.parse(p.getData());
      MemberID origin = MemberID.parse(p.getOrigin());
      // Example: origin D with payload M removes pending member M. Origin M with payload M
      // withdraws M itself: its connection is closed if it is of type 2, and otherwise M is
      // removed from the pending distributors.
      if (!id.equals(origin))
      {
        distributor_.removePendingMember(id);
      } else {
        if (fromEp.getType() == 2){
          fromEp.close();
        }
        else {
          distributor_.removePendingDistributors(id);
        }
      }
    } 
    else 
    {
      //registration request
      RegistrationInfo regInfo = RegistrationInfo.parse(p.getData());
      if (distributor_.isACoordinator()) 
      {
        // A packet without the distributor flag is treated as coming straight from a client. This
        // coordinator then stamps itself as that client's distributor and records whether the
        // client's VM id equals this process's VM id. Registrations relayed by another distributor
        // keep the values that distributor set.
        if (!p.getFlag().containsDistributor()) 
        {
           regInfo.setDistributorID(distributor_.getID());
           if (regInfo.getVMId().equals(ConnectionOwner.getVMId()))
           {
              //this client is in the same JVM of this distributor
              regInfo.setInSameJVMOfDistributor(true);
           }
           else 
           {
              regInfo.setInSameJVMOfDistributor(false);
           }
        } 

        distributor_.addPendingNewMember(regInfo);
      }
      else 
      {
        // A non-router stamps every registration, including relayed ones, whereas a router stamps
        // only client registrations. The payload is rewritten only when it is stamped, so the
        // coordinator receives the updated RegistrationInfo.
        if (!distributor_.isARouter() || !p.getFlag().containsDistributor()){           
          regInfo.setDistributorID(distributor_.getID());
          if (regInfo.getVMId().equals(ConnectionOwner.getVMId()))
          {
                //this client is in the same JVM of this distributor
             regInfo.setInSameJVMOfDistributor(true);
          }
          else 
          {
             regInfo.setInSameJVMOfDistributor(false);
          }
          p.setData(regInfo.toBytes());
        }
        try 
        {
          distributor_.forwardToCoordinator(p);
        } 
        catch (Exception ex) 
        {
          if (logger_.isLoggable(Level.FINE))
          {
             logger_.log(Level.FINE, distributor_.getPrefix() + "Unable to forward " + p, ex);
          }
          // When forwarding fails, types 3 and 10 are kept in queue 4 with their connection for a
          // later try. Any other type has its connection closed after setForDisposed(false).
          // Example: a type 2 withdrawal that cannot be forwarded closes its connection, while a
          // type 3 registration is parked.
          if (p.getType() != 10 && p.getType() != 3) 
          {
            fromEp.setForDisposed(false);
            fromEp.close();
          }
          else
          {
             PacketHolder h = PacketHolder.wrap(p, fromEp);
             distributor_.enqueue(4, h);
          }
        }
      }
    }
  }

  /**
   * Recovery (type 10). It uses the same init wait and liveness check as registerationRequest. A
   * coordinator parses the sender's view from the payload and passes the view manager the origin,
   * the remote ID of this connection, whether the packet came straight from a client, and this
   * process's VM id. Other distributors forward the packet. If forwarding fails the packet is
   * re-enqueued in queue 4, and because the only call site passes type 10 packets, the connection
   * stays open.
   */
  private void recover(Packet p, EndPointConnection fromEp) throws IOException, GroupException, 
       CloneNotSupportedException
  {
    try 
    {
      distributor_.waitForInitCompleted(distributor_.getConfig().getInitTimeout());
    }
    catch (GroupException gex)
    {
      //initTimer timeout
      //close the unconnected endpoint connection.
      fromEp.close();
      return;
    }

    if (!fromEp.isAlive()) 
    {
      return;
    }

    if (distributor_.isACoordinator()) 
    {
      View recoverView = View.parse(p.getData());
      MemberID fromMemberID = MemberID.parse(p.getOrigin());
      MemberID fromDistributorID   = fromEp.getRemoteMemberID();
      boolean fromClientDirectly = !p.getFlag().containsDistributor() & !p.getFlag().containsCoordinator();

      // If the origin is a member in the carried view and also the remote ID of this connection,
      // the sender is treated as a client attached directly here. The parent's ID is then used as
      // its distributor, overriding the flag-based values.
      if (recoverView.indexOfMember(fromMemberID) != 500000 
          && fromDistributorID != null 
          && fromMemberID.equals(fromDistributorID)) 
      {
        fromClientDirectly = true;
        fromDistributorID = parent_.getID();
      }
      
      if (logger_.isLoggable(Level.FINER)) 
      {
        logger_.log(Level.FINER, parent_.getPrefix() + "recover VId=" +p.getVid()  
                     +", fromMemberID="+fromMemberID 
                     +", fromDId="+fromDistributorID+", client="+fromClientDirectly);
      }

       distributor_.getViewManager().recover(recoverView,
            fromMemberID, fromDistributorID, fromClientDirectly,
            ConnectionOwner.getVMId());
    } 
    else 
    {
      try 
      {
        distributor_.forwardToCoordinator(p);
      } 
      catch (Exception ex)
      {
        if (logger_.isLoggable(Level.FINEST))
        {
           logger_.log(Level.FINEST, distributor_.getPrefix() + "Unable to forward " + p, ex);
        }
        if (p.getType() != 10) 
        {
          fromEp.close();
        }
        distributor_.enqueue(4, PacketHolder.wrap(p, fromEp));
      }
    }
  }


  /**
   * Broadcast (type 5 request). A retried packet whose destination is not this distributor is
   * rerouted point to point by unicast. A packet with neither the distributor nor the coordinator
   * flag came straight from a client, and is sent across the current view, skipping the sender and
   * members whose subgroup differs from the sender's. A forwarded packet is instead delivered
   * using the view named by its view id: to local clients and, on a router, also to distributors.
   */
  private void broadcast(Packet p, EndPointConnection fromEp) throws GroupException, IOException,CloneNotSupportedException
  {
    // a request could be directly from a client or forwarded from another distributor
    if (p.isARetry() && !distributor_.getID().equals(p.getDestination()))
    { 
      //Reroute the retried packet to its destination.
      unicast(p, fromEp); 
      return;
    }

    MemberID fromID = MemberID.parse(p.getOrigin());
    boolean fromClientDirectly = !p.getFlag().containsDistributor() &
       !p.getFlag().containsCoordinator();

    if (fromClientDirectly) 
    {
      // The current view is read and used for sending while the view manager's lock(0,0) is held.
      // The unlock sits in finally, so a failed send cannot leave the lock held.
      distributor_.getViewManager().lock(0,0);
      try 
      {
        //sent to other distributors
        View v = distributor_.getViewManager().getCurrentView();
        HashSet<MemberID> excludedMembers = v.getMembersWithOtherSubGroupID(fromID);
        excludedMembers.add(fromID);

        distributor_.sendTo(v, p, excludedMembers, null);
      }
      finally
      {
        distributor_.getViewManager().unlock(0,0);
      }
    } 
    else 
    {
      //forwarded to this distributor
      View archivedV = distributor_.getViewManager().getView(p.getViewId());
      HashSet<MemberID> excludedMembers = archivedV.getMembersWithOtherSubGroupID(fromID);
      //routing distributor can send to its clients
      distributor_.sendToClients(p, archivedV, excludedMembers);

      if (distributor_.isARouter()) 
      {
        int fromNetworkID = fromEp.getNetworkId();
        //skip the distributors on the network the packet came from
        HashSet<MemberID> excludedDistributors = new HashSet<MemberID>();
        // Example: a packet that came in on network 2 is not sent to any distributor that the
        // archived view lists on network 2. A null list excludes no distributor.
        MemberID[] distributors = archivedV.getDistributorsOn(fromNetworkID);
        if (distributors != null) 
        {
          for (int i=0; i<distributors.length; i++) 
          {
            excludedDistributors.add(distributors[i]);
          }
        }
        distributor_.sendToDistributors(p, archivedV, excludedDistributors);
      }
    }
  }
  
  //point to point
  private void unicast(Packet p, EndPointConnection fromEp)
    throws GroupException, IOException, CloneNotSupportedException
  {
    // Point-to-point delivery, for a type 6 request or a rerouted broadcast retry. The
    // destination, its distributor in the current view and the source are read under the view
    // lock, which is released in finally before any sending. The packet is dropped when flag 12 is
    // set and the two member IDs differ in type, or when the view has no distributor for the
    // destination. Otherwise it goes to a local client when this distributor owns the destination,
    // or to the owning distributor. A GroupException from sending is only logged.
    distributor_.getViewManager().lock(0,0);
    View v = distributor_.getViewManager().getCurrentView();
    MemberID mId       = null;
    MemberID dId       = null;
    MemberID srcID      = null;
    try 
    {
      mId     = MemberID.parse(p.getDestination());
      dId     = v.getDistributorOfMember(mId);
      srcID    = MemberID.parse(p.getOrigin());
    }
    finally
    {
      distributor_.getViewManager().unlock(0,0);
    }

    if (p.getFlag().contains(12) && !mId.isSameTypeOf(srcID)) 
    {
      if (logger_.isLoggable(Level.FINE))
      {
         logger_.log(Level.FINE, distributor_.getPrefix() + "Unmatch type. Discard packet:" + p);
      }
      return;
    }

    if (dId == null) 
    { 
      //Destination cannot be found in current view, discard the packet
      if (logger_.isLoggable(Level.FINER))
      {
        logger_.log(Level.FINER, distributor_.getPrefix() + "Can't find any distributor for " + mId
                 + ", view=" + v);
      }
    } 
    else 
    {
      try 
      {
        if (distributor_.getID().equals(dId))
        {
          //send to one of its clients
          distributor_.sendToClient(mId, p);
        }
        else 
        { 
          //send to another distributor
          distributor_.sendToDistributor(srcID, dId, p);
        }
      }
      catch (GroupException gex) 
      {
        if (logger_.isLoggable(Level.FINEST))
        {
           logger_.log(Level.FINEST, distributor_.getPrefix() + "Unable to  process " + p, gex);
        }
      }
    }
  }

  /**
   * Routes a reply back toward the member named as its destination, and drops replies for members
   * no longer in the current view. The connection used is the member's own when this distributor
   * owns it, or the owning distributor's otherwise. The client flow is refreshed from getDistFlow
   * before sending. If sending throws an IOException or GroupException, the reply is parked again
   * rather than lost; if no connection is found, it is only logged.
   */
  private void replyAck(Packet p, EndPointConnection fromEp) throws GroupException, IOException
  {
    if (logger_.isLoggable(Level.FINER))
    {
       logger_.log(Level.FINEST, distributor_.getPrefix() + "Reply to sender " + p);
    }
    MemberID destination = MemberID.parse(p.getDestination());
    EndPointConnection ep = null;

    View v = distributor_.getViewManager().getCurrentView();

    //drop this packet if the destination has been removed.
    if (!v.contains(destination))
    {
       return;
    }

    // Example: with installed view 5, a reply from view 6 is parked by replyAckLater, while a
    // reply from view 5 or lower proceeds.
    if (p.getViewId() > v.getViewID()) 
    { //view of the packet is not installed yet
      if (logger_.isLoggable(Level.FINEST))
      {
        logger_.log(Level.FINEST,distributor_.getPrefix()+"View too old: "+v.getViewID());
      }      
      replyAckLater(p, fromEp);//enqueue the packet for future processing.
      return;
    }    

    MemberID dId = v.getDistributorOfMember(destination);

    if (distributor_.getID().equals(dId)) 
    {
      ep = distributor_.getEndPointConnectionOf(destination, true);
    } 
    else
    {
      ep = distributor_.getEndPointConnectionOf(dId, false);
    }

    if (ep != null) 
    {
      try 
      {
        p.setClientFlow(distributor_.getDistFlow(p.getDistFlow()));
        distributor_.sendPacketTo(ep, p);
      } 
      catch (IOException ioex) 
      {
        replyAckLater(p, fromEp);
      } 
      catch (GroupException gex)
      {
        //resend
        replyAckLater(p, fromEp);
      }
    } 
    else if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, distributor_.getPrefix() + "Unable to reply " + p); 
    }
  }

  /**
   * Parks a packet together with its source connection. On a coordinator it goes to queue 0.
   * Otherwise it goes to queue 4, the same queue used for packets held before initialization,
   * which newView moves into queue 0 once a view is installed.
   */
  private void replyAckLater(Packet p, EndPointConnection fromEp)
  {
    PacketHolder holder = PacketHolder.wrap(p, fromEp);
    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, distributor_.getPrefix() + "Reply ack later. Packet=" + p);
    }
    if (distributor_.isACoordinator()) 
    {
      distributor_.enqueue(0, holder);
    } 
    else 
    {
      distributor_.enqueue(4, holder);
    }
  }

 /**
  * View installation (type 1). On receiving a request, a non-coordinator adds the view and points
  * its coordinator connection at the view's coordinator, if one is connected. It updates to the
  * latest view in finally, so this happens even if the lookup throws. It then passes the packet to
  * its clients and moves queue 4 into queue 0, looping until dequeue returns null. Replies are
  * forwarded to the coordinator. A coordinator that receives a request stops or confirms itself
  * using the same view id and ID test as electCoordinator.
  */
 private void newView(Packet p, EndPointConnection fromEp) throws GroupException, IOException,
      CloneNotSupportedException
 {
   //request or reply
   if (!distributor_.isACoordinator()){
     if (p.isARequest()){
       View v = View.parse(p.getData());
       distributor_.getViewManager().addView(v);
       try {
         MemberID cId = v.getCoordinatorID();
         EndPointConnection ep = distributor_.getEndPointConnectionOf(cId, false);
         if (ep != null){
           distributor_.setCoordinatorEp(ep);
         } 
       }
       finally {
         distributor_.getViewManager().updateToLatest(true);
       }
       //sent to clients
       distributor_.sendToClients(p);
       //move the postponed packets to be processed again
       PacketHolder h = null;
       while ((h = distributor_.dequeue(4, 1L)) != null){
         distributor_.enqueue(0, h); 
       }
     }
     else {
       distributor_.forwardToCoordinator(p);       
     }
   }
   else  {     
     if (p.isARequest()){
       //a new view from another coordinator
       if (logger_.isLoggable(Level.WARNING))
       {
         logger_.log(Level.WARNING, distributor_.getPrefix() + "Coordinator=" + distributor_.getID() + " does not expect packet=" + p);
       }

       MemberID origin = MemberID.parse(p.getOrigin());
       long myVId = distributor_.getViewManager().getCurrentView().getViewID();
       if (p.getViewId() > myVId || origin.compareTo(distributor_.getID()) < 0)
       {
         //Replace a coordinator with either a higher viewId 
         //or a smaller ID.
         //stop the distributor 
         distributor_.getParent().stopDistributor(false);
         return;
       }

        //Confirm this distributor is a coordinator
        distributor_.confirmIamCoordinator(fromEp, origin);
     }
   }
 }//newView


  /**
   * Runs for type 11 even before initialization, since 11 is in the pre-initialization filter.
   */
  private void closeDuplicatedDistributor(EndPointConnection fromEp)
  {
     fromEp.setTightlyBound(false);
     fromEp.close();
  }

  /**
   * Type 16: a coordinator gives up its role through setRole(0, false), a router passes the packet
   * to the coordinator, and a plain distributor ignores it. Type 16 is outside the
   * pre-initialization filter, so it waits in queue 4 until the distributor is initialized.
   */
  private void switchCoordinator(Packet p) throws GroupException, IOException
  {
    if (distributor_.isACoordinator()) 
    {
      distributor_.setRole(0, false);
    } 
    else if (distributor_.isARouter())
    {
        distributor_.forwardToCoordinator(p);
    } 
  }


  /**
   * Type 17 passes the pre-initialization filter, so a termination request stops the distributor
   * through its parent even before initialization. With no parent, nothing happens.
   */
  private void terminate() throws GroupException
  {
     if (distributor_.isARouter()) 
     {
     } 

     if (distributor_.getParent() != null){
       distributor_.getParent().stopDistributor(true);
     }
  }

  /**
   * Type 22: the payload is parsed as one Address and passed to the same distributor call that
   * registerWithCoordinator uses on a coordinator.
   */
  private void updateDiscoveryList(Packet p) throws GroupException, IOException, CloneNotSupportedException
  {
      Address addr = Address.parse(p.getData());
      distributor_.updateDiscoveryList(addr);
  }

  /**
   * Handles a sequence-token request (type 19), holding the view lock throughout and releasing it
   * in finally. A request from a member no longer in the view is dropped, and the first request
   * waiting in queue 3 is moved to queue 0. The coordinator tries to acquire the token for the
   * origin, and if it cannot, the request waits in queue 3. On success it announces the holder and
   * total sequence in a type 21 packet to distributors and clients, then sends a type 19 grant.
   * Other distributors forward the request.
   */
  private void getToken(Packet p, EndPointConnection fromEp) throws GroupException, IOException
  {
      distributor_.getViewManager().lock(0, 0);
      try 
      {
          View v = distributor_.getViewManager().getCurrentView();
          MemberID fromId = MemberID.parse(p.getOrigin());

          if (!v.contains(fromId)) 
          {
            if (logger_.isLoggable(Level.FINEST))
            {
               logger_.log(Level.FINEST, distributor_.getPrefix() + "Discard getToken for non-existent member: "
                       + fromId);
            }
            //This member is no longer alive.
            //Drop its token request.
            //resume the next waiting token request
            PacketHolder holder = distributor_.dequeue(3, 1L);
            if (holder != null) 
            {
              distributor_.enqueue(0, holder);
            }
            return;
          }

          if (distributor_.isACoordinator())
          {
              SequenceToken token = distributor_.getSequenceToken();
              // Only the acquire test runs inside the token's monitor; getSequence and the sends
              // below run after the block has been left.
              synchronized (token) 
              {
                if (!token.acquiredBy(MemberID.parse(p.getOrigin()))) 
                {
                  if (logger_.isLoggable(Level.FINEST))
                  {
                    logger_.log(Level.FINEST, distributor_.getPrefix() + "SequenceToken not available. " + token);
                  }
                  PacketHolder holder = PacketHolder.wrap(p, fromEp);
                  distributor_.enqueue(3, holder);
                  return;
                } 
              }
              long totalSeq = token.getSequence();
              { 
                //notify other distributors whom holds the token
                Packet updateP = new Packet(21, 
                    MemberID.parse(p.getOrigin()));
                updateP.setTotalSequence(totalSeq);
                updateP.setViewId(v.getViewID());
                updateP.setBlockReceiver();

                distributor_.sendToDistributors(updateP);
                //notify current clients
                distributor_.sendToClients(updateP, v, null);
              }

              //grant the token by a reply
              Packet reply = new Packet(19, distributor_.getID());
              // The grant acknowledges the request's sequence and carries the same total sequence
              // as the type 21 notice. It is addressed to the origin, with the origin's index in
              // the current view.
              reply.setAsReply();
              reply.setAck(p.getSequence());
              reply.setTotalSequence(totalSeq);
              reply.setForRegistered();
              reply.setBlockReceiver();
              reply.setDestination(p.getOrigin());
              reply.setDestinationIdx(v.indexOfMember(MemberID.parse(p.getOrigin())));
              reply.setViewId(v.getViewID());
              try 
              {
                reply.setClientFlow(distributor_.getDistFlow(p.getDistFlow()));
                distributor_.sendPacketTo(fromEp, reply);
              } 
              catch (IOException ioex) 
              {
                if (logger_.isLoggable(Level.FINE))
                {
                   logger_.log(Level.FINE, distributor_.getPrefix() + "Unable to contact token holder. ", ioex);
                }
                // If the grant cannot be sent, the token is released rather than left with a
                // member that cannot be reached. A GroupException from sending propagates to
                // process, which logs it.
                token.release();
              }            
          } 
          else 
          {
            //forward the request to the coordinator
            distributor_.forwardToCoordinator(p);
          }
      } 
      finally 
      {
        distributor_.getViewManager().unlock(0, 0);
      }
  }


  /**
   * Type 20: the coordinator releases the token and sends distributors and current clients a type
   * 21 notice with its parent's ID as origin and no total sequence set. Other distributors forward
   * the release. Unlike a grant, no reply goes back to the releasing member.
   */
  private void releaseToken(Packet p) throws GroupException, IOException
  {
      if (distributor_.isACoordinator()) 
      {
        distributor_.releaseToken();

        View v = distributor_.getViewManager().getCurrentView();
        //notify other distributors whom holds the token
        Packet updateP = new Packet(21, parent_.getID());
        updateP.setViewId(v.getViewID());
        updateP.setBlockReceiver();
        distributor_.sendToDistributors(updateP);
        //notify current clients
        distributor_.sendToClients(updateP, v, null);
      } 
      else 
      {
        //forward the request to the coordinator
        distributor_.forwardToCoordinator(p);
      }
  }

  /**
   * Non-coordinators relay type 21 notices to their own clients using the current view. The
   * coordinator, which sends these notices itself, ignores them.
   */
  private void updateTotalSequence(Packet p) throws GroupException
  {
      if (!distributor_.isACoordinator()) 
      {
          //receives the update packet from the coordinator and pass to its clients
          View v = distributor_.getViewManager().getCurrentView();
          distributor_.sendToClients(p, v, null);
      }
  }

}
