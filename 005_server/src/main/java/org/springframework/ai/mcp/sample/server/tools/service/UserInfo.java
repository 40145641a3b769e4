/*
 * The booking person's contact and identity data. Only name is read here.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record UserInfo(String name, String email, String phone, String identification) {}
