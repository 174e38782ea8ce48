package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

/**
 * Sends a text message to a phone.
 */
public interface SmsSender {

    Mono<Void> send(String phone, String text);
}
