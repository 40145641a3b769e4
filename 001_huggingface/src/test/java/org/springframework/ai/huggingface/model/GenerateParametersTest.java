/*
 * Checks how Jackson writes and reads GenerateParameters: options that were set appear under
 * snake_case keys, unset options are left out, and reading the JSON back gives an equal object.
 */
package org.springframework.ai.huggingface.model;

import java.util.Map;

import org.junit.jupiter.api.Test;
import tools.jackson.databind.json.JsonMapper;

import static org.assertj.core.api.Assertions.assertThat;

class GenerateParametersTest {

	private final JsonMapper mapper = JsonMapper.builder().build();

	@Test
	void writesSnakeCaseKeysWithoutUnsetOptionsAndReadsBack() {
		GenerateParameters params = new GenerateParameters().maxNewTokens(64).topP(0.9f).addStopItem("\n\n");
		String json = mapper.writeValueAsString(params);
		assertThat(mapper.readValue(json, Map.class)).containsOnlyKeys("decoder_input_details", "details", "do_sample",
				"return_full_text", "watermark", "max_new_tokens", "top_p", "stop");
		// A fresh instance still writes the five flag keys, so these are written whatever their
		// value, while the other keys appear only once set.
		assertThat(mapper.readValue(mapper.writeValueAsString(new GenerateParameters()), Map.class))
			.containsOnlyKeys("decoder_input_details", "details", "do_sample", "return_full_text", "watermark");
		assertThat(mapper.readValue(json, GenerateParameters.class)).isEqualTo(params);
	}

}
