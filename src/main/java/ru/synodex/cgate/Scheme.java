/*
 * Holds a message scheme: its type, feature flags and message descriptors, with lookups by name
 * and by position. The package-private constructor leaves every field at its default;
 * Publisher.getScheme passes a new instance to CGateImpl.pub_newscheme and returns it only on OK.
 * Until messages are set, getMessage and getMessageIndex throw NullPointerException.
 */
package ru.synodex.cgate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.synodex.cgate.impl.CGateImpl;

public class Scheme {
	private long ref;

	private long type;

	private long features;

	private MessageDesc[] messageDescs;
	
	private Map<String, MessageDesc> messagesByName;
	
	Scheme() {
	}

	public long getType() {
		return type;
	}
	
	private void setRef(long ref) {
		this.ref = ref;
	}

	private void setType(long value) {
		type = value;
	}

	private void setFeatures(long features) {
		this.features = features;
	}

	/**
	 * With duplicate names the map keeps the last descriptor, while getMessageIndex returns the
	 * first matching position.
	 */
	private void setMessages(MessageDesc[] values) {
		messageDescs = values;
		messagesByName = new HashMap<String, MessageDesc>();
		for (MessageDesc desc: messageDescs) {
			messagesByName.put(desc.getName(), desc);
		}
	}

	public long getFeatures() {
		return features;
	}

	public MessageDesc[] getMessages() {
		return messageDescs;
	}
	
	public MessageDesc getMessage (String name) {
		return messagesByName.get(name);
	}
	
	public String toString() {
		return "Scheme [type=" + type + ", features=" + features
				+ ", messageDescs=" + Arrays.toString(messageDescs) + "]";
	}

	/**
	 * Resolved natively through the scheme handle ref.
	 */
	String getStringDesc(String name) {
		return CGateImpl.scheme_getstr(ref, name);
	}

	public int getMessageIndex(String msgName) {
		for (int i = 0; i<messageDescs.length; i++) {
			if (messageDescs[i].getName().equals(msgName))
				return i;
		}
		return CGate.CG_INDEX_INVALID;
	}
}
