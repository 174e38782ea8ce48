package run.halo.app.security.preauth;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.infra.properties.SecurityProperties;

/**
 * Gives the configured password reset methods.
 */
@Component
@RequiredArgsConstructor
class PasswordResetAvailabilityProviders {

    private final SecurityProperties securityProperties;

    /**
     * The configured methods other than the one named.
     */
    Flux<SecurityProperties.PasswordResetMethod> getOtherAvailableMethods(String name) {
        // The name must not be null. Methods with a null name are kept, and config order is kept.
        return Flux.fromIterable(securityProperties.getPasswordResetMethods())
            .filter(method -> !name.equals(method.getName()));
    }
}
