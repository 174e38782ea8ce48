package run.halo.app.core.user.service;

/**
 * Thrown when a reset token is unknown or has expired.
 */
public class InvalidResetTokenException extends RuntimeException {
}
