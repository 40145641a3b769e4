/*
 * Holds a credit type's name, description and stiker value, which the catalogue leaves null.
 */
package org.springframework.ai.mcp.sample.server.tools.creditos;

record TiposCreditos(String credito,String descripcion,String stiker) {}
