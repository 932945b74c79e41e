package configcenter;

import com.alibaba.fastjson.JSON;
import com.github.weltefen.dto.ConfigDTO;
import com.github.weltefen.dto.ConfigRequest;
import com.github.weltefen.dto.ConfigResponse;
import com.github.weltefen.intern.HttpCode;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for the config center, a server that can't be had here. It serves a folder holding one subfolder per
 * profile with the config files: HTTP on loopback (/cs/core/reload, /compensate and /report) and, over ZeroMQ, a
 * push of each file that changes in the folder, looked over every second.
 */
@Slf4j
public class ConfigCenter {
    private static final String SEPARATOR = String.valueOf((char) 3);
    private final Path root;
    private final HttpServer http;
    private final ZContext context = new ZContext();
    private final ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
    private final ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor();
    private Map<Path, byte[]> files;
    /**
     * What the center was asked, in order: "reload name", "compensate name" or "report name profile".
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public ConfigCenter(Path root, int httpPort, int zmqPort) throws IOException {
        this.root = root;
        this.files = scan();
        publisher.bind("tcp://127.0.0.1:" + zmqPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        for (String action : List.of("reload", "compensate", "report")) {
            http.createContext("/cs/core/" + action, exchange -> handle(action, exchange));
        }
        http.start();
        scanner.scheduleWithFixedDelay(this::publishChanges, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Arguments: the folder, the HTTP port and the ZeroMQ port.
     */
    public static void main(String[] args) throws IOException {
        new ConfigCenter(Paths.get(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        log.info("config center stand-in serves {} on http://127.0.0.1:{}/cs/core and tcp://127.0.0.1:{}", args[0],
                args[1], args[2]);
    }

    public void stop() {
        scanner.shutdownNow();
        http.stop(0);
        context.close();
    }

    private void handle(String action, HttpExchange exchange) throws IOException {
        ConfigRequest request = JSON.parseObject(exchange.getRequestBody(), ConfigRequest.class);
        ConfigResponse response = new ConfigResponse();
        for (ConfigDTO dto : request.getConfigs()) {
            String call = action + " " + dto.getName() + (action.equals("report") ? " " + dto.getProfile() : "");
            log.info("{} from {}", call, request.getProcessName());
            calls.add(call);
            if (!action.equals("report")) {
                response.add(answer(dto, request.getProfiles()));
            }
        }
        byte[] body = JSON.toJSONBytes(response);
        exchange.sendResponseHeaders(HttpCode.SUCCESS, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Takes the first profile that holds the file: 404 when none does, 304 when the md5 is the caller's, else 200.
     */
    private ConfigDTO answer(ConfigDTO asked, List<String> profiles) throws IOException {
        for (String profile : profiles) {
            Path file = root.resolve(profile).resolve(asked.getName());
            if (Files.isRegularFile(file)) {
                byte[] content = Files.readAllBytes(file);
                String md5 = Hashing.md5().hashBytes(content).toString();
                if (md5.equals(asked.getMd5())) {
                    return ConfigDTO.builder().name(asked.getName()).profile(profile).code(HttpCode.NOT_MODIFIED).build();
                }
                return new ConfigDTO(asked.getName(), md5, profile, HttpCode.SUCCESS, content);
            }
        }
        return ConfigDTO.builder().name(asked.getName()).code(HttpCode.NOT_FOUND).build();
    }

    private Map<Path, byte[]> scan() throws IOException {
        Map<Path, byte[]> found = new HashMap<>();
        try (Stream<Path> paths = Files.walk(root, 2)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path relative = root.relativize(path);
                if (relative.getNameCount() == 2 && Files.isRegularFile(path)) {
                    found.put(relative, Files.readAllBytes(path));
                }
            }
        }
        return found;
    }

    /**
     * Publishes profile, name, md5 and content joined by the char 3; a deleted file goes with an empty md5 only.
     */
    private void publishChanges() {
        try {
            Map<Path, byte[]> now = scan();
            now.forEach((path, content) -> {
                if (!Arrays.equals(content, files.get(path))) {
                    publish(path, content);
                }
            });
            files.keySet().stream().filter(i -> !now.containsKey(i)).forEach(i -> publish(i, null));
            files = now;
        } catch (Exception e) {
            log.warn("cannot look over {}", root, e);
        }
    }

    private void publish(Path path, byte[] content) {
        String message = path.getName(0) + SEPARATOR + path.getName(1) + SEPARATOR;
        if (content != null) {
            message += Hashing.md5().hashBytes(content) + SEPARATOR + new String(content, StandardCharsets.UTF_8);
        }
        log.info("push {}", path);
        publisher.send(message);
    }
}
