package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class OpenMessage  extends Message {

    /**
     * Private constructor, so no other class creates one directly. The type is always MSG_OPEN.
     */
    private OpenMessage()
    {
        super(MessageType.MSG_OPEN);
    }

}
