/*
 * Tool input holding only the date whose free slots are wanted.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record DailyAvailabilityRequest(
		String date
) {}
