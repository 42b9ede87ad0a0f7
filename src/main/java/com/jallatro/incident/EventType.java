package com.jallatro.incident;

/**
 * The type of a traffic event as reported by its source.
 */
public enum EventType {
	NA(-1);  // null=-1

	private final int id;

	EventType(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}
}
