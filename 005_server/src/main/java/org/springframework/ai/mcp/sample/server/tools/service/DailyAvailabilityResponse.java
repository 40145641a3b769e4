/*
 * Daily result: one entry per club, each with that club's free times.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;

record DailyAvailabilityResponse(List<ClubAvailability> dailyAvailability) {}
