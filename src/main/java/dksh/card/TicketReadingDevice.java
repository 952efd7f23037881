/*
 * Ticket reader side of a pairing with a TicketDrivingDevice. It registers the driver, raises
 * insert, take, poll and retry events, and exposes the state the driver consults, such as the
 * retry limit and control direction.
 */
package dksh.card;

public interface TicketReadingDevice {
  public void registerDrivingDevice(TicketDrivingDevice drivingDevice);
  public TicketDrivingDevice getDrivingDevice();
  public void fireNotAccept();
  public void fireRetried(int lastState);
  public void firePolling();
  public void fireTaken();
  public boolean isLastTicketError();
  public boolean readSomething();
  public boolean readFound();
  public void setTicketInserted(boolean flag);
  public void setTicketTaken(boolean flag);
  public boolean isTicketTaken();
  public boolean requireEjectDetect();
  public int getControlDirection();
  public int getMaxRetry();
}
