package dksh.fieldnet.notifier;

import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetServer;

/**
 * Base class for some adapter listener
 */
public abstract class FieldNetEventNotifier {
  /**
   * Subclasses send their alerts and events through this server.
   */
  protected final FieldNetServer server;//the server to issue alerts and commands
  /**
   * Receives the messages that are sent straight to one member rather than broadcast.
   */
  protected final FieldNetMember monitor;//the monitor member

  public FieldNetEventNotifier(FieldNetServer server, FieldNetMember monitor) {
    this.server = server;
    this.monitor = monitor;
  }
}
