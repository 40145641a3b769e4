/*
 * One club's free start times for a day, as text like "18:00".
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;

record ClubAvailability(int clubId, String clubName, List<String> availableTimes) {}
