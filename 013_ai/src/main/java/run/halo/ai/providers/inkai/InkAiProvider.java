/*
 * An empty Spring component with no fields and no methods.
 */
package run.halo.ai.providers.inkai;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class InkAiProvider {}
