package org.springframework.ai.mcp.sample.server.tools.inversiones;

/**
 * Resumen de una inversión, expuesto por el MCP.
 * @param numeroCuentaOfuscado Número de la cuenta/póliza de inversión ofuscado.
 * @param montoInvertido El capital total invertido.
 * @param tasaInteresPorcentual Tasa de interés anual en formato porcentaje.
 * @param fechaVencimiento La fecha de vencimiento en formato legible.
 * @param interesesAcumulados El total de intereses ganados hasta la fecha de consulta.
 */
record ResumenInversion(String numeroCuentaOfuscado, double montoInvertido, double tasaInteresPorcentual, String fechaVencimiento, double interesesAcumulados) { }
