/*
 * Serializes Hugging Face generation parameters to JSON with Jackson, reads them back and checks
 * equality. It then applies a bearer Authentication to empty query and header maps and prints the
 * Authorization header.
 */
package examples;

import org.springframework.ai.huggingface.invoker.auth.Authentication;
import org.springframework.ai.huggingface.model.GenerateParameters;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import tools.jackson.databind.json.JsonMapper;

/** Generation options to JSON and back, and an auth hook applied to a request's maps. */
public class HuggingfaceExample {

	public static void main(String[] args) {
		JsonMapper mapper = JsonMapper.builder().build();
		// Two stop items are added in order; equals after the round trip holds only if every set
		// field survives.
		GenerateParameters params = new GenerateParameters().maxNewTokens(128)
			.temperature(0.7f)
			.topK(40)
			.addStopItem("</s>")
			.addStopItem("User:");
		String json = mapper.writeValueAsString(params);
		System.out.println("JSON: " + json);
		System.out.println("read back equal: " + params.equals(mapper.readValue(json, GenerateParameters.class)));

		// The lambda ignores the query map and sets the token from the first argument, or
		// demo-token when none is given.
		Authentication bearer = (query, headers) -> headers.setBearerAuth(args.length > 0 ? args[0] : "demo-token");
		MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
		HttpHeaders headers = new HttpHeaders();
		bearer.applyToParams(query, headers);
		// setBearerAuth stores "Bearer " plus the token, so this prints "Bearer demo-token" by
		// default.
		System.out.println("Authorization: " + headers.getFirst(HttpHeaders.AUTHORIZATION));
	}

}
