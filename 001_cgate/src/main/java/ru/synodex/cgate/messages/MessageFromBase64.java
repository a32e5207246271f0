package ru.synodex.cgate.messages;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.synodex.cgate.Scheme;

import sun.misc.BASE64Decoder;

public class MessageFromBase64 extends AbstractDataMessage {

    public MessageFromBase64(int id, int index, String name, int type, Scheme scheme, String base64_msg) throws IOException {
        super(id, index, name, type, scheme);

        // The decoded bytes are wrapped without copying, and setData switches them to
        // little-endian.
        setData(ByteBuffer.wrap(new BASE64Decoder().decodeBuffer(base64_msg)));
    }
}
