package run.halo.app.core.user.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the outside SMS gateway, which is not part of this program: it writes the phone and
 * the text to the log instead of sending them.
 */
@Slf4j
@Component
class LoggingSmsSender implements SmsSender {

    @Override
    public Mono<Void> send(String phone, String text) {
        return Mono.fromRunnable(() -> log.info("SMS to {}: {}", phone, text));
    }
}
