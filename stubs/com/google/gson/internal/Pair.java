/*
 * Two-field pair whose equality and hash come from both fields by Objects.equals and Objects.hash,
 * so null fields are allowed.
 */
package com.google.gson.internal;

import java.util.Objects;

/**
 * Stand-in for a class missing from the served gson jars (PortBinder and SRv6Router import it):
 * an immutable pair usable as a map key.
 */
public final class Pair<FIRST, SECOND> {

	public final FIRST first;
	public final SECOND second;

	public Pair(FIRST first, SECOND second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
