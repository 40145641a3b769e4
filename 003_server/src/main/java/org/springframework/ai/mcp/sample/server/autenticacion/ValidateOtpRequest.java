package org.springframework.ai.mcp.sample.server.autenticacion;

/** Dto de request **/
record ValidateOtpRequest(String identificacion, String primer_nombre, String otp) { }
