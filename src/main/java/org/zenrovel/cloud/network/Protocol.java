/*
 * Holds one immutable protocol name. Equality and hashing use only that name, so equal names match
 * in sets and maps, and a null name equals only another null name.
 */
package org.zenrovel.cloud.network;

import java.io.Serializable;

/**
 * One entry of a ProtocolStack: a detected or configured protocol, identified by its name.
 */
public class Protocol implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public Protocol(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Protocol))
			return false;
		String o = ((Protocol) obj).name;
		return name == null ? o == null : name.equals(o);
	}

	@Override
	public String toString() {
		return name;
	}
}
