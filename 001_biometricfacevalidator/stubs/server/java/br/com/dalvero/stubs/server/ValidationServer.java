/*
 * Stand-in for the validation server that the library's apiUrl points at (the maker's server
 * can't be reached here). It listens on loopback and answers POST /auth, /liveness and /facial
 * and GET /ip, decrypting what the library sends with the cipher and key of the native library
 * stand-in (stubs/dalvero/dalvero.c). Its data are class-path resources under
 * /validation-server/: clients.txt (one client uuid a line) and registry.json (people by CPF with
 * name, birth date and reference photo). Faces are found and measured with the ML Kit stand-in's
 * FaceFinder.
 */
package br.com.dalvero.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.mlkit.vision.face.FaceFinder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ValidationServer {
    private static final String DATA = "/validation-server/";
    /** Shared with stubs/dalvero/dalvero.c. */
    private static final byte[] KEY = "dalvero-stand-in-shared-key".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_SIZE = 12;
    /** Least probability of each eye being open for a live face. */
    private static final float EYES_OPEN = 0.5f;
    /** Least similarity of a matching face ("media"), and of a close one ("alta"). */
    private static final float MATCH = 0.8f;
    private static final float CLOSE_MATCH = 0.9f;

    private final int port;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** Sessions by access token. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> clients = new HashSet<>();
    /** People by CPF digits. */
    private final Map<String, Person> registry = new HashMap<>();
    private HttpServer server;

    /** What a client authenticated for: mode ("liveness" or "facial"), CPF digits, birth date. */
    private record Session(String mode, String cpf, String dob) {
    }

    /** An entry of registry.json; birth date as yyyy-MM-dd, photo as a data file name or null. */
    private static class Person {
        String cpf;
        String nome;
        String dataNascimento;
        String foto;
        /** Geometry of the reference photo's face, or null when it has none. */
        transient float[] face;
    }

    /** A server on the given loopback port; 0 takes a free one. */
    public ValidationServer(int port) {
        this.port = port;
    }

    /** Loads the data files and starts serving. */
    public void start() throws IOException {
        for (String line : new String(resource("clients.txt"), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isBlank()) {
                clients.add(line.trim());
            }
        }
        String people = new String(resource("registry.json"), StandardCharsets.UTF_8);
        for (Person person : gson.fromJson(people, Person[].class)) {
            if (person.foto != null) {
                person.face = geometry(singleFace(ImageIO.read(new ByteArrayInputStream(resource(person.foto)))));
            }
            registry.put(digits(person.cpf), person);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, "http://127.0.0.1:<port>". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("/ip") && !post) {
                send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.equals("/auth") && post) {
                authenticate(exchange);
            } else if ((path.equals("/liveness") || path.equals("/facial")) && post) {
                validate(exchange, path.substring(1));
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            // Malformed JSON or a body of the wrong shape.
            send(exchange, 400, error("bad request"));
        } finally {
            exchange.close();
        }
    }

    /** Checks the encrypted payload's client uuid and hands out a new access token. */
    private void authenticate(HttpExchange exchange) throws IOException {
        String plain = decrypt(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
        if (plain == null) {
            send(exchange, 400, error("payload not decryptable"));
            return;
        }
        JsonObject payload = JsonParser.parseString(plain).getAsJsonObject();
        if (!clients.contains(text(payload, "uuid"))) {
            send(exchange, 401, error("unknown client"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, new Session(text(payload, "validationMode"), digits(text(payload, "cpf")), text(payload, "dob")));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        send(exchange, 200, answer);
    }

    /** Answers /liveness or /facial (named by field) for the image in the body. */
    private void validate(HttpExchange exchange, String field) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = authorization != null && authorization.startsWith("Bearer ")
                ? sessions.get(authorization.substring("Bearer ".length())) : null;
        if (session == null) {
            send(exchange, 401, error("invalid token"));
            return;
        }
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        FaceFinder.Found face = singleFace(image(text(body, field)));
        boolean live = face != null && face.leftEyeOpen >= EYES_OPEN && face.rightEyeOpen >= EYES_OPEN;
        JsonObject answer = new JsonObject();
        if (field.equals("liveness")) {
            answer.addProperty("isSuccess", live);
            send(exchange, 200, answer);
            return;
        }
        Person person = registry.get(session.cpf());
        float similarity = person == null || person.face == null || face == null ? 0 : similarity(geometry(face), person.face);
        JsonObject biometria = new JsonObject();
        biometria.addProperty("vivacidade", live ? "confiavel" : "nao confiavel");
        biometria.addProperty("disponivel", person != null && person.foto != null);
        biometria.addProperty("probabilidade", similarity >= CLOSE_MATCH ? "alta" : similarity >= MATCH ? "media" : "baixa");
        biometria.addProperty("similaridade", similarity);
        answer.addProperty("isSuccess", person != null && person.dataNascimento.equals(session.dob()) && similarity >= MATCH && live);
        answer.addProperty("documento", session.cpf());
        if (person != null) {
            String[] date = person.dataNascimento.split("-");
            answer.addProperty("nome", person.nome);
            answer.addProperty("dataNascimento", date[2] + "/" + date[1] + "/" + date[0]);
        }
        answer.add("biometriaFacial", biometria);
        send(exchange, 200, answer);
    }

    /** The decrypted, decoded image of an encrypted Base64 PNG, or null when that fails. */
    private static BufferedImage image(String sealed) {
        try {
            String base64 = decrypt(sealed);
            return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The one face in the image, or null when it holds none or several. */
    private static FaceFinder.Found singleFace(BufferedImage image) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            int rgb = image.getRGB(i % width, i / width);
            luma[i] = (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
        }
        List<FaceFinder.Found> faces = FaceFinder.find(luma, width, height);
        return faces.size() == 1 ? faces.get(0) : null;
    }

    /**
     * Size-free face geometry: eye spacing over box width, eye and nose heights over box height,
     * box width over height. Null for no face.
     */
    private static float[] geometry(FaceFinder.Found face) {
        if (face == null) {
            return null;
        }
        float width = face.right - face.left;
        float height = face.bottom - face.top;
        return new float[] {
                (float) Math.hypot(face.rightEyeX - face.leftEyeX, face.rightEyeY - face.leftEyeY) / width,
                ((face.leftEyeY + face.rightEyeY) / 2 - face.top) / height,
                (face.noseY - face.top) / height,
                width / height};
    }

    /** 1 for equal geometry, falling towards 0 as the distance between them grows. */
    private static float similarity(float[] captured, float[] reference) {
        double distance = 0;
        for (int i = 0; i < captured.length; i++) {
            distance += (captured[i] - reference[i]) * (captured[i] - reference[i]);
        }
        return (float) Math.exp(-Math.sqrt(distance) * 5);
    }

    /** Decrypts the native library's Base64 of nonce and ciphertext; null when it is not one. */
    private static String decrypt(String sealed) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(sealed);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length < NONCE_SIZE) {
            return null;
        }
        long state = fnv1a(fnv1a(0xcbf29ce484222325L, KEY, KEY.length), bytes, NONCE_SIZE);
        long block = 0;
        for (int i = 0; i < bytes.length - NONCE_SIZE; i++) {
            if (i % 8 == 0) {
                state += 0x9e3779b97f4a7c15L;
                block = state;
                block = (block ^ (block >>> 30)) * 0xbf58476d1ce4e5b9L;
                block = (block ^ (block >>> 27)) * 0x94d049bb133111ebL;
                block ^= block >>> 31;
            }
            bytes[NONCE_SIZE + i] ^= (byte) (block >>> (8 * (i % 8)));
        }
        return new String(bytes, NONCE_SIZE, bytes.length - NONCE_SIZE, StandardCharsets.UTF_8);
    }

    private static long fnv1a(long hash, byte[] bytes, int count) {
        for (int i = 0; i < count; i++) {
            hash ^= bytes[i] & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream stream = ValidationServer.class.getResourceAsStream(DATA + name)) {
            if (stream == null) {
                throw new IOException("missing data file " + DATA + name);
            }
            return stream.readAllBytes();
        }
    }

    /** A string member, "" when absent or null. */
    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
