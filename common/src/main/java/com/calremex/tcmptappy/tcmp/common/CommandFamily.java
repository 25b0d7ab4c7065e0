package com.calremex.tcmptappy.tcmp.common;

import com.calremex.tcmptappy.tcmp.MalformedPayloadException;
import com.calremex.tcmptappy.tcmp.TCMPMessage;

/**
 * One implementation per command family. Commands and responses are parsed separately, and each
 * path reports an unknown code with its own checked exception.
 */
public interface CommandFamily {
    /**
     * This is a byte array, so compare it by content with Arrays.equals rather than by reference.
     */
    byte[] getCommandFamilyId();

    /**
     * given a message with this family's command code, this method will convert it into
     * the appropriate message class for that command
     * @param msg raw message to be parsed as a command in this command family
     * @return an more specifically-typed TCMPMessage
     * @throws CommandCodeNotSupportedException if the command code is not recognized
     * @throws MalformedPayloadException if the payload for the command is not of the proper length
     */
    TCMPMessage parseCommand(TCMPMessage msg) throws CommandCodeNotSupportedException, MalformedPayloadException;

    /**
     * given a message with this family's command code, this method will convert it into
     * the appropriate message class for that response
     * @param msg raw message to be parsed as a response in this command family
     * @return an more specifically-typed TCMPMessage
     * @throws ResponseCodeNotSupportedException if the response code is not recognized
     * @throws MalformedPayloadException if the payload for the command is not of the proper length
     */
    TCMPMessage parseResponse(TCMPMessage msg) throws ResponseCodeNotSupportedException, MalformedPayloadException;
}
