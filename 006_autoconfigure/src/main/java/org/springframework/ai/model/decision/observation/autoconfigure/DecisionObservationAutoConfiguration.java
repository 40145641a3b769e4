/*
 * Registers a decision-model observation handler that records metrics into the application's
 * MeterRegistry, but only when DecisionModel is on the classpath and a MeterRegistry bean exists.
 * Ordering after the composite meter registry auto-configuration lets that registry bean already
 * be defined when the bean condition is checked.
 */
package org.springframework.ai.model.decision.observation.autoconfigure;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.ai.decision.DecisionModel;
import org.springframework.ai.decision.observation.DecisionModelMeterObservationHandler;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Auto-configuration for decision model observation infrastructure.
 *
 */
@AutoConfiguration(afterName = "org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration")
@ConditionalOnClass(DecisionModel.class)
public class DecisionObservationAutoConfiguration {

	/**
	 * Backs off when the application defines its own handler of this type.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnBean(MeterRegistry.class)
	DecisionModelMeterObservationHandler decisionModelMeterObservationHandler(ObjectProvider<MeterRegistry> meterRegistry) {
		// getObject resolves a single registry; the bean condition guarantees at least one, and
		// several candidates need a primary one.
		return new DecisionModelMeterObservationHandler(meterRegistry.getObject());
	}

}
