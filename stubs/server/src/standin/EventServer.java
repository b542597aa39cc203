// Stand-in for the event server: the "ivent" and APIC web services and their image URLs, served from stubs/server/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The event web server the app talks to, as far as the app uses it. Requests reach it through the JVM proxy
 * settings, so the request line holds the full URL; the host is ignored and the method is the path segment
 * after /ivent/, /app/ or /APIC/. Every table is a JSON array loaded from dataDir/&lt;name&gt;.json and kept in
 * memory; posts change these tables (Cita, mensajes, usuarios, Participante, valoraciones, comentarios,
 * registros) and uploaded images are kept by profile.
 */
public class EventServer {

    /** Method name -> table it answers with. */
    private static final Map<String, String> TABLES = new HashMap<String, String>();
    /** Table -> version column compared with the f parameter. */
    private static final Map<String, String> VERSIONS = new HashMap<String, String>();
    private static final String[] PERFIL = {"IdPerfil", "Nombre", "Empresa", "Roles", "DescripcionIntereses", "TieneFoto", "TieneLogo"};

    static {
        String[] pairs = {"DameAppSettings", "App", "DameAppStrings", "AppString", "DameAppImages", "AppImage",
                "DameAppSponsors", "AppSponsor", "DameDatosAgenda", "Agenda", "DameDocsApp", "Doc",
                "DameNotificaciones", "Notificacion", "DameActividades", "Actividad", "DameElementosDibujo", "ElementoDibujo",
                "DameEventosApp", "Evento", "DameNoticias", "Noticia", "DameContactosApp", "Contacto", "DameModulos", "Modulo",
                "DameSectores", "Sector", "DameExpositores", "Expositor", "DameExpositoresDestacados", "ExpositorDestacado",
                "DameContactosExpositor", "ContactoExpositor", "DameEventosContactosApp", "EventosContacto",
                "DameProductos", "Producto"};
        for (int i = 0; i < pairs.length; i += 2) {
            TABLES.put(pairs[i], pairs[i + 1]);
        }
        String[] versions = {"Notificacion", "FechaModificacion", "Expositor", "FechaModificacion", "Contacto", "FechaModificacion",
                "ContactoExpositor", "FechaModificacion", "Actividad", "Modificada", "Noticia", "Modificada",
                "Evento", "Modificado", "Producto", "Modificado"};
        for (int i = 0; i < versions.length; i += 2) {
            VERSIONS.put(versions[i], versions[i + 1]);
        }
    }

    private final File dataDir;
    private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
    /** Uploaded images by "foto/IdPerfil" or "logo/IdPerfil". */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private HttpServer server;

