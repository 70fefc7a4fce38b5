/*
 * Sends GET or POST requests through one shared HttpClient and returns the body as a JsonObject.
 * Each request gets a timeout, JSON Accept and User-Agent headers, plus any name/value pairs the
 * caller passes. getJson and postJson only start the request and then hand it to send. A 404
 * raises NotFoundException with the caller's message. Rejected keys, other non-2xx codes, network
 * errors, interruptions and non-object bodies raise ResolutionException.
 */
package com.peldefen.synccursecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Minimal JSON-over-HTTP helper for the resolvers, built on {@link java.net.http.HttpClient}.
 */
final class ApiHttp {

    static final String USER_AGENT = "example_dev/synccursecraft/0.1.2";

    /** Connection timeout. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    /** Response timeout. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Shared by all requests. Redirect.NORMAL follows redirects except a downgrade from HTTPS to
     * HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ApiHttp() {
    }

    static JsonObject getJson(String url, String notFoundMessage, String... headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), url, notFoundMessage, headers);
    }

    /** CurseForge identifies mods with a POST of their fingerprints. */
    static JsonObject postJson(String url, JsonObject body, String notFoundMessage, String... headers) {
        // The body is rendered with JsonObject.toString, which Gson produces as compact JSON.
        return send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())),
                url, notFoundMessage, headers);
    }

    private static JsonObject send(HttpRequest.Builder builder, String url, String notFoundMessage, String... headers) {
        builder.timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT);

        // Extra headers come as name/value pairs.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            // The i + 1 bound drops an unpaired trailing name. With three strings, only the first
            // pair is added.
            builder.header(headers[i], headers[i + 1]);
        }

        HttpResponse<String> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ResolutionException("Network failure while querying " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ResolutionException("Consulta interrumpida: " + url, e);
        }

        int status = response.statusCode();
        // Checked before the general status test so callers can catch NotFoundException on its
        // own. The fingerprint lookup uses this to treat a 404 as "no match".
        if (status == 404) {
            throw new NotFoundException(notFoundMessage);
        }
        if (status == 401 || status == 403) {
            throw new ResolutionException(
                    "The API rejected the request (HTTP " + status + "). "
                            + "Check the apiKey in config/synccursecraft/server.toml.");
        }
        // Integer division keeps only the hundreds digit. For example, 204 passes, while 500, or a
        // 3xx left after redirects, fails.
        if (status / 100 != 2) {
            throw new ResolutionException("The API answered HTTP " + status + " for " + url);
        }

        try {
            // getAsJsonObject throws on arrays and primitives, so valid JSON that is not an object
            // also ends up in the catch below.
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ResolutionException("The API returned something that is not JSON: " + url, e);
        }
    }
}
