package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Okio;

/**
 * Part of the stand-in for the app's backends (see {@link BackendServer}): one request as the
 * server received it. The URL is the one the client asked for, with its own {@code .example}
 * host; the body is gunzipped when it came with {@code Content-Encoding: gzip} and parsed as far
 * as its content type says: JSON, form fields or multipart parts.
 */
public final class Received {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    public final String method;
    public final HttpUrl url;
    public final Headers headers;
    /** The body, gunzipped; empty when the request had none. */
    public final byte[] body;
    /** The JSON body, or the form fields and the multipart text fields as an object; else null. */
    public final JsonNode json;
    /** The multipart parts in order; empty for other bodies. */
    public final List<Part> parts;

    private Received(String method, HttpUrl url, Headers headers, byte[] body, JsonNode json, List<Part> parts) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.json = json;
        this.parts = parts;
    }

    /** The body as UTF-8 text. */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The first part of that name, or null. */
    public Part part(String name) {
        for (Part part : parts) {
            if (name.equals(part.name)) {
                return part;
            }
        }
        return null;
    }

    /** One part of a multipart body. */
    public static final class Part {
        public final String name;
        /** Null for a text field. */
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a recorded request. A client that goes through the server as its proxy sends the full
     * URL in the request line; others send a path and the Host header.
     *
     * @throws IllegalArgumentException when the body does not match its declared encoding or type
     */
    static Received of(RecordedRequest request) {
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://" + request.getHeader("Host") + target : target);
        if (url == null) {
            throw new IllegalArgumentException("bad request target " + target);
        }
        byte[] body = request.getBody().readByteArray();
        if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
            try {
                body = Okio.buffer(Okio.source(new GZIPInputStream(new ByteArrayInputStream(body)))).readByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException("body is not gzip: " + e.getMessage());
            }
        }
        String type = request.getHeader("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        JsonNode json = null;
        List<Part> parts = Collections.emptyList();
        if (type.startsWith("multipart/")) {
            parts = parseMultipart(body, request.getHeader("Content-Type"));
            ObjectNode fields = MAPPER.createObjectNode();
            for (Part part : parts) {
                if (part.filename == null) {
                    fields.put(part.name, part.text());
                }
            }
            json = fields;
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            json = parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.contains("json") && body.length > 0) {
            try {
                json = MAPPER.readTree(body);
            } catch (IOException e) {
                throw new IllegalArgumentException("body is not JSON: " + e.getMessage());
            }
        }
        return new Received(request.getMethod(), url, request.getHeaders(), body, json, parts);
    }

    private static ObjectNode parseForm(String form) {
        ObjectNode fields = MAPPER.createObjectNode();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Splits a multipart body on its boundary: {@code --B CRLF headers CRLF CRLF content CRLF --B ... --B--}. */
    private static List<Part> parseMultipart(byte[] body, String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("multipart without boundary");
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (true) {
            if (at < 0 || at + delimiter.length + 2 > data.length) {
                throw new IllegalArgumentException("multipart body is not closed");
            }
            int start = at + delimiter.length;
            if (data[start] == '-' && data[start + 1] == '-') {
                return parts;
            }
            start += 2;
            int next = indexOf(data, delimiter, start);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                throw new IllegalArgumentException("bad multipart part");
            }
            String name = null;
            String filename = null;
            String partType = null;
            for (String line : new String(data, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher p = DISPOSITION_PARAM.matcher(line);
                    while (p.find()) {
                        if ("name".equals(p.group(1))) {
                            name = p.group(2);
                        } else {
                            filename = p.group(2);
                        }
                    }
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("multipart part without a name");
            }
            byte[] bytes = new byte[next - headerEnd - 4];
            System.arraycopy(data, headerEnd + 4, bytes, 0, bytes.length);
            parts.add(new Part(name, filename, partType, bytes));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
