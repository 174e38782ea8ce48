package run.halo.app.core.user.service;

import lombok.RequiredArgsConstructor;

import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Reads and updates rows of the users table.
 */
@Service
@RequiredArgsConstructor
public class UserService {

    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    private final DatabaseClient databaseClient;

    /**
     * Finds the user that owns the phone. Only the last 11 digits are compared, so a +86 or 0086
     * prefix on either side still matches.
     */
    public Mono<String> findUsernameByPhone(String phone) {
        // The phone must have at least 11 characters, or substring throws before the query runs.
        // When no row matches, first() is empty; when several match, it takes one.
        return databaseClient.sql("SELECT username FROM users WHERE RIGHT(phone, 11) = :phone")
            .bind("phone", phone.substring(phone.length() - 11))
            .map(row -> row.get("username", String.class))
            .first();
    }

    public Mono<Long> updateWithRawPassword(String username, String rawPassword) {
        // BCrypt salts each call anew, so the same raw password gives a different stored hash.
        return databaseClient.sql("UPDATE users SET password = :password WHERE username = :username")
            .bind("password", passwordEncoder.encode(rawPassword))
            .bind("username", username)
            .fetch()
            .rowsUpdated();
    }
}
