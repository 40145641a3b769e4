/*
 * Holds two fixed message-text constants as public static strings.
 */
package org.springframework.ai.mcp.sample.server.utils;

public class StickersUtils {
	public static final String MENSAJE_ELIMINADO =  "ESTE MENSAJE SE HA ELIMINADO";
	public static final String CHAT_CERRADO_TSA =  "POR FAVOR CALIFICA ESTA CONVERSACI";
}
