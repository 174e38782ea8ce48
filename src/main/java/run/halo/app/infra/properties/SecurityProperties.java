package run.halo.app.infra.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Security settings, under the "halo.security" prefix.
 */
@Data
@ConfigurationProperties("halo.security")
public class SecurityProperties {

    /**
     * The ways a user can reset a password.
     */
    private List<PasswordResetMethod> passwordResetMethods = new ArrayList<>();

    /**
     * Bound from password-reset-methods[n].name and .href, kept in order of n.
     */
    @Data
    public static class PasswordResetMethod {

        private String name;

        private String href;
    }
}
