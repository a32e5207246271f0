/*
 * Decodes base64 text with the MIME decoder, which skips line separators, and uses the bytes as
 * little-endian message data for scheme-driven field access.
 */
package ru.synodex.cgate.messages;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.synodex.cgate.Scheme;

import java.util.Base64;

public class MessageFromBase64 extends AbstractDataMessage {

    public MessageFromBase64(int id, int index, String name, int type, Scheme scheme, String base64_msg) throws IOException {
        super(id, index, name, type, scheme);

        setData(ByteBuffer.wrap(Base64.getMimeDecoder().decode(base64_msg)));
    }
}
