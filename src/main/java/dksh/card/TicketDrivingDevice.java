/*
 * Ticket transport operations for capturing, ejecting and dispensing tickets, linked to a reader.
 */
package dksh.card;

public interface TicketDrivingDevice {
  public boolean capture();
  public boolean eject();
  public boolean motorPoll();
  public boolean motorDispense();
  public boolean motorStop(TaskType stopType);
  public boolean getBeamEnable();
  public void setTicketReader(CardReader reader);
  public CardReader getTicketReader();
}
