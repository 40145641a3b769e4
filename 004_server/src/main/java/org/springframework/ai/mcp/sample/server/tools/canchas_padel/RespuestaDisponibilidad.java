/*
 * Courts list returned for one club, date and start time; possibly empty.
 */
package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import java.util.List;

record RespuestaDisponibilidad(List<Cancha> canchasDisponibles) {}
