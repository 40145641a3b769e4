/*
 * Tool result listing the courts reported free for the requested slot.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;

record AvailabilityResponse(List<Court> availableCourts) {}
