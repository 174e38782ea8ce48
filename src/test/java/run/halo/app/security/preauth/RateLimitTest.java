/*
 * Checks that sending, opening the reset page and verifying each answer 429 once limitForPeriod is
 * set to 1. Each test makes one allowed call that gets 302 and then a second that is refused.
 */
package run.halo.app.security.preauth;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * Each limiter allows one request per minute here; every test draws on its own limiter.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///limits;DB_CLOSE_DELAY=-1",
    "resilience4j.ratelimiter.configs.send-password-reset-sms.limitForPeriod=1",
    "resilience4j.ratelimiter.configs.password-reset-verification.limitForPeriod=1"})
class RateLimitTest {

    @Autowired
    WebTestClient client;

    // Posts a well-formed phone that no test seeds, so an allowed send still redirects while no
    // code is kept.
    WebTestClient.ResponseSpec send() {
        return client.post().uri("/password-reset/phone")
            .body(BodyInserters.fromFormData("phone", "13900000000")).exchange();
    }

    WebTestClient.ResponseSpec verify() {
        // Uses an unknown token, so an allowed verify redirects and never needs a real code.
        return client.post().uri("/password-reset/phone/unknown")
            .body(BodyInserters.fromFormData("password", "secret1")
                .with("confirmPassword", "secret1").with("code", "123456"))
            .exchange();
    }

    @Test
    void sendPastTheLimitKeepsThePhone() {
        send().expectStatus().isFound();
        // The refused send renders the form again, keeping the entered phone in its value
        // attribute.
        assertThat(send().expectStatus().isEqualTo(429).expectBody(String.class)
            .returnResult().getResponseBody())
            .contains("Too many requests").contains("value=\"13900000000\"");
    }

    @Test
    void resetPagePastTheLimit() {
        client.get().uri("/password-reset/phone/unknown").exchange().expectStatus().isFound();
        client.get().uri("/password-reset/phone/unknown").exchange().expectStatus().isEqualTo(429);
    }

    @Test
    void verifyPastTheLimit() {
        verify().expectStatus().isFound();
        verify().expectStatus().isEqualTo(429);
    }
}
