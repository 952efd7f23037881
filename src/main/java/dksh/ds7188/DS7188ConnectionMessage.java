/*
 * Message whose text is the tag of its ConnectionStatus, so toString and the checks in
 * DS7188Message work on that tag.
 */
package dksh.ds7188;

public class DS7188ConnectionMessage extends DS7188Message {

    final ConnectionStatus status;

    public DS7188ConnectionMessage(final ConnectionStatus status) {
        super();
        this.status = status;
        dataStr = status.getTag();
    }

    public ConnectionStatus getStatus() {
        return status;
    }

}
