/*
 * Serves the phone-based password reset flow as server-rendered pages. A user first submits a
 * phone number to get an SMS code, and the token returned by the phone verification service
 * becomes the path of the reset page. Both that page and its form submission look the token up
 * again to read the phone, expiry, code and username. A correct submission updates the password,
 * removes the code token and redirects to login. Each step is throttled per client IP through
 * named limiters from the shared registry, and a rejected request is rendered as 429 on the same
 * template.
 */
package run.halo.app.security.preauth;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.net.URI;

import lombok.Data;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.InvalidResetTokenException;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.infra.utils.PhoneUtils;

@Component
class PreAuthPhonePasswordResetEndpoint {

    private static final String SEND_TEMPLATE = "password-reset/phone/send";

    private static final String RESET_TEMPLATE = "password-reset/phone/reset";

    /**
     * Shared across requests: asking it for a name already in use returns the same limiter, so all
     * calls keyed to one IP draw from one quota.
     */
    private final RateLimiterRegistry rateLimiterRegistry;

    PreAuthPhonePasswordResetEndpoint(RateLimiterRegistry rateLimiterRegistry) {
        this.rateLimiterRegistry = rateLimiterRegistry;
    }

    /**
     * Nests all routes under /password-reset/phone. The empty sub-path serves the send form and
     * its submission, and /{resetToken} serves the reset form and its submission.
     */
    @Bean
    RouterFunction<ServerResponse> preAuthPhonePasswordResetEndpoints(Validator validator,
        PhoneVerificationService phoneVerificationService, UserService userService,
        PasswordResetAvailabilityProviders availabilityProviders) {
        return RouterFunctions.nest(
            RequestPredicates.path("/password-reset/phone"),
            RouterFunctions.route()
                .GET("", request -> {
                    var sendRequest = new SendRequest();
                    // The binding result's model holds the empty SendRequest under "form" plus an
                    // errors holder with no errors, so the template gets the same shape as on a
                    // failed submit.
                    var bindingResult = new BeanPropertyBindingResult(sendRequest, "form");
                    var model = bindingResult.getModel();
                    model.put("otherMethods",
                        availabilityProviders.getOtherAvailableMethods("phone"));
                    return ServerResponse.ok()
                        .render(SEND_TEMPLATE, model);
                })
                .POST("", request -> request.formData()
                    .map(formData -> {
                        // A missing field yields null here, which the NotBlank check then reports
                        // instead of failing.
                        var phone = formData.getFirst("phone");
                        var sendRequest = new SendRequest();
                        sendRequest.setPhone(phone);
                        return sendRequest;
                    })
                    .switchIfEmpty(Mono.fromSupplier(SendRequest::new))
                    .flatMap(sendRequest -> {
                        // A fresh binding result per submission, so errors never leak between
                        // requests.
                        var bindingResult = new BeanPropertyBindingResult(sendRequest, "form");
                        var model = bindingResult.getModel();

                        validator.validate(sendRequest, bindingResult);

                        // The model is built anew for each submission, so otherMethods must be
                        // added again before re-rendering with 400.
                        if (bindingResult.hasErrors()) {
                            model.put("otherMethods",
                                availabilityProviders.getOtherAvailableMethods("phone"));
                            return ServerResponse.badRequest().render(SEND_TEMPLATE, model);
                        }

                        // The returned token is placed in the redirect path, e.g.
                        // /password-reset/phone/abc. transformDeferred applies the limiter per
                        // subscription, so the SMS is only sent if the client IP still has quota,
                        // and a rejection surfaces as RequestNotPermitted.
                        return phoneVerificationService.sendVerificationCode(sendRequest.getPhone())
                            .flatMap(token -> ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone/" + token))
                                .build())
                            .transformDeferred(
                                rateLimiterForSendPasswordResetSms(request.exchange()
                                    .getRequest()))
                            .onErrorResume(RequestNotPermitted.class, e -> {
                                // The 429 page reuses the model that already holds the submitted
                                // form, so the entered phone can be shown again.
                                model.put("error", "rate_limit_exceeded");
                                return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                    .render(SEND_TEMPLATE, model);
                            });
                    })
                )
                .GET("/{resetToken}", request -> {
                    // Taken from the URL as given; its validity is only known after the lookup
                    // below.
                    var token = request.pathVariable("resetToken");

                    // Prepare binding result and model
                    var resetRequest = new ResetRequest();
                    var bindingResult = new BeanPropertyBindingResult(resetRequest, "form");
                    var model = bindingResult.getModel();

                    // Retrieve code token from token
                    return phoneVerificationService.getCodeToken(token)
                        .switchIfEmpty(Mono.error(InvalidResetTokenException::new))
                        .flatMap(codeToken -> {
                            // Set model attributes
                            model.put("phone", PhoneUtils.maskMobilePhone(codeToken.getPhone()));
                            // Only the masked phone and the expiry reach the template here; the
                            // code stays server-side.
                            model.put("expiresAt", codeToken.getExpiresAt());
                            return ServerResponse.ok().render(RESET_TEMPLATE, model);
                        })
                        .transformDeferred(
                            rateLimiterForPasswordResetResetPage(request.exchange().getRequest())
                        )
                        .onErrorResume(InvalidResetTokenException.class,
                            e -> ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone"
                                    + "?error=invalid_reset_token"))
                                .build()
                        )
                        .onErrorResume(RequestNotPermitted.class, e -> {
                            // Handle rate limiter exceeded exception
                            model.put("error", "rate_limit_exceeded");
                            // When the limiter rejects, the token lookup is never subscribed, so
                            // this model carries only the empty form and the error.
                            return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                .render(RESET_TEMPLATE, model);
                        });
                })
                .POST("/{resetToken}", request -> {
                    // The same token identifies the code token to check and, on success, to
                    // remove.
                    var token = request.pathVariable("resetToken");
                    return request.formData()
                        .map(formData -> {
                            var resetRequest = new ResetRequest();
                            resetRequest.setPassword(formData.getFirst("password"));
                            resetRequest.setConfirmPassword(formData.getFirst("confirmPassword"));
                            resetRequest.setCode(formData.getFirst("code"));
                            return resetRequest;
                        })
                        .flatMap(resetRequest -> {
                            // Missing fields are null after binding, and NotBlank rejects them
                            // below, so getPassword() is non-null by the time it is compared.
                            var bindingResult = new BeanPropertyBindingResult(resetRequest, "form");
                            var model = bindingResult.getModel();

                            // Validate reset request
                            validator.validate(resetRequest, bindingResult);

                            // Stop if there are validation errors
                            if (bindingResult.hasErrors()) {
                                // Malformed input is answered before the token lookup, so it
                                // neither uses the verification quota nor reveals whether the
                                // token exists.
                                return ServerResponse.badRequest().render(RESET_TEMPLATE, model);
                            }

                            // Check if password and confirm password match
                            if (!resetRequest.getPassword()
                                .equals(resetRequest.getConfirmPassword())) {
                                // The mismatch is added as a field error on the same binding
                                // result, so the template shows it beside confirmPassword.
                                bindingResult.rejectValue("confirmPassword",
                                    "problemDetail.password.confirmPassword.mismatch",
                                    "Password and confirm password mismatch");
                                return ServerResponse.badRequest().render(RESET_TEMPLATE, model);
                            }

                            // An unknown token becomes InvalidResetTokenException, which passes
                            // the inner RequestNotPermitted handler and is turned into a redirect
                            // by the outer handler. The success path runs strictly in order: the
                            // password update, then token removal, then a deferred 302 to
                            // /login?password_reset. A failed update therefore leaves the token in
                            // place.
                            return phoneVerificationService.getCodeToken(token)
                                .switchIfEmpty(Mono.error(InvalidResetTokenException::new))
                                .flatMap(codeToken -> {
                                    // Check if code is correct
                                    if (!codeToken.getCode().equals(resetRequest.getCode())) {
                                        // Codes are compared by exact string equality, so leading
                                        // or trailing spaces make an otherwise correct code fail.
                                        bindingResult.rejectValue("code",
                                            "problemDetail.sms.code.invalid",
                                            "Invalid code"
                                        );
                                        // On a wrong code the token is kept, so the user can retry
                                        // until the verification limiter for their IP rejects
                                        // them.
                                        return ServerResponse.badRequest()
                                            .render(RESET_TEMPLATE, model);
                                    }

                                    // Update password and remove code token
                                    return userService.updateWithRawPassword(codeToken.getUsername(),
                                            resetRequest.getPassword()
                                        )
                                        .then(phoneVerificationService.removeCodeToken(token))
                                        .then(Mono.defer(() -> ServerResponse.status(HttpStatus.FOUND)
                                            .location(URI.create("/login?password_reset"))
                                            .build()))
                                        ;
                                })
                                .transformDeferred(rateLimiterForPasswordResetVerification(
                                    request.exchange().getRequest()))
                                .onErrorResume(
                                    RequestNotPermitted.class,
                                    e -> {
                                        // Only requests that passed validation reach the limiter,
                                        // so only real code attempts are counted against this
                                        // quota.
                                        model.put("error", "rate_limit_exceeded");
                                        return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                            .render(RESET_TEMPLATE, model);
                                    }
                                )
                                ;

                        })
                        .onErrorResume(InvalidResetTokenException.class,
                            e -> ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone"
                                    + "?error=invalid_reset_token"))
                                .build()
                        );
                })
                .build()
        );
    }

    <T> RateLimiterOperator<T> rateLimiterForSendPasswordResetSms(ServerHttpRequest request) {
        var clientIp = IpAddressUtils.getClientIp(request);
        var rateLimiterKey = "send-password-reset-sms-from-" + clientIp;
        var rateLimiter =
            this.rateLimiterRegistry.rateLimiter(rateLimiterKey, "send-password-reset-sms");
        return RateLimiterOperator.of(rateLimiter);
    }

    <T> RateLimiterOperator<T> rateLimiterForPasswordResetVerification(ServerHttpRequest request) {
        var clientIp = IpAddressUtils.getClientIp(request);
        // This uses a different key prefix from the page limiter, so submitting codes and viewing
        // the page each have their own quota.
        var rateLimiterKey = "password-reset-sms-verify-from-" + clientIp;
        var rateLimiter =
            this.rateLimiterRegistry.rateLimiter(rateLimiterKey, "password-reset-verification");
        return RateLimiterOperator.of(rateLimiter);
    }

    <T> RateLimiterOperator<T> rateLimiterForPasswordResetResetPage(ServerHttpRequest request) {
        var clientIp = IpAddressUtils.getClientIp(request);
        // It shares the "password-reset-verification" configuration with code submission but has
        // its own key, so it gets the same limits without sharing a counter.
        var rateLimiterKey = "password-reset-reset-page-from-" + clientIp;
        var rateLimiter =
            this.rateLimiterRegistry.rateLimiter(rateLimiterKey, "password-reset-verification");
        return RateLimiterOperator.of(rateLimiter);
    }

    /**
     * Lombok generates the accessors that the handler and validator use.
     */
    @Data
    public static class SendRequest {

        /**
         * This accepts an optional +86 or 0086 prefix, then 1, a digit from 3 to 9 and nine more
         * digits. For example, "+8613812345678" passes, while "12345678901" fails because its
         * second digit is 2.
         */
        @Pattern(regexp = "^(?:(?:\\+|00)86)?1[3-9]\\d{9}$",
            message = "{problemDetail.sms.phone.formatter.error}")
        @NotBlank
        private String phone;
    }

    @Data
    public static class ResetRequest {

        /**
         * Only ASCII letters, digits and !@#$%^&* are allowed. For example, "abc 123" fails
         * because of the space.
         */
        @NotBlank
        @Pattern(regexp = "^[A-Za-z0-9!@#$%^&*]+$", message = "{validation.error.password.pattern}")
        private String password;

        @NotBlank
        private String confirmPassword;

        /**
         * Only presence is checked here; correctness is decided by comparing against the stored
         * code token.
         */
        @NotBlank
        private String code;
    }
}
