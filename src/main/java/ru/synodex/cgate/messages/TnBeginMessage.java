package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class TnBeginMessage extends Message {

    /**
     * Private constructor, so no other class creates one directly. The type is always MSG_TN_BEGIN.
     */
    private TnBeginMessage()
    {
        super(MessageType.MSG_TN_BEGIN);
    }

}
