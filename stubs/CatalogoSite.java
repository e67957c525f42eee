/*
 * STAND-IN for the catalogue site's API (controlers/*.php), for running and testing the program on
 * a machine that cannot reach the real site. It is not the site: one account and its catalogue live
 * in memory and are lost when it stops. Start it with
 *     java stubs/CatalogoSite.java PORT EMAIL SENHA [VERSAO]
 * and point the program at it with -DdominioSite=http://localhost:PORT/ . It listens on localhost
 * only and prints every request (without the password) with its answer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogoSite {
    private final String email;
    private final String senha;
    private final String versao;
    private final int id = 1;
    private final String link;
    /** Catalogue of the account: code -> product line as the program sent it ("code;name;price..."). */
    public final Map<String, String> produtos = new LinkedHashMap<>();
    /** Offers of the account: code -> offer line. */
    public final Map<String, String> ofertas = new LinkedHashMap<>();

    public CatalogoSite(String email, String senha, String versao) {
        this.email = email;
        this.senha = senha;
        this.versao = versao;
        this.link = "catalogo/" + email.split("@")[0];
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("uso: java stubs/CatalogoSite.java PORTA EMAIL SENHA [VERSAO]");
            System.exit(2);
        }
        new CatalogoSite(args[1], args[2], args.length > 3 ? args[3] : "2.6.0").iniciar(Integer.parseInt(args[0]));
    }

    public void iniciar(int porta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        server.createContext("/controlers/", this::atender);
        server.start();
        System.out.println("CatalogoSite em http://localhost:" + porta + "/ (conta " + email + ", versão " + versao + ")");
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String api = troca.getRequestURI().getPath().substring("/controlers/".length());
        Map<String, String> campos = lerCampos(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String resposta = responder(api, campos);
        campos.remove("pass");
        System.out.println("POST " + api + " " + campos + " -> " + (resposta == null ? "404" : resposta));
        byte[] corpo = (resposta == null ? "" : resposta).getBytes(StandardCharsets.UTF_8);
        troca.sendResponseHeaders(resposta == null ? 404 : 200, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(corpo);
        }
    }

    private String responder(String api, Map<String, String> campos) {
        if (api.equals("api_version_sicronizar_produto.php")) {
            return versao;
        }
        boolean login = email.equals(campos.get("user")) && senha.equals(campos.get("pass"));
        switch (api) {
            case "api_check_login.php":
                return String.valueOf(login);
            case "api_check_login_eans.php":
                return login ? "true:" + String.join(",", produtos.keySet()) : "false:";
            case "api_check_login_id.php":
                return login ? "true:" + id : "false:";
            case "api_check_login_link.php":
                return login ? "true:" + link : "false:";
            case "api_add_produto.php": {
                if (!login) {
                    return "false:";
                }
                String linha = campos.getOrDefault("produto", "");
                String atual = produtos.get(codigo(linha));
                if (atual == null) {
                    produtos.put(codigo(linha), linha);
                    return "true:0";
                }
                // 2: same name, the program sends it as an update; 1: another name, it deletes and adds again
                return campo(atual, 1).equals(campo(linha, 1)) ? "true:2" : "true:1";
            }
            case "api_update_produto.php": {
                String linha = campos.getOrDefault("produto", "");
                if (!login || !produtos.containsKey(codigo(linha))) {
                    return "false";
                }
                produtos.put(codigo(linha), linha);
                return "true";
            }
            case "api_delete_produto.php":
                if (!login) {
                    return "false";
                }
                produtos.remove(campos.getOrDefault("ean", ""));
                return "true";
            case "api_check_oferta_produto.php": {
                if (!login) {
                    return "false";
                }
                // "true" stands for an empty list: every offer goes
                List<String> eans = List.of(campos.getOrDefault("eans", "true").split(";"));
                ofertas.keySet().removeIf(codigo -> !eans.contains(codigo));
                return "true";
            }
            case "api_oferta_produto.php": {
                if (!login) {
                    return "false";
                }
                String linha = campos.getOrDefault("produto", "");
                ofertas.put(codigo(linha), linha);
                return "true";
            }
            case "api_deletar_categorias_vazia.php":
                // Products here carry no categories, so no category is ever empty.
                return String.valueOf(login);
            default:
                return null;
        }
    }

    private static String codigo(String linha) {
        return campo(linha, 0);
    }

    private static String campo(String linha, int indice) {
        String[] partes = linha.split(";");
        return indice < partes.length ? partes[indice].trim() : "";
    }

    private static Map<String, String> lerCampos(String corpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return campos;
    }
}
