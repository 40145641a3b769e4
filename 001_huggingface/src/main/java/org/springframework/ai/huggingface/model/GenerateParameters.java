/*
 * Holds the tuning options for a text generation request as a mutable bean that Jackson writes as
 * JSON with snake_case keys. Each option has a chainable method that sets it and returns the same
 * object, plus a getter and a setter. All three write the same field, so the last call wins. Null
 * fields are left out of the JSON, so the five Boolean fields with non-null defaults are sent
 * unless they are set to null. equals, hashCode and toString all cover the same fifteen fields.
 */
package org.springframework.ai.huggingface.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This applies to every field: a null value drops its key from the output instead of writing null,
 * so leaving an option at null means it is not sent.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)

public class GenerateParameters {
	/**
	 * The JSON name comes from this annotation, not from the field name, so renaming the Java
	 * field does not change the key best_of.
	 */
	@JsonProperty(value = "best_of")
	private Integer bestOf = null;

	/**
	 * This starts as true rather than null, so this key and details are written unless the caller
	 * sets them to null.
	 */
	@JsonProperty(value = "decoder_input_details")
	private Boolean decoderInputDetails = true;

	@JsonProperty(value = "details")
	private Boolean details = true;

	/**
	 * The false defaults here, on return_full_text and on watermark, are still written as false,
	 * because only null is omitted.
	 */
	@JsonProperty(value = "do_sample")
	private Boolean doSample = false;

	@JsonProperty(value = "max_new_tokens")
	private Integer maxNewTokens = null;

	@JsonProperty(value = "repetition_penalty")
	private Float repetitionPenalty = null;

	@JsonProperty(value = "return_full_text")
	private Boolean returnFullText = false;

	@JsonProperty(value = "seed")
	private Long seed = null;

	/**
	 * Null means there is no stop key at all; an empty list is not null and is written as an empty
	 * array.
	 */
	@JsonProperty(value = "stop")
	private List<String> stop = null;

	@JsonProperty(value = "temperature")
	private Float temperature = null;

	@JsonProperty(value = "top_k")
	private Integer topK = null;

	@JsonProperty(value = "top_p")
	private Float topP = null;

	@JsonProperty(value = "truncate")
	private Integer truncate = null;

	@JsonProperty(value = "typical_p")
	private Float typicalP = null;

	@JsonProperty(value = "watermark")
	private Boolean watermark = false;

	/**
	 * This fluent setter assigns the value and returns this so calls chain; for example, new
	 * GenerateParameters().bestOf(2).seed(42L) gives one object with both options set.
	 */
	public GenerateParameters bestOf(Integer bestOf) {

		this.bestOf = bestOf;
		return this;
	}

	/**
	 * Generate best_of sequences and return the one if the highest token logprobs.
	 *
	 * @return bestOf
	 **/

	@Schema(example = "1", description = "")

	public Integer getBestOf() {
		// Returns null when best_of is not being sent.
		return bestOf;
	}

	/**
	 * This setter writes the same field as bestOf(Integer) but returns nothing, so it cannot be
	 * chained.
	 */
	public void setBestOf(Integer bestOf) {
		this.bestOf = bestOf;
	}

	public GenerateParameters decoderInputDetails(Boolean decoderInputDetails) {

		this.decoderInputDetails = decoderInputDetails;
		return this;
	}

	/**
	 * Get decoderInputDetails
	 *
	 * @return decoderInputDetails
	 **/

	@Schema(description = "")

	public Boolean isDecoderInputDetails() {
		// The return type is the Boolean wrapper, so this can be null if it was set that way;
		// unboxing it into a boolean would then throw NullPointerException.
		return decoderInputDetails;
	}

	public void setDecoderInputDetails(Boolean decoderInputDetails) {
		this.decoderInputDetails = decoderInputDetails;
	}

	public GenerateParameters details(Boolean details) {

		this.details = details;
		return this;
	}

	/**
	 * Get details
	 *
	 * @return details
	 **/

	@Schema(description = "")

	public Boolean isDetails() {
		return details;
	}

	public void setDetails(Boolean details) {
		this.details = details;
	}

	public GenerateParameters doSample(Boolean doSample) {

		this.doSample = doSample;
		return this;
	}

	/**
	 * Activate logits sampling
	 *
	 * @return doSample
	 **/

	@Schema(example = "true", description = "")

	public Boolean isDoSample() {
		return doSample;
	}

	public void setDoSample(Boolean doSample) {
		this.doSample = doSample;
	}

