/*
 * Callback that FTProtocol calls for each matched reply, with the decoded height and flags.
 */
package dksh.dataport.protocol.luston;

public interface FTListener {

    void responseArrived(int address, FTMessage sendMessage, double heightValue, FTResponse... response);
}
