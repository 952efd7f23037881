/*
 * Receives parsed replies: one UDResponse for a 2-byte reply, six for a setting inquiry.
 */
package dksh.dataport.protocol.keytop;

public interface UDListener {
  public void responseArrived(int fromAddress,UDMessage requestMessage,UDResponse... response);
}
