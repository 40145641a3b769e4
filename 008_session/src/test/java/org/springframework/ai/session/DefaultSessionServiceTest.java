/*
 * Exercises DefaultSessionService against a real InMemorySessionRepository, which is shared by
 * every service a test builds. The tests cover versioned appends, filtering and filter merging,
 * expiry under fixed clocks, the system-message setting and trigger-gated compaction. The helpers
 * build plain events and extract message texts for order-sensitive assertions.
 */
package org.springframework.ai.session;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

class DefaultSessionServiceTest {

	final InMemorySessionRepository repository = new InMemorySessionRepository();

	SessionEvent event(String session, Message message) {
		return SessionEvent.builder().sessionId(session).message(message).build();
	}

	/**
	 * Assumes every event carries a message, which holds for all events these tests create.
	 */
	List<String> texts(List<SessionEvent> events) {
		return events.stream().map(e -> e.getMessage().getText()).toList();
	}

	@Test
	void versionedAppendIsRefusedOnceTheLogChanged() {
		var service = DefaultSessionService.builder().sessionRepository(this.repository).build();
		service.findOrCreate(new CreateSessionRequest("s", null, Map.of(), null));
		// findOrCreate saves the session without touching the event version, so the version here
		// is 0.
		long version = service.getEventVersion("s");
		service.appendEvent(event("s", new UserMessage("one")));
		// Appending "one" raised the version to 1, so the stale 0 is refused and "late" is never
		// written.
		assertThat(service.appendEvents("s", List.of(event("s", new UserMessage("late"))), version)).isFalse();
		// With the current version 1 the batch is written, and the log reads one, two.
		assertThat(service.appendEvents("s", List.of(event("s", new UserMessage("two"))), service.getEventVersion("s")))
			.isTrue();
		assertThat(texts(service.getEvents("s", EventFilter.all()))).containsExactly("one", "two");
	}

	@Test
	void filtersByTypeSyntheticActiveAndLastN() {
		var service = DefaultSessionService.builder().sessionRepository(this.repository).build();
		service.appendEvent(event("s", new UserMessage("u1")));
		service.appendEvent(event("s", new AssistantMessage("a1")));
		service.appendEvent(event("s", new UserMessage("u2")).mutate().synthetic(true).build());
		service.appendEvent(event("s", new UserMessage("u3")).mutate().active(false).build());
		service.appendEvent(event("s", new UserMessage("u4")));
		// u2 is synthetic, u3 is inactive and a1 is an assistant message, so only u1 and u4 pass.
		assertThat(texts(service.getEvents("s", EventFilter.builder().messageTypes(Set.of(MessageType.USER))
			.excludeSynthetic(true).activeView(true).build()))).containsExactly("u1", "u4");
		// The active view drops only u3, leaving u1, a1, u2, u4, and the last two of those are u2
		// and u4.
		assertThat(texts(service.getEvents("s", EventFilter.active().toBuilder().lastN(2).build())))
			.containsExactly("u2", "u4");
		// Merging intersects the types down to ASSISTANT and takes the narrower window, last 1. a1
		// is the only assistant event.
		EventFilter merged = EventFilter.builder().lastN(3).messageTypes(Set.of(MessageType.USER, MessageType.ASSISTANT))
			.build()
			.merge(EventFilter.builder().lastN(1).messageTypes(Set.of(MessageType.ASSISTANT)).build());
		assertThat(texts(service.getEvents("s", merged))).containsExactly("a1");
	}

	@Test
	void expiredSessionStartsAfreshAndSystemMessagesFollowTheSetting() {
		var now = Instant.parse("2027-01-01T00:00:00Z");
		var service = DefaultSessionService.builder().sessionRepository(this.repository)
			.defaultTimeToLive(Duration.ofMinutes(30))
			.allowSystemMessages(false)
			.clock(Clock.fixed(now, ZoneOffset.UTC))
			.build();
		Session first = service.findOrCreate(new CreateSessionRequest("s", "u", Map.of(), null));
		// The request gives no lifetime, so the 30 minute default sets expiry at now plus 30
		// minutes.
		assertThat(first.expiresAt()).isEqualTo(now.plus(Duration.ofMinutes(30)));
		service.appendEvent(event("s", new UserMessage("hello")));
		// The system message is refused, while "hello" was stored.
		assertThatIllegalArgumentException().isThrownBy(() -> service.appendEvent(event("s", new SystemMessage("be brief"))));
		// At the same fixed instant the session is not expired, so the stored record comes back
		// equal.
		assertThat(service.findOrCreate(new CreateSessionRequest("s", "u", Map.of(), null))).isEqualTo(first);

		// A second service over the same repository, with its clock one hour later and no default
		// lifetime. To it the 30 minute session has expired.
		var later = DefaultSessionService.builder().sessionRepository(this.repository)
			.clock(Clock.fixed(now.plus(Duration.ofHours(1)), ZoneOffset.UTC))
			.build();
		// The expired session is deleted and replaced by one created at the later instant, so it
		// differs from first.
		assertThat(later.findOrCreate(new CreateSessionRequest("s", "u", Map.of(), null))).isNotEqualTo(first);
		// Deleting the expired session removed "hello", so the new log is empty.
		assertThat(later.getEvents("s", EventFilter.all())).isEmpty();
		// The replacement has no expiry, so no id is listed even a day later.
		assertThat(this.repository.findExpiredSessionIds(now.plus(Duration.ofDays(1)))).isEmpty();
	}

	@Test
	void compactionRunsOnlyWhenTriggered() {
		var service = DefaultSessionService.builder().sessionRepository(this.repository).build();
		for (String text : List.of("a", "b", "c")) {
			service.appendEvent(event("s", new UserMessage(text)));
		}
		// Three events fail size > 3, so the strategy that would empty the log never runs.
		assertThat(service.compact("s", events -> events.size() > 3, events -> List.of())).isFalse();
		// size >= 3 triggers compaction. The strategy keeps the last event, and the replace
		// succeeds because the version was read in the same call.
		assertThat(service.compact("s", events -> events.size() >= 3,
				events -> events.subList(events.size() - 1, events.size())))
			.isTrue();
		assertThat(texts(service.getEvents("s", EventFilter.all()))).containsExactly("c");
	}

}
