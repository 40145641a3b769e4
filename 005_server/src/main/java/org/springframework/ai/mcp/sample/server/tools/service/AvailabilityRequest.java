/*
 * Tool input: a club id plus date and time, both as plain text.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record AvailabilityRequest(
		int clubId,
		String date,
		String time
) {}
