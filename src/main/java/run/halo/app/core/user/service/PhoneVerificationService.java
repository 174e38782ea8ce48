package run.halo.app.core.user.service;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Sends reset codes by SMS and keeps them in memory, keyed by an unguessable token.
 */
@Service
@RequiredArgsConstructor
public class PhoneVerificationService {

    private static final Duration CODE_TTL = Duration.ofMinutes(10);

    private final SecureRandom random = new SecureRandom();

    private final Map<String, CodeToken> codeTokens = new ConcurrentHashMap<>();

    private final UserService userService;

    private final SmsSender smsSender;

    /**
     * Returns a new token. When no user owns the phone, nothing is sent or kept, so the token
     * leads to the invalid-token redirect.
     */
    public Mono<String> sendVerificationCode(String phone) {
        // Token and code are drawn before the lookup, so a phone without a user still gets a token
        // of the same shape.
        var bytes = new byte[32];
        random.nextBytes(bytes);
        var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // %06d keeps leading zeros: 42 becomes "000042", so the code is always six digits.
        var code = String.format("%06d", random.nextInt(1_000_000));
        // An unknown phone gives an empty lookup, so flatMap is skipped and thenReturn still emits
        // the token.
        return userService.findUsernameByPhone(phone)
            .flatMap(username -> {
                // Expired tokens are dropped here, so the map only holds live ones.
                codeTokens.values().removeIf(t -> Instant.now().isAfter(t.getExpiresAt()));
                codeTokens.put(token,
                    new CodeToken(phone, code, username, Instant.now().plus(CODE_TTL)));
                return smsSender.send(phone, "Your password reset code is " + code);
            })
            .thenReturn(token);
    }

    /**
     * Empty when the token is unknown or expired.
     */
    public Mono<CodeToken> getCodeToken(String token) {
        // An expired entry stays in the map until the next send sweeps it out, so this filter
        // hides it.
        return Mono.justOrEmpty(codeTokens.get(token))
            .filter(codeToken -> Instant.now().isBefore(codeToken.getExpiresAt()));
    }

    public Mono<Void> removeCodeToken(String token) {
        // Nothing is removed until the returned Mono is subscribed.
        return Mono.fromRunnable(() -> codeTokens.remove(token));
    }

    @Getter
    @RequiredArgsConstructor
    public static class CodeToken {

        private final String phone;

        private final String code;

        private final String username;

        private final Instant expiresAt;
    }
}
