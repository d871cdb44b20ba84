// Stand-in for the CRM server that WebViewActivity's crmPost and uploadDoc talk to, not the real server.
// Started apart from the app's build: java stubs/crm/CrmServer.java <port> <token>
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import static java.nio.charset.StandardCharsets.*;
import java.util.*;

public class CrmServer {
    static final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    static final List<byte[]> files = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        String token = a[1];
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            try (x) {
                byte[] body = x.getRequestBody().readAllBytes();
                String ct = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
                if (!token.equals(x.getRequestHeaders().getFirst("x-ixvodex-token"))) send(x, 401, "{\"error\":\"bad token\"}");
                else if (body.length == 0) send(x, 400, "{\"error\":\"empty body\"}");
                else if (ct.toLowerCase().startsWith("multipart/form-data")) {
                    byte[] f = filePart(body, ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
                    if (f == null || f.length == 0) send(x, 400, "{\"error\":\"empty file\"}");
                    else { files.add(f); send(x, 200, "{\"ok\":true,\"size\":" + f.length + "}"); }
                } else {
                    int id;
                    synchronized (posts) { posts.add(new String(body, UTF_8)); id = posts.size(); }
                    send(x, 200, "{\"ok\":true,\"id\":" + id + "}");
                }
            }
        });
        s.start();
        System.out.println("CRM stand-in on 127.0.0.1:" + port);
        System.out.flush();
    }

    static byte[] filePart(byte[] b, String bnd) {
        byte[] d = ("--" + bnd).getBytes(ISO_8859_1);
        for (int i = find(b, d, 0); i >= 0; ) {
            int h = find(b, "\r\n\r\n".getBytes(), i), next = find(b, ("\r\n--" + bnd).getBytes(ISO_8859_1), i + d.length);
            if (h < 0 || next < 0) return null;
            String head = new String(b, i, h - i, ISO_8859_1);
            if (h < next && head.matches("(?is).*;\\s*name=\"file\".*")) return Arrays.copyOfRange(b, h + 4, next);
            i = next + 2;
        }
        return null;
    }

    static int find(byte[] b, byte[] p, int from) {
        outer: for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void send(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] r = json.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, r.length);
        x.getResponseBody().write(r);
    }
}
