/*
 * Contract for the tool that lists the available credit types.
 */
package org.springframework.ai.mcp.sample.server.tools.creditos;

import java.util.List;

public interface CreditoToolService {
	List<TiposCreditos> credito_getTiposCreditos();
}
