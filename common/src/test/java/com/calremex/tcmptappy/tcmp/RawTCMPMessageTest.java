/*
 * Checks that RawTCMPMessage builds a known packet byte for byte and parses it back into the same
 * family, code and payload, and that a packet with a changed LCS, CRC or length is rejected.
 */
package com.calremex.tcmptappy.tcmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RawTCMPMessageTest {
    /**
     * LEN 0x0007 counts the 7 bytes after LCS out of 10, and 0x00 + 0x07 + 0xF9 = 0x100 leaves 0
     * in the low byte; 0x47 0x1C is the CRC, low byte first.
     */
    private static final byte[] PACKET = {0x00, 0x07, (byte) 0xF9, 0x00, 0x01, 0x02, 0x7E, 0x7D, 0x47, 0x1C};

    @Test
    public void builtPacketParsesBack() throws MalformedPayloadException {
        byte[] packet = new RawTCMPMessage(new byte[]{0x00, 0x01}, (byte) 0x02, new byte[]{0x7E, 0x7D}).toByteArray();
        assertArrayEquals(PACKET, packet);

        RawTCMPMessage parsed = new RawTCMPMessage(packet);
        assertArrayEquals(new byte[]{0x00, 0x01}, parsed.getCommandFamily());
        assertEquals(0x02, parsed.getCommandCode());
        assertArrayEquals(new byte[]{0x7E, 0x7D}, parsed.getPayload());
    }

    @Test
    public void wrongLcsCrcOrLengthThrows() {
        byte[] badLcs = PACKET.clone();
        // 0xF9 becomes 0xFA, so the LEN and LCS sum ends in 1 instead of 0.
        badLcs[2]++;
        byte[] badCrc = PACKET.clone();
        // Changes only the CRC's high byte.
        badCrc[9]++;
        // One trailing zero gives 11 bytes while LEN still says 7, so the length check throws
        // before LCS or CRC are looked at.
        byte[] badLength = new byte[PACKET.length + 1];
        System.arraycopy(PACKET, 0, badLength, 0, PACKET.length);

        assertThrows(MalformedPayloadException.class, () -> new RawTCMPMessage(badLcs));
        assertThrows(MalformedPayloadException.class, () -> new RawTCMPMessage(badCrc));
        assertThrows(MalformedPayloadException.class, () -> new RawTCMPMessage(badLength));
    }
}
