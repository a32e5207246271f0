package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class TnCommitMessage extends  Message{

    /**
     * Private constructor, so no other class creates one directly. The type is always MSG_TN_COMMIT.
     */
    private TnCommitMessage()
    {
        super(MessageType.MSG_TN_COMMIT);
    }

}
