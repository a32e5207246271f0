package ru.synodex.cgate.messages;

public class OpenMessage  extends Message {

    /**
     * Private constructor, so no other class creates one directly. The type is always 256.
     */
    private OpenMessage()
    {
        super(256);
    }

}