	/**
	 * The type is a boxed Integer so that null can mean unset; passing null removes max_new_tokens
	 * from the JSON.
	 */
	public GenerateParameters maxNewTokens(Integer maxNewTokens) {

		this.maxNewTokens = maxNewTokens;
		return this;
	}

	/**
	 * Maximum number of generated tokens
	 *
	 * @return maxNewTokens
	 **/

	@Schema(description = "")

	public Integer getMaxNewTokens() {
		return maxNewTokens;
	}

	public void setMaxNewTokens(Integer maxNewTokens) {
		this.maxNewTokens = maxNewTokens;
	}

	public GenerateParameters repetitionPenalty(Float repetitionPenalty) {

		this.repetitionPenalty = repetitionPenalty;
		return this;
	}

	/**
	 * The parameter for repetition penalty. A value of 1.0 means no penalty.
	 *
	 * @return repetitionPenalty
	 **/

	@Schema(example = "1.03", description = "")

	public Float getRepetitionPenalty() {
		return repetitionPenalty;
	}

	public void setRepetitionPenalty(Float repetitionPenalty) {
		this.repetitionPenalty = repetitionPenalty;
	}

	public GenerateParameters returnFullText(Boolean returnFullText) {

		this.returnFullText = returnFullText;
		return this;
	}

	/**
	 * Get returnFullText
	 *
	 * @return returnFullText
	 **/

	@Schema(example = "false", description = "")

	public Boolean isReturnFullText() {
		return returnFullText;
	}

	public void setReturnFullText(Boolean returnFullText) {
		this.returnFullText = returnFullText;
	}

	/**
	 * The type is Long rather than Integer, so seeds beyond the int range can be stored.
	 */
	public GenerateParameters seed(Long seed) {

		this.seed = seed;
		return this;
	}

	/**
	 * Get seed
	 *
	 * @return seed
	 **/

	@Schema(description = "")

	public Long getSeed() {
		return seed;
	}

	public void setSeed(Long seed) {
		this.seed = seed;
	}

	/**
	 * Stores the caller's list object itself, not a copy, so later changes to that list, and later
	 * addStopItem calls, are shared with it.
	 */
	public GenerateParameters stop(List<String> stop) {

		this.stop = stop;
		return this;
	}

	/**
	 * Appends one stop string and creates the list on first use; for example,
	 * addStopItem("a").addStopItem("b") on a fresh object gives [a, b].
	 */
	public GenerateParameters addStopItem(String stopItem) {
		// Only a null list is replaced; a list supplied through stop or setStop is appended to
		// directly, and add throws if that list is unmodifiable.
		if (this.stop == null) {
			this.stop = new ArrayList<>();
		}
		this.stop.add(stopItem);
		return this;
	}

	/**
	 * Stop generating tokens if a member of `stop_sequences` is generated
	 *
	 * @return stop
	 **/

	@Schema(example = "[\"photographer\"]", description = "")

	public List<String> getStop() {
		return stop;
	}

	public void setStop(List<String> stop) {
		this.stop = stop;
	}

	public GenerateParameters temperature(Float temperature) {

		this.temperature = temperature;
		return this;
	}

	/**
	 * The value used to module the logits distribution.
	 *
	 * @return temperature
	 **/

	@Schema(example = "0.5", description = "")

