/*
 * A court, identified by its number and its display name.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record Court(int courtId, String name) {}
