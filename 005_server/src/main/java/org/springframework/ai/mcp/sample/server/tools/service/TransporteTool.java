package org.springframework.ai.mcp.sample.server.tools.service;

/**
 * Interfaz que define las herramientas de integración con FastAPI del dominio de transporte.
 */
public interface TransporteTool {

	// ----------------------------------------------------------------------
	// 2. Transportista y Vehículo
	// ----------------------------------------------------------------------

	/**
	 * Registra un nuevo transportista junto con su vehículo principal en la base de datos.
	 */
	TransportistaResponse registerNewTransporter(Transportista newTransporter, Vehiculo newVehiculo);

	// ----------------------------------------------------------------------
	// 3. Órdenes de Transporte
	// ----------------------------------------------------------------------

	/**
	 * Crea una nueva orden de transporte en el sistema.
	 */
	OrdenResponse registerNewOrder(newOrderRequest orden);

}