	public Float getTemperature() {
		return temperature;
	}

	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}

	public GenerateParameters topK(Integer topK) {

		this.topK = topK;
		return this;
	}

	/**
	 * The number of highest probability vocabulary tokens to keep for top-k-filtering.
	 *
	 * @return topK
	 **/

	@Schema(example = "10", description = "")

	public Integer getTopK() {
		return topK;
	}

	public void setTopK(Integer topK) {
		this.topK = topK;
	}

	public GenerateParameters topP(Float topP) {

		this.topP = topP;
		return this;
	}

	/**
	 * If set to &amp;lt; 1, only the smallest set of most probable tokens with
	 * probabilities that add up to &#x60;top_p&#x60; or higher are kept for generation.
	 *
	 * @return topP
	 **/

	@Schema(example = "0.95", description = "")

	public Float getTopP() {
		return topP;
	}

	public void setTopP(Float topP) {
		this.topP = topP;
	}

	public GenerateParameters truncate(Integer truncate) {

		this.truncate = truncate;
		return this;
	}

	/**
	 * Truncate inputs tokens to the given size
	 *
	 * @return truncate
	 **/

	@Schema(description = "")

	public Integer getTruncate() {
		return truncate;
	}

	public void setTruncate(Integer truncate) {
		this.truncate = truncate;
	}

	public GenerateParameters typicalP(Float typicalP) {

		this.typicalP = typicalP;
		return this;
	}

	/**
	 * Typical Decoding mass.
	 *
	 * @return typicalP
	 **/

	@Schema(example = "0.95", description = "")

	public Float getTypicalP() {
		return typicalP;
	}

	public void setTypicalP(Float typicalP) {
		this.typicalP = typicalP;
	}

	public GenerateParameters watermark(Boolean watermark) {

		this.watermark = watermark;
		return this;
	}

	/**
	 * Watermarking
	 *
	 * @return watermark
	 **/

	@Schema(example = "true", description = "")

	public Boolean isWatermark() {
		return watermark;
	}

	public void setWatermark(Boolean watermark) {
		this.watermark = watermark;
	}

	/**
	 * Two objects are equal only when all fifteen option fields match.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// The match must be on the exact class, so a subclass instance is never equal to a plain
		// GenerateParameters, even with identical fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GenerateParameters generateParameters = (GenerateParameters) o;
		// Objects.equals treats two nulls as equal and compares Float values through Float.equals,
		// so 0.0f and -0.0f differ while NaN matches NaN.
		return Objects.equals(this.bestOf, generateParameters.bestOf)
				&& Objects.equals(this.decoderInputDetails, generateParameters.decoderInputDetails)
				&& Objects.equals(this.details, generateParameters.details)
				&& Objects.equals(this.doSample, generateParameters.doSample)
				&& Objects.equals(this.maxNewTokens, generateParameters.maxNewTokens)
				&& Objects.equals(this.repetitionPenalty, generateParameters.repetitionPenalty)
				&& Objects.equals(this.returnFullText, generateParameters.returnFullText)
				&& Objects.equals(this.seed, generateParameters.seed)
				&& Objects.equals(this.stop, generateParameters.stop)
				&& Objects.equals(this.temperature, generateParameters.temperature)
				&& Objects.equals(this.topK, generateParameters.topK)
				&& Objects.equals(this.topP, generateParameters.topP)
				&& Objects.equals(this.truncate, generateParameters.truncate)
				&& Objects.equals(this.typicalP, generateParameters.typicalP)
				&& Objects.equals(this.watermark, generateParameters.watermark);
	}

	/**
	 * Hashes the same fields that equals compares, so equal objects get equal hashes; a field
	 * added to one method must be added to the other.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(bestOf, decoderInputDetails, details, doSample, maxNewTokens, repetitionPenalty,
				returnFullText, seed, stop, temperature, topK, topP, truncate, typicalP, watermark);
	}

	@Override
	public String toString() {

		// Builds a multi-line dump with one "name: value" line per field between a class header
		// and a closing brace.
		StringBuilder sb = new StringBuilder();
		sb.append("class GenerateParameters {\n");

		// Each value goes through toIndentedString, so its own line breaks stay aligned under the
		// four-space field indent.
		sb.append("    bestOf: ").append(toIndentedString(bestOf)).append("\n");
		sb.append("    decoderInputDetails: ").append(toIndentedString(decoderInputDetails)).append("\n");
		sb.append("    details: ").append(toIndentedString(details)).append("\n");
		sb.append("    doSample: ").append(toIndentedString(doSample)).append("\n");
		sb.append("    maxNewTokens: ").append(toIndentedString(maxNewTokens)).append("\n");
		sb.append("    repetitionPenalty: ").append(toIndentedString(repetitionPenalty)).append("\n");
		sb.append("    returnFullText: ").append(toIndentedString(returnFullText)).append("\n");
		sb.append("    seed: ").append(toIndentedString(seed)).append("\n");
		sb.append("    stop: ").append(toIndentedString(stop)).append("\n");
		sb.append("    temperature: ").append(toIndentedString(temperature)).append("\n");
		sb.append("    topK: ").append(toIndentedString(topK)).append("\n");
		sb.append("    topP: ").append(toIndentedString(topP)).append("\n");
		sb.append("    truncate: ").append(toIndentedString(truncate)).append("\n");
		sb.append("    typicalP: ").append(toIndentedString(typicalP)).append("\n");
		sb.append("    watermark: ").append(toIndentedString(watermark)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except for
	 * the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		// Null prints as the literal text null instead of causing a NullPointerException on
		// toString.
		if (o == null) {
			return "null";
		}
		// Adds four spaces only after each newline, so the first line keeps no indent; for
		// example, "x\ny" becomes "x\n    y".
		return o.toString().replace("\n", "\n    ");
	}

}
