package ru.synodex.cgate.messages;

public class TnCommitMessage extends  Message{

    /**
     * Private constructor, so no other class creates one directly. The type is always 528.
     */
    private TnCommitMessage()
    {
        super(528);
    }

}
