/*
 * Drives the phone password reset pages over HTTP against an in-memory H2 database, with both
 * limiters raised to 1000 so repeated calls in one test never get 429. Before every test the user
 * alice is seeded. Several tests post a phone, take the token from the redirect, and read the
 * six-digit code straight from PhoneVerificationService, since the SMS text only goes to the
 * sender. The tests then check page text, redirects to the invalid-token address, the stored
 * bcrypt hash, and whether the token survives.
 */
package run.halo.app.security.preauth;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.core.user.service.PhoneVerificationService;

/**
 * Entry 0 is phone and entry 1 is email, so the phone pages should offer only the email link.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///endpoint;DB_CLOSE_DELAY=-1",
    "resilience4j.ratelimiter.configs.send-password-reset-sms.limitForPeriod=1000",
    "resilience4j.ratelimiter.configs.password-reset-verification.limitForPeriod=1000",
    "halo.security.password-reset-methods[0].name=phone",
    "halo.security.password-reset-methods[0].href=/password-reset/phone",
    "halo.security.password-reset-methods[1].name=email",
    "halo.security.password-reset-methods[1].href=/password-reset/email"})
class PreAuthPhonePasswordResetEndpointTest {

    static final String INVALID = "/password-reset/phone?error=invalid_reset_token";

    @Autowired
    WebTestClient client;

    @Autowired
    DatabaseClient db;

    @Autowired
    PhoneVerificationService phoneVerificationService;

    @BeforeEach
    void addUser() {
        // DB_CLOSE_DELAY=-1 keeps the database alive across tests, so MERGE keyed on username
        // updates the existing row instead of failing on a duplicate, putting back the seeded
        // phone and password.
        db.sql("MERGE INTO users KEY(username) VALUES ('alice', '13812345678', 'old')")
            .then().block();
    }

    String sendCode(String phone) {
        // A good send answers 302, and the token is the last path segment:
        // /password-reset/phone/abc gives abc.
        var location = client.post().uri("/password-reset/phone")
            .body(BodyInserters.fromFormData("phone", phone))
            .exchange()
            .expectStatus().isFound()
            .returnResult(Void.class).getResponseHeaders().getLocation().toString();
        assertThat(location).startsWith("/password-reset/phone/");
        return location.substring("/password-reset/phone/".length());
    }

    String body(WebTestClient.ResponseSpec response) {
        return response.expectBody(String.class).returnResult().getResponseBody();
    }

    WebTestClient.ResponseSpec reset(String token, String password, String confirm, String code) {
        return client.post().uri("/password-reset/phone/" + token)
            .body(BodyInserters.fromFormData("password", password)
                .with("confirmPassword", confirm).with("code", code))
            .exchange();
    }

    @Test
    void sendPageListsOtherMethodsAndReportsAnInvalidLink() {
        // Expects the email link but not the phone link, which matches getOtherAvailableMethods
        // dropping the method named phone.
        var page = body(client.get().uri("/password-reset/phone").exchange().expectStatus().isOk());
        assertThat(page).contains("href=\"/password-reset/email\"")
            .doesNotContain("href=\"/password-reset/phone\"").doesNotContain("invalid");
        assertThat(body(client.get().uri(INVALID).exchange())).contains("invalid");
    }

    @Test
    void sendKeepsACodeForTheUserOfAPrefixedPhone() {
        // The +86 prefix still finds alice because findUsernameByPhone compares only the last 11
        // digits.
        var codeToken = phoneVerificationService.getCodeToken(sendCode("+8613812345678")).block();
        assertThat(codeToken.getUsername()).isEqualTo("alice");
        assertThat(codeToken.getCode()).matches("\\d{6}");
        // A phone without a user gets a token that leads nowhere.
        assertThat(phoneVerificationService.getCodeToken(sendCode("13900000000")).block()).isNull();
    }

    @Test
    void sendRejectsBlankAndMalformedPhones() {
        // An empty phone and one starting with 12 both get 400 with the same message.
        for (var phone : new String[] {"", "12812345678"}) {
            assertThat(body(client.post().uri("/password-reset/phone")
                .body(BodyInserters.fromFormData("phone", phone))
                .exchange().expectStatus().isBadRequest()))
                .contains("Enter an 11-digit mobile phone number");
        }
    }

    @Test
    void resetPageShowsTheMaskedPhone() {
        var token = sendCode("13812345678");
        // The page shows the form from maskMobilePhone and never the full number.
        assertThat(body(client.get().uri("/password-reset/phone/" + token).exchange()
            .expectStatus().isOk())).contains("138****5678").doesNotContain("13812345678");
    }

    @Test
    void unknownTokenRedirectsToTheSendPage() {
        // GET and POST with an unknown token both redirect to INVALID.
        client.get().uri("/password-reset/phone/unknown").exchange()
            .expectStatus().isFound().expectHeader().location(INVALID);
        reset("unknown", "secret1", "secret1", "123456")
            .expectStatus().isFound().expectHeader().location(INVALID);
    }

    @Test
    void resetStoresTheEncodedPasswordAndDropsTheToken() {
        var token = sendCode("13812345678");
        // Reads the code the SMS would carry, which the test has no other way to see.
        var code = phoneVerificationService.getCodeToken(token).block().getCode();
        // A good reset redirects to the login page with the password_reset flag.
        reset(token, "new!Pass1", "new!Pass1", code)
            .expectStatus().isFound().expectHeader().location("/login?password_reset");
        var stored = db.sql("SELECT password FROM users WHERE username = 'alice'")
            .map(row -> row.get("password", String.class)).one().block();
        // Each bcrypt encode uses a new salt, so the hash is checked with matches instead of
        // comparing strings.
        assertThat(new BCryptPasswordEncoder().matches("new!Pass1", stored)).isTrue();
        // After success getCodeToken finds nothing for the token.
        assertThat(phoneVerificationService.getCodeToken(token).block()).isNull();
    }

    @Test
    void resetRejectsBadFormsAndAWrongCode() {
        var token = sendCode("13812345678");
        var code = phoneVerificationService.getCodeToken(token).block().getCode();
        // Picks a code that differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        var wrongCode = code.equals("000000") ? "111111" : "000000";
        // Later cases send the real code, so only the password rule, the mismatch, or the code
        // itself is at fault.
        assertThat(body(reset(token, "", "", "").expectStatus().isBadRequest()))
            .contains("must not be blank");
        assertThat(body(reset(token, "has space", "has space", code)
            .expectStatus().isBadRequest())).contains("may use only letters");
        assertThat(body(reset(token, "secret1", "secret2", code)
            .expectStatus().isBadRequest())).contains("do not match");
        assertThat(body(reset(token, "secret1", "secret1", wrongCode)
            .expectStatus().isBadRequest())).contains("The code is wrong");
        // None of these used up the token.
        assertThat(phoneVerificationService.getCodeToken(token).block()).isNotNull();
    }
}
