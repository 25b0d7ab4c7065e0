package com.calremex.tcmptappy.tcmp;

/**
 * A TCMP message as a CommandFamily sees it: which family and command it is, and its payload.
 */
public interface TCMPMessage {
    /**
     * Two bytes; compare them with Arrays.equals against CommandFamily.getCommandFamilyId().
     */
    byte[] getCommandFamily();

    byte getCommandCode();

    byte[] getPayload();
}
