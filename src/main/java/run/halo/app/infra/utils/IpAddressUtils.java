/*
 * Turns a reactive request into its client address as text, or "unknown" when none is known.
 */
package run.halo.app.infra.utils;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Reads the client address of a request.
 */
public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    public static String getClientIp(ServerHttpRequest request) {
        // A missing remote address, or one whose getAddress is null because it was never resolved,
        // ends in "unknown".
        return Optional.ofNullable(request.getRemoteAddress())
            .map(InetSocketAddress::getAddress)
            .map(address -> address.getHostAddress())
            .orElse("unknown");
    }
}
