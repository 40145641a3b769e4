/*
 * Contract for the tool returning a client's fixed-term investment summaries.
 */
package org.springframework.ai.mcp.sample.server.tools.inversiones;

import java.util.List;

public interface InversionToolService {
	List<ResumenInversion> inversion_obtener(ObtenerInversionesRequest request);
}
