package com.miderel.apps.mpa.model.program;

/**
 * Describes a program + pad ID, used when querying slot assignment
 * 
 *
 */
public final class PadAssignment {
	private final Program program;
	private final int pad;
	public PadAssignment(Program program, int pad) {
		this.program = program;
		this.pad = pad;
	}
	
	public Program getProgram() {
		return program;
	}
	
	public int getPad() {
		return pad;
	}
}