    /** An answer: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Loads every dataDir/*.json file as the table of that name. */
    public EventServer(File dataDir) {
        this.dataDir = dataDir;
        File[] files = dataDir.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("no data directory " + dataDir);
        }
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".json")) {
                try {
                    // org.json skips the // comment each file starts with.
                    tables.put(name.substring(0, name.length() - 5), new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
                }
            }
        }
    }

    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The live rows of a table (a model's table, or acreditaciones, usuarios, mensajes, valoraciones, comentarios, registros). */
    public synchronized JSONArray table(String name) {
        JSONArray rows = tables.get(name);
        if (rows == null) {
            rows = new JSONArray();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The decoded parameters of every request received for the method, in arrival order. */
    public synchronized List<Map<String, String>> received(String method) {
        List<Map<String, String>> list = received.get(method);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply = answer(uri.getPath(), uri.getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized Reply answer(String path, String rawQuery, String contentType, byte[] body) throws IOException {
        if (path.contains("/content/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File page = new File(dataDir, "pages/" + name);
            if (name.endsWith(".png")) {
                return png(path);
            } else if (name.endsWith(".html") && page.isFile()) {
                return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            }
            return notFound();
        }
        List<String> seg = new ArrayList<String>(Arrays.asList(path.split("/")));
        int at = Math.max(seg.indexOf("ivent"), Math.max(seg.indexOf("app"), seg.indexOf("APIC")));
        if (at < 0 || at + 1 >= seg.size()) {
            return notFound();
        }
        boolean apic = seg.get(at).equals("APIC");
        String method = seg.get(at + 1);
        List<String> rest = seg.subList(at + 2, seg.size()); // KEY, then path parameters
        Map<String, String> p = query(rawQuery);
        if (apic && rest.size() >= 3) {
            p.put("email", rest.get(1));
            p.put("password", rest.get(2));
        } else if (!apic && rest.size() >= 2 && !rest.get(1).equals("")) {
            p.put("id", rest.get(1));
        }
        byte[] image = method.startsWith("Sube") ? formField(contentType, body, "imagen") : null;
        if (image != null) {
            p.put("imagen", Integer.toString(image.length));
        }
        List<Map<String, String>> list = received.get(method);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            received.put(method, list);
        }
        list.add(p);

        String tableName = TABLES.get(method);
        if (tableName != null) {
            return json(rows(tableName, p.get("f")).toString());
        }
        JSONObject user = apic ? user(p.get("email"), p.get("password")) : null;
        switch (method) {
            case "DameCitas": return json(citas(p).toString());
            case "DameWeather": return json(weather(p.get("ciudad")).toString());
            case "PideCita": return pideCita(p);
            case "ValidaRentadorCode": return text(accredited(p) ? "ok" : "error: unknown accreditation");
            case "EnviaValoracion": return valoracion(p);
            case "EnviaComentario": return comentario(p);
            case "PushRegistraid": return registro(p);
            case "login": return user == null ? text("error: wrong email or password") : json(perfil(user).toString());
            case "DameParticipantes": return user == null ? text("error: wrong email or password") : json(table("Participante").toString());
            case "DameConversaciones": return user == null ? text("error: wrong email or password") : json(conversaciones(user).toString());
            case "EnviaMensaje": return mensaje(user, p);
            case "SubeFotoUsuario": return upload(user, image, "foto", "TieneFoto");
            case "SubeLogoUsuario": return upload(user, image, "logo", "TieneLogo");
            case "ActualizaInteresesPerfil": return intereses(user, p);
            case "DameFotoUsuario": return userImage("foto", p.get("id"));
            case "DameLogoUsuario": return userImage("logo", p.get("id"));
            case "DameLogoExpositor": case "DameLogoActividad": case "DameLogoNoticia": case "DameLogoProducto":
                return png(method + "/" + p.get("id"));
            case "DameFotoContacto": return png(method + "/" + p.get("idc"));
            default: return notFound();
        }
    }

    /** The rows of a table; with f, only those whose version column is later than f. */
    private JSONArray rows(String name, String f) {
        JSONArray all = table(name);
        String column = VERSIONS.get(name);
        if (f == null || column == null) {
            return all;
        }
        long since = number(f);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (millis(all.optJSONObject(i).optString(column)) > since) {
                rows.put(all.optJSONObject(i));
            }
        }
        return rows;
    }

    /** The Cita rows of the accreditation, without the xeriacode each stored row carries. */
    private JSONArray citas(Map<String, String> p) {
        JSONArray rows = new JSONArray();
        if (accredited(p)) {
            JSONArray all = table("Cita");
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.optJSONObject(i);
                if (row.optString("xeriacode").equals(p.get("xeriacode"))) {
                    rows.put(withoutCode(row));
                }
            }
        }
        return rows;
    }

    /** The Meteo rows of the city asked for. */
    private JSONArray weather(String ciudad) {
        JSONArray all = table("Meteo");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("Ciudad").equals(ciudad)) {
                rows.put(all.optJSONObject(i));
            }
        }
        return rows;
    }

    private Reply pideCita(Map<String, String> p) {
        for (String name : new String[]{"email", "xeriacode", "idcuenta", "horainicio", "duracion", "notas"}) {
            if (p.get(name) == null) {
                return text("error: missing " + name);
            }
        }
        if (!accredited(p)) {
            return text("error: unknown accreditation");
        }
        if (find("Expositor", "IdExpositor", p.get("idcuenta")) == null) {
            return text("error: unknown exhibitor");
        }
        long start = number(p.get("horainicio"));
        JSONObject cita = new JSONObject();
        put(cita, "IdCita", nextId("Cita", "IdCita"));
        put(cita, "IdCuentaDestino", (int) number(p.get("idcuenta")));
        put(cita, "Inicio", date(start));
        put(cita, "Fin", date(start + number(p.get("duracion")) * 60000));
        put(cita, "Estado", 0);
        put(cita, "Notas", p.get("notas"));
        put(cita, "NotasComunicacion", "");
        put(cita, "xeriacode", p.get("xeriacode"));
        table("Cita").put(cita);
        return json(withoutCode(cita).toString());
    }

    private Reply valoracion(Map<String, String> p) {
        double valor;
        try {
            valor = Double.parseDouble(p.get("valor"));
        } catch (RuntimeException e) {
            return text("error: no valor");
        }
        if (!"event".equals(p.get("tabla")) || find("Evento", "IdEvent", p.get("idRegistro")) == null) {
            return text("error: unknown event");
        }
        if (valor < 0 || valor > 5) {
            return text("error: valor out of range");
        }
        table("valoraciones").put(new JSONObject(p));
        return text("ok");
    }

    private Reply comentario(Map<String, String> p) {
        if (!"event".equals(p.get("tabla")) || find("Evento", "IdEvent", p.get("idRegistro")) == null) {
            return text("error: unknown event");
        }
        if (p.get("comentario") == null || p.get("comentario").trim().equals("")) {
            return text("error: empty comment");
        }
        table("comentarios").put(new JSONObject(p));
        return text("ok");
    }

    /** Keeps the latest registration of each device. */
    private Reply registro(Map<String, String> p) {
        JSONArray rows = table("registros");
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.optJSONObject(i).optString("deviceid").equals(p.get("deviceid"))) {
                rows.remove(i);
            }
        }
        rows.put(new JSONObject(p));
        return text("ok");
    }

    /** The user's messages as Conversacion rows seen from that user. */
    private JSONArray conversaciones(JSONObject user) {
        int me = user.optInt("IdParticipante");
        JSONArray all = table("mensajes");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            boolean sent = m.optInt("IdEmisor") == me;
            if (sent || m.optInt("IdReceptor") == me) {
                JSONObject row = new JSONObject();
                put(row, "IdConversacion", m.optInt("IdConversacion"));
                put(row, "IdContacto", sent ? m.optInt("IdReceptor") : m.optInt("IdEmisor"));
                put(row, "Enviado", sent);
                put(row, "Mensaje", m.optString("Mensaje"));
                put(row, "Fecha", m.optString("Fecha"));
                rows.put(row);
            }
        }
        return rows;
    }

    private Reply mensaje(JSONObject user, Map<String, String> p) {
        if (user == null) {
            return text("error: wrong email or password");
        }
        if (find("Participante", "IdParticipante", p.get("id")) == null) {
            return text("error: unknown participant");
        }
        if (p.get("mensaje") == null || p.get("mensaje").trim().equals("")) {
            return text("error: empty message");
        }
        JSONObject m = new JSONObject();
        put(m, "IdConversacion", nextId("mensajes", "IdConversacion"));
        put(m, "IdEmisor", user.optInt("IdParticipante"));
        put(m, "IdReceptor", (int) number(p.get("id")));
        put(m, "Mensaje", p.get("mensaje"));
        put(m, "Fecha", date(System.currentTimeMillis()));
        table("mensajes").put(m);
        return text("ok");
    }

    /** Stores an uploaded photo or logo and marks the profile (and its participant row) as having one. */
    private Reply upload(JSONObject user, byte[] image, String kind, String flag) {
        if (user == null) {
            return text("error: wrong email or password");
        }
        if (image == null || image.length == 0) {
            return text("error: no image");
        }
        images.put(kind + "/" + user.optInt("IdPerfil"), image);
        put(user, flag, true);
        JSONObject participante = find("Participante", "IdPerfil", user.optString("IdPerfil"));
        if (participante != null) {
            put(participante, flag, true);
        }
        return text("ok");
    }

    private Reply intereses(JSONObject user, Map<String, String> p) {
        if (user == null) {
            return text("error: wrong email or password");
        }
        put(user, "DescripcionIntereses", p.get("intereses") == null ? "" : p.get("intereses"));
        return text("ok");
    }

    private Reply userImage(String kind, String idPerfil) throws IOException {
        byte[] image = images.get(kind + "/" + idPerfil);
        if (image == null) {
            return png(kind + "Usuario/" + idPerfil);
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
        return new Reply(200, type == null ? "application/octet-stream" : type, image);
    }

    /** The Perfil fields of a user row. */
    private static JSONObject perfil(JSONObject user) {
        JSONObject perfil = new JSONObject();
        for (String key : PERFIL) {
            put(perfil, key, user.opt(key));
        }
        return perfil;
    }

    private boolean accredited(Map<String, String> p) {
        JSONObject row = find("acreditaciones", "xeriacode", p.get("xeriacode"));
        return row != null && row.optString("email").equalsIgnoreCase(p.get("email"));
    }

    private JSONObject user(String email, String password) {
        JSONObject row = find("usuarios", "email", email);
        return row != null && row.optString("password").equals(password) ? row : null;
    }

    /** The first row whose column reads as the value (emails compared ignoring case), or null. */
    private JSONObject find(String table, String column, String value) {
        JSONArray rows = table(table);
        for (int i = 0; value != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString(column).equals(value) || column.equals("email") && row.optString(column).equalsIgnoreCase(value)) {
                return row;
            }
        }
        return null;
    }

    private int nextId(String table, String column) {
        int max = 0;
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.optJSONObject(i).optInt(column));
        }
        return max + 1;
    }

    private static JSONObject withoutCode(JSONObject row) {
        JSONObject copy = new JSONObject();
        for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("xeriacode")) {
                put(copy, key, row.opt(key));
            }
        }
        return copy;
    }

    private static void put(JSONObject row, String key, Object value) {
        try {
            row.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    /** The epoch ms of a "/Date(ms)/" value, 0 if it has none. */
    private static long millis(String value) {
        Matcher m = Pattern.compile("-?\\d+").matcher(value);
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The query parameters, decoded as UTF-8. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.equals("")) {
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    /** The bytes of a multipart/form-data field, or null. */
    private static byte[] formField(String contentType, byte[] body, String field) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, at + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (next < 0 || headersEnd < 0) {
                break;
            }
            if (headersEnd < next && text.substring(at, headersEnd).contains("name=\"" + field + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    /** A 64x64 PNG of one colour derived from the seed, so different images differ. */
    private static Reply png(String seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((seed.hashCode() * 0x9E3779B9) >>> 8)); // spreads close seeds (logo 1, logo 2) apart
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
