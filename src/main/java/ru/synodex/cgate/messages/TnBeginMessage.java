package ru.synodex.cgate.messages;

public class TnBeginMessage extends Message {

    /**
     * Private constructor, so no other class creates one directly. The type is always 512.
     */
    private TnBeginMessage()
    {
        super(512);
    }

}
