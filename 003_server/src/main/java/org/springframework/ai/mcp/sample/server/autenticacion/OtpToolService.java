/*
 * Contract for the two OTP tools: generate a code, then validate it.
 */
package org.springframework.ai.mcp.sample.server.autenticacion;

public interface OtpToolService {
	 OtpResponse otp_generate(GenerateOtpRequest request) throws Exception;

	 OtpResponse otp_validate(ValidateOtpRequest request) throws Exception;
}
