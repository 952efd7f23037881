package dksh.dataport.protocol.sanica;

import dksh.dataport.ASCII;

/**
 * Short '#' telegrams: '#', two address digits, one control character.
 */
public enum SNP42xTelegram
{
    POLL(ASCII.ENQ),
    POSITIVE(ASCII.ACK),
    NEGATIVE(ASCII.NAK)
    ;

    /**
     * The single control character after the two address digits, e.g. ENQ 0x05 for POLL.
     */
    protected final ASCII asciiCmd;

    SNP42xTelegram(ASCII asciiCmd) {
        this.asciiCmd = asciiCmd;
    }
}
