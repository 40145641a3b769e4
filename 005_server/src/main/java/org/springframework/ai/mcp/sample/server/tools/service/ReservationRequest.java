package org.springframework.ai.mcp.sample.server.tools.service;

/**
 * Club and court are referenced by numeric id.
 */
record ReservationRequest(
		int clubId,
		int courtId,
		String date,
		String time,
		UserInfo userInfo
) {
}
