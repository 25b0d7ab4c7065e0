package com.calremex.tcmptappy.tcmp;

import java.util.Arrays;

/**
 * A TCMP message that no family has parsed yet, and its packet: LEN (2 bytes, big-endian, the
 * count of bytes after LCS), LCS, family (2), code (1), payload, then the CRC-16/ISO-IEC-14443-3-A
 * of all bytes before it, low byte first.
 */
public class RawTCMPMessage implements TCMPMessage {
    private final byte[] commandFamily;
    private final byte commandCode;
    private final byte[] payload;

    public RawTCMPMessage(byte[] commandFamily, byte commandCode, byte[] payload) {
        this.commandFamily = commandFamily;
        this.commandCode = commandCode;
        this.payload = payload;
    }

    /**
     * @param packet the packet bytes
     * @throws MalformedPayloadException if the length, LCS or CRC does not match
     */
    public RawTCMPMessage(byte[] packet) throws MalformedPayloadException {
        if(packet.length < 8 || ((packet[0] & 0xFF) << 8 | (packet[1] & 0xFF)) != packet.length - 3) {
            throw new MalformedPayloadException("Packet length does not match its LEN");
        }
        if(((packet[0] + packet[1] + packet[2]) & 0xFF) != 0) {
            throw new MalformedPayloadException("Bad length checksum");
        }
        int crc = crc(packet, packet.length - 2);
        if((packet[packet.length - 2] & 0xFF) != (crc & 0xFF) || (packet[packet.length - 1] & 0xFF) != crc >> 8) {
            throw new MalformedPayloadException("Bad CRC");
        }
        this.commandFamily = Arrays.copyOfRange(packet, 3, 5);
        this.commandCode = packet[5];
        this.payload = Arrays.copyOfRange(packet, 6, packet.length - 2);
    }

    @Override
    public byte[] getCommandFamily() {
        return commandFamily;
    }

    @Override
    public byte getCommandCode() {
        return commandCode;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public byte[] toByteArray() {
        int len = payload.length + 5;
        byte[] packet = new byte[len + 3];
        packet[0] = (byte) (len >> 8);
        packet[1] = (byte) len;
        packet[2] = (byte) -(packet[0] + packet[1]);
        packet[3] = commandFamily[0];
        packet[4] = commandFamily[1];
        packet[5] = commandCode;
        System.arraycopy(payload, 0, packet, 6, payload.length);
        int crc = crc(packet, packet.length - 2);
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        return packet;
    }

    private static int crc(byte[] data, int length) {
        int crc = 0x6363;
        for(int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for(int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
