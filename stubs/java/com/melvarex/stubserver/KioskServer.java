/*
 * Serves JSON endpoints and generated files on the loopback interface under /api52/, built from
 * the JSON data files and video read once in the constructor, which also builds in memory the
 * files of each issue and its supplements. handle form-decodes the query and then any POST body
 * into one map, where body values replace query values with the same key. It records the request
 * for getReceivedRequests, and route picks an endpoint by path, falling back to serveFile, whose
 * bodies honour a Range header. sendData wraps answers as {"status":0,"data":…} with ${root}
 * replaced by getRoot(). shared() keeps one server and writes its root to kiosk.server.root, so it
 * must run before that property is read.
 */
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the kiosk's backend server (stand-in: the real one can't be had). It serves,
 * on the loopback interface only, the protocol the app speaks (form-encoded POSTs answered with
 * {"status", "data"}, file GETs with Range) from its own data files in stubs/server-data
 * (setting "kiosk.server.data"): application data, content ids, issues, update checks, editor and
 * corporate logins, push registration, monitoring, spare activation, keyword search, FCAd, issue
 * files, covers and page images, tables of contents, RSS feeds and articles. Every answer is
 * computed from that data and the request. The app is pointed at it with the system property
 * "kiosk.server.root" (see GenericConst).
 */
public class KioskServer {

    private static final String BASE_PATH = "/api52/";
    private static final int THROTTLED_CHUNK_SIZE = 256;
    private static KioskServer sharedServer;

    private final HttpServer httpServer;
    private final ExecutorService executorService;
    private final Map<String, Object> applicationData;
    private final List<Map<String, Object>> issues;
    private final Map<String, Object> accounts;
    private final List<Map<String, Object>> rssFeeds;
    private final Map<String, Object> fcadData;
    /** The video that every video enrichment of the data plays. */
    private final byte[] video;
    private final Map<String, byte[]> issueFiles = new HashMap<>();
    private final List<ReceivedRequest> receivedRequests = Collections.synchronizedList(new ArrayList<>());

    /** What the server received, kept so that a caller can see what reached it. */
    public static class ReceivedRequest {
        public final String path;
        public final Map<String, String> parameters;
        public final String range;

        ReceivedRequest(String path, Map<String, String> parameters, String range) {
            this.path = path;
            this.parameters = parameters;
            this.range = range;
        }
    }

    private KioskServer(int port) throws IOException {
        File dataDirectory = new File(System.getProperty("kiosk.server.data", "stubs/server-data"));
        applicationData = Json.parseObject(read(new File(dataDirectory, "app.json")));
        issues = KioskFiles.maps(Json.parse(read(new File(dataDirectory, "issues.json"))));
        accounts = Json.parseObject(read(new File(dataDirectory, "accounts.json")));
        rssFeeds = KioskFiles.maps(Json.parse(read(new File(dataDirectory, "rss.json"))));
        fcadData = Json.parseObject(read(new File(dataDirectory, "fcad.json")));
        video = Files.readAllBytes(new File(dataDirectory, "video.mp4").toPath());
        for (Map<String, Object> issue : allIssues()) {
            buildIssueFiles(issue);
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executorService = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "kiosk-server");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executorService);
        httpServer.createContext(BASE_PATH, this::handle);
        httpServer.start();
    }

    public static KioskServer start(int port) {
        try {
            return new KioskServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the kiosk server", e);
        }
    }

    /**
     * One server per class loader; the app's setting points at it. It takes the port of a
     * loopback root already set in "kiosk.server.root" when that port is free, else a free port.
     */
    public static synchronized KioskServer shared() {
        if (sharedServer == null) {
            String root = System.getProperty("kiosk.server.root", "");
            int port = 0;
            if (root.startsWith("http://127.0.0.1:")) {
                port = Integer.parseInt(root.replaceAll("^http://127\\.0\\.0\\.1:(\\d+)/.*$", "$1"));
            }
            try {
                sharedServer = new KioskServer(port);
            } catch (IOException e) {
                sharedServer = start(0);
            }
            System.setProperty("kiosk.server.root", sharedServer.getRoot());
        }
        return sharedServer;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        KioskServer server = start(port);
        System.setProperty("kiosk.server.root", server.getRoot());
        System.out.println("Serveur du kiosque : " + server.getRoot());
        // The server's threads are daemons: the command runs until it is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    public String getRoot() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        httpServer.stop(0);
        executorService.shutdownNow();
    }

    /** The requests received on one endpoint or file path (relative to the root), oldest first. */
    public List<ReceivedRequest> getReceivedRequests(String path) {
        List<ReceivedRequest> matching = new ArrayList<>();
        synchronized (receivedRequests) {
            for (ReceivedRequest receivedRequest : receivedRequests) {
                if (receivedRequest.path.equals(path)) {
                    matching.add(receivedRequest);
                }
            }
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            Map<String, String> parameters = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), parameters);
            if ("POST".equals(exchange.getRequestMethod())) {
                // The app sends a form whatever Content-Type it announces.
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), parameters);
            }
            receivedRequests.add(new ReceivedRequest(path, parameters, exchange.getRequestHeaders().getFirst("Range")));
            route(exchange, path, parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> parameters) throws IOException {
        switch (path) {
            case "fetchApplicationData":
                sendData(exchange, applicationData(parameters.get("kioskUserToken")));
                return;
            case "fetchContentIdsList":
                sendData(exchange, contentIdsList(parameters));
                return;
            case "fetchContent":
                sendData(exchange, contents(parameters));
                return;
            case "checkContentUpdate":
                sendData(exchange, contentUpdates(parameters));
                return;
            case "loginToCorporate":
            case "loginToCorporateByProfile":
                corporateLogin(exchange, parameters);
                return;
            case "loginToEditor":
                editorLogin(exchange, parameters);
                return;
            case "registerToPush":
            case "monitoring":
            case "notifySpareActivation":
                // Only recorded: the app reads no answer from these.
                sendData(exchange, new LinkedHashMap<>());
                return;
            case "searchContent":
                sendData(exchange, search(parameters));
                return;
            case "fcad":
                Object advert = fcadData.get(parameters.get("fcadId"));
                send(exchange, 200, "application/json; charset=utf-8", advert == null ? new byte[0]
                        : substituteRoot(Json.write(advert)).getBytes(StandardCharsets.UTF_8));
                return;
            default:
                serveFile(exchange, path, parameters);
        }
    }

    private Map<String, Object> applicationData(String kioskUserToken) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("parameters", applicationData.get("parameters"));
        List<Object> rubrics = new ArrayList<>();
        for (Map<String, Object> rubric : KioskFiles.maps(applicationData.get("rubrics"))) {
            Map<String, Object> rubricData = new LinkedHashMap<>(rubric);
            rubricData.put("offeredContentIds", offeredContentIds(String.valueOf(rubric.get("rubricId"))));
            rubrics.add(rubricData);
        }
        data.put("rubrics", rubrics);
        List<Object> overview = new ArrayList<>();
        for (Map<String, Object> entry : KioskFiles.maps(applicationData.get("overview"))) {
            Map<String, Object> entryData = new LinkedHashMap<>(entry);
            if ("RUBRIC_PREVIEW".equals(entry.get("type"))) {
                String rubricId = String.valueOf(entry.get("rubricId"));
                List<String> contentIds = rubricContentIds(rubricId, kioskUserToken);
                int displayed = ((Number) entry.get("displayedContentIds")).intValue();
                entryData.put("displayedContentIds", new ArrayList<>(
                        contentIds.subList(0, Math.min(displayed, contentIds.size()))));
                entryData.put("issueCount", contentIds.size());
                entryData.put("overviewIssueDisplayRange", rubricDisplayRange(rubricId));
                entryData.put("offeredContentIds", offeredContentIds(rubricId));
            }
            overview.add(entryData);
        }
        data.put("overview", overview);
        data.put("plusSectionLinks", applicationData.get("plusSectionLinks"));
        data.put("rssFeeds", applicationData.get("rssFeeds"));
        data.put("storeSubscriptions", applicationData.get("storeSubscriptions"));
        data.put("protectedUrls", applicationData.get("protectedUrls"));
        return data;
    }

    private Map<String, Object> contentIdsList(Map<String, String> parameters) {
        List<String> requestedRubricIds = KioskFiles.strings(jsonArray(parameters.get("rubricIds")));
        List<Object> rubrics = new ArrayList<>();
        for (Map<String, Object> rubric : KioskFiles.maps(applicationData.get("rubrics"))) {
            String rubricId = String.valueOf(rubric.get("rubricId"));
            if (!requestedRubricIds.isEmpty() && !requestedRubricIds.contains(rubricId)) {
                continue;
            }
            Map<String, Object> rubricData = new LinkedHashMap<>();
            rubricData.put("rubricId", rubricId);
            rubricData.put("contentIds", rubricContentIds(rubricId, parameters.get("kioskUserToken")));
            rubricData.put("offeredContentIds", offeredContentIds(rubricId));
            rubrics.add(rubricData);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rubrics", rubrics);
        return data;
    }

    private Map<String, Object> contents(Map<String, String> parameters) {
        List<Object> issueList = new ArrayList<>();
        String kioskUserToken = parameters.get("kioskUserToken");
        for (String contentId : KioskFiles.strings(jsonArray(parameters.get("contentIds")))) {
            Map<String, Object> issue = topIssueFor(contentId);
            if (issue != null && isVisible(issue, kioskUserToken) && !issueList.contains(issueJson(issue))) {
                issueList.add(issueJson(issue));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("issues", issueList);
        return data;
    }

    /** Issues whose timestamp is newer than the one the app sent for them. */
    private Map<String, Object> contentUpdates(Map<String, String> parameters) {
        List<String> contentIds = KioskFiles.strings(jsonArray(parameters.get("contentIds")));
        List<String> timestamps = KioskFiles.strings(jsonArray(parameters.get("contentTs")));
        List<Object> issueList = new ArrayList<>();
        for (int i = 0; i < contentIds.size() && i < timestamps.size(); i++) {
            Map<String, Object> issue = topIssueFor(contentIds.get(i));
            if (issue != null && isVisible(issue, parameters.get("kioskUserToken"))
                    && ((Number) issue.get("timestamp")).longValue() > Long.parseLong(timestamps.get(i))) {
                issueList.add(issueJson(issue));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("issues", issueList);
        return data;
    }

    private void corporateLogin(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        Map<String, Object> account = parameters.containsKey("profile")
                ? findAccount("corporateAccounts", "profile", parameters.get("profile"), null, null)
                : findAccount("corporateAccounts", "login", parameters.get("login"), "password",
                parameters.get("password"));
        if (account == null) {
            sendError(exchange, parameters.containsKey("profile") ? "unknownProfile" : "wrongCredentials");
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("kioskUserToken", account.get("token"));
        data.put("message", account.get("message"));
        sendData(exchange, data);
    }

    private void editorLogin(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        Map<String, Object> account = findAccount("editorAccounts", "login", parameters.get("login"), "password",
                parameters.get("password"));
        if (account == null) {
            sendError(exchange, "wrongCredentials");
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rubrics", account.get("rubrics"));
        data.put("issues", account.get("issues"));
        data.put("profiles", account.get("profiles"));
        data.put("message", account.get("message"));
        sendData(exchange, data);
    }

    /** Keyword search over the issues' page texts; OR needs one keyword, AND needs all of them. */
    private Map<String, Object> search(Map<String, String> parameters) {
        List<String> keywords = new ArrayList<>();
        for (String keyword : KioskFiles.strings(jsonArray(parameters.get("keywords")))) {
            keywords.add(normalize(keyword));
        }
        boolean allKeywords = "AND".equals(parameters.get("searchMode"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> issue : allIssues()) {
            if (!isVisible(issue, parameters.get("kioskUserToken")) || keywords.isEmpty()) {
                continue;
            }
            List<Object> pages = new ArrayList<>();
            List<String> foundKeywords = new ArrayList<>();
            long issueScore = 0;
            List<String> pageTexts = KioskFiles.strings(issue.get("pages"));
            for (int index = 0; index < pageTexts.size(); index++) {
                String pageText = normalize(pageTexts.get(index));
                long pageScore = 0;
                for (String keyword : keywords) {
                    int count = occurrences(pageText, keyword);
                    if (count > 0 && !foundKeywords.contains(keyword)) {
                        foundKeywords.add(keyword);
                    }
                    pageScore += count;
                }
                if (pageScore > 0) {
                    Map<String, Object> page = new LinkedHashMap<>();
                    // The app reads search pages as 0-based indexes.
                    page.put("page", index);
                    page.put("score", pageScore);
                    pages.add(page);
                    issueScore += pageScore;
                }
            }
            if (foundKeywords.isEmpty() || (allKeywords && foundKeywords.size() < keywords.size())) {
                continue;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("contentId", issue.get("contentId"));
            result.put("score", issueScore);
            result.put("pages", pages);
            results.add(result);
        }
        results.sort((first, second) -> Long.compare((Long) second.get("score"), (Long) first.get("score")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("contents", results);
        return data;
    }

    private void serveFile(HttpExchange exchange, String path, Map<String, String> parameters) throws IOException {
        // The spare host serves the same files under the same names.
        String filePath = path.startsWith("spare/") ? path.substring("spare/".length()) : path;
        String[] segments = filePath.split("/");
        String name = segments[segments.length - 1];
        byte[] body = null;
        String contentType = "application/octet-stream";
        if (filePath.startsWith("files/")) {
            body = issueFiles.get(name);
            contentType = name.endsWith(".pdf") ? "application/pdf" : "application/zip";
        } else if (filePath.startsWith("covers/")) {
            Map<String, Object> issue = issueById(name.replace(".png", ""));
            if (issue != null) {
                boolean highDefinition = filePath.startsWith("covers/hd/");
                body = KioskFiles.image(KioskFiles.colorOf(issue), highDefinition ? 420 : 210,
                        highDefinition ? 595 : 298, "png");
                contentType = "image/png";
            }
        } else if (filePath.startsWith("preview/") && segments.length == 4) {
            Map<String, Object> issue = issueById(segments[1]);
            int page = Integer.parseInt(name.replace(".jpg", ""));
            if (issue != null && page >= 1 && page <= KioskFiles.strings(issue.get("pages")).size()) {
                boolean highDefinition = "hd".equals(segments[2]);
                body = KioskFiles.image(KioskFiles.colorOf(issue), highDefinition ? 420 : 140,
                        highDefinition ? 595 : 198, "jpg");
                contentType = "image/jpeg";
            }
        } else if (filePath.startsWith("toc/")) {
            Map<String, Object> issue = issueById(name.replace(".json", ""));
            if (issue != null && issue.containsKey("articles")) {
                body = KioskFiles.tableOfContents(issue);
                contentType = "application/json; charset=utf-8";
            }
        } else if (filePath.startsWith("images/") || filePath.startsWith("rss/images/")) {
            body = KioskFiles.image(name, 320, 240, name.endsWith(".png") ? "png" : "jpg");
            contentType = name.endsWith(".png") ? "image/png" : "image/jpeg";
        } else if (filePath.startsWith("rss/")) {
            Map<String, Object> feed = findById(rssFeeds, name.replace(".xml", ""));
            if (feed != null) {
                body = substituteRoot(new String(KioskFiles.rssFeed(feed, getRoot()), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                contentType = "application/rss+xml; charset=utf-8";
            }
        } else if (filePath.startsWith("articles/")) {
            body = article(name);
            contentType = "text/html; charset=utf-8";
        } else if (filePath.startsWith("audio/")) {
            for (Map<String, Object> feed : rssFeeds) {
                for (Map<String, Object> item : KioskFiles.maps(feed.get("items"))) {
                    if (name.equals(item.get("audio"))) {
                        body = KioskFiles.wav(((Number) item.get("durationSeconds")).intValue());
                        contentType = "audio/wav";
                    }
                }
            }
        } else if (filePath.startsWith("pages/")) {
            webPage(exchange, name, parameters);
            return;
        }
        if (body == null) {
            send(exchange, 404, "text/plain; charset=utf-8", ("Introuvable : " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendRange(exchange, contentType, body);
    }

    /** Free articles in clear, paid ones encrypted the way the app decrypts them. */
    private byte[] article(String name) {
        for (Map<String, Object> feed : rssFeeds) {
            for (Map<String, Object> item : KioskFiles.maps(feed.get("items"))) {
                String id = String.valueOf(item.get("id"));
                if (name.equals(id + "-gratuit.html") && item.containsKey("free")) {
                    return KioskFiles.htmlPage(String.valueOf(item.get("title")), String.valueOf(item.get("free")));
                }
                if (name.equals(id + "-abonne.html") && item.containsKey("paid")) {
                    try {
                        return KioskFiles.encryptedArticle(KioskFiles.htmlPage(String.valueOf(item.get("title")),
                                String.valueOf(item.get("paid"))));
                    } catch (java.security.GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Web pages named by the data. The corporate web login form posts to "connexion", which sends
     * a signed-in account on to the intercepted URL with its profile.
     */
    private void webPage(HttpExchange exchange, String name, Map<String, String> parameters) throws IOException {
        if ("connexion".equals(name)) {
            Map<String, Object> account = findAccount("corporateAccounts", "login", parameters.get("login"),
                    "password", parameters.get("password"));
            if (account != null) {
                String profileUrl = substituteRoot(String.valueOf(((Map<?, ?>) applicationData.get("parameters"))
                        .get("corporateWebLoginInterceptedUrl")));
                exchange.getResponseHeaders().add("Location", profileUrl + "?profile="
                        + URLEncoder.encode(String.valueOf(account.get("profile")), "UTF-8"));
                send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
        }
        String title = name.replace(".html", "").replace('-', ' ');
        String body = "<h1>" + title + "</h1>";
        if ("connexion-entreprise.html".equals(name) || "connexion".equals(name)) {
            body += ("connexion".equals(name) ? "<p>" + errorMessage("wrongCredentials") + "</p>" : "")
                    + "<form method=\"post\" action=\"connexion\"><input name=\"login\"/>"
                    + "<input name=\"password\" type=\"password\"/><button>Se connecter</button></form>";
        }
        send(exchange, 200, "text/html; charset=utf-8", KioskFiles.htmlPage(title, body));
    }

    private void buildIssueFiles(Map<String, Object> issue) throws IOException {
        String contentId = String.valueOf(issue.get("contentId"));
        issueFiles.put(contentId + ".pdf", KioskFiles.issuePdf(issue));
        if (issue.containsKey("enrichment")) {
            issueFiles.put(contentId + "-enrichissements.zip", KioskFiles.enrichmentZip(issue, video));
        }
        if (Boolean.TRUE.equals(issue.get("reflow"))) {
            issueFiles.put(contentId + "-reflow.zip", KioskFiles.reflowZip(issue));
        }
    }

    /** The issue as the app reads it: its data less the server's own keys, plus computed ones. */
    private Map<String, Object> issueJson(Map<String, Object> issue) {
        String root = getRoot();
        String contentId = String.valueOf(issue.get("contentId"));
        long timestamp = ((Number) issue.get("timestamp")).longValue();
        Map<String, Object> json = new LinkedHashMap<>(issue);
        for (String serverKey : new String[]{"rubricId", "pages", "articles", "enrichment", "reflow", "color",
                "offered", "private", "supplements"}) {
            json.remove(serverKey);
        }
        json.put("pagesCount", KioskFiles.strings(issue.get("pages")).size());
        json.put("coverURL", root + "covers/" + contentId + ".png");
        json.put("coverSpareURL", root + "spare/covers/" + contentId + ".png");
        json.put("coverHDURL", root + "covers/hd/" + contentId + ".png");
        json.put("coverHDSpareURL", root + "spare/covers/hd/" + contentId + ".png");
        json.put("coverTimestamp", timestamp);
        putFile(json, contentId + ".pdf", "documentURL", "documentSpareURL", "pdfFileSize");
        json.put("pdfFileTime", timestamp);
        if (putFile(json, contentId + "-enrichissements.zip", "enrichmentURL", "enrichmentSpareURL",
                "enrichmentFileSize")) {
            json.put("enrichmentFileTime", timestamp);
        }
        if (putFile(json, contentId + "-reflow.zip", "reflowURL", "reflowSpareURL", "reflowFileSize")) {
            json.put("reflowFileTime", String.valueOf(timestamp));
        }
        if (issue.containsKey("articles")) {
            json.put("tableOfContentsURL", root + "toc/" + contentId + ".json");
            json.put("tableOfContentsTimestamp", timestamp);
        }
        if (issue.containsKey("supplements")) {
            List<Object> supplements = new ArrayList<>();
            for (Map<String, Object> supplement : KioskFiles.maps(issue.get("supplements"))) {
                supplements.add(issueJson(supplement));
            }
            json.put("supplements", supplements);
        }
        return json;
    }

    private boolean putFile(Map<String, Object> json, String fileName, String urlKey, String spareUrlKey,
                            String sizeKey) {
        byte[] file = issueFiles.get(fileName);
        if (file == null) {
            return false;
        }
        json.put(urlKey, getRoot() + "files/" + fileName);
        json.put(spareUrlKey, getRoot() + "spare/files/" + fileName);
        json.put(sizeKey, (long) file.length);
        return true;
    }

    /** Every issue and supplement. */
    private List<Map<String, Object>> allIssues() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> issue : issues) {
            all.add(issue);
            all.addAll(KioskFiles.maps(issue.get("supplements")));
        }
        return all;
    }

    private Map<String, Object> issueById(String contentId) {
        return findById(allIssues(), contentId);
    }

    /** The top-level issue for an id, so that a supplement's id brings its parent. */
    private Map<String, Object> topIssueFor(String contentId) {
        for (Map<String, Object> issue : issues) {
            if (contentId.equals(issue.get("contentId"))
                    || findById(KioskFiles.maps(issue.get("supplements")), contentId) != null) {
                return issue;
            }
        }
        return null;
    }

    private Map<String, Object> findById(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) {
            if (id.equals(item.get("contentId")) || id.equals(item.get("id"))) {
                return item;
            }
        }
        return null;
    }

    /** Private issues are seen only by the corporate accounts that list them. */
    private boolean isVisible(Map<String, Object> issue, String kioskUserToken) {
        if (!Boolean.TRUE.equals(issue.get("private"))) {
            return true;
        }
        Map<String, Object> account = findAccount("corporateAccounts", "token", kioskUserToken, null, null);
        return account != null && KioskFiles.strings(account.get("contentIds")).contains(issue.get("contentId"));
    }

    /** The rubric's visible issue ids, newest first. */
    private List<String> rubricContentIds(String rubricId, String kioskUserToken) {
        List<Map<String, Object>> rubricIssues = new ArrayList<>();
        for (Map<String, Object> issue : issues) {
            if (rubricId.equals(issue.get("rubricId")) && isVisible(issue, kioskUserToken)) {
                rubricIssues.add(issue);
            }
        }
        rubricIssues.sort((first, second) -> String.valueOf(second.get("publicationDate"))
                .compareTo(String.valueOf(first.get("publicationDate"))));
        List<String> contentIds = new ArrayList<>();
        for (Map<String, Object> issue : rubricIssues) {
            contentIds.add(String.valueOf(issue.get("contentId")));
        }
        return contentIds;
    }

    private List<String> offeredContentIds(String rubricId) {
        List<String> contentIds = new ArrayList<>();
        for (Map<String, Object> issue : issues) {
            if (rubricId.equals(issue.get("rubricId")) && Boolean.TRUE.equals(issue.get("offered"))) {
                contentIds.add(String.valueOf(issue.get("contentId")));
            }
        }
        return contentIds;
    }

    private Object rubricDisplayRange(String rubricId) {
        for (Map<String, Object> rubric : KioskFiles.maps(applicationData.get("rubrics"))) {
            if (rubricId.equals(rubric.get("rubricId"))) {
                return rubric.get("overviewIssueDisplayRange");
            }
        }
        return 0;
    }

    private Map<String, Object> findAccount(String kind, String key, String value, String secretKey,
                                            String secret) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> account : KioskFiles.maps(accounts.get(kind))) {
            if (value.equals(account.get(key)) && (secretKey == null || String.valueOf(account.get(secretKey))
                    .equals(secret))) {
                return account;
            }
        }
        return null;
    }

    private String errorMessage(String errorName) {
        return String.valueOf(((Map<?, ?>) ((Map<?, ?>) accounts.get("errors")).get(errorName)).get("errorMessage"));
    }

    private void sendError(HttpExchange exchange, String errorName) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", 1);
        envelope.put("data", ((Map<?, ?>) accounts.get("errors")).get(errorName));
        send(exchange, 200, "application/json; charset=utf-8",
                Json.write(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private void sendData(HttpExchange exchange, Map<String, Object> data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", 0);
        envelope.put("data", data);
        send(exchange, 200, "application/json; charset=utf-8",
                substituteRoot(Json.write(envelope)).getBytes(StandardCharsets.UTF_8));
    }

    /** Whole file, or the part a "Range: bytes=start-[end]" header asks for (206). */
    private void sendRange(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, contentType, body);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0].trim());
        int end = bounds[1].trim().isEmpty() ? body.length - 1
                : Math.min(Integer.parseInt(bounds[1].trim()), body.length - 1);
        if (start >= body.length || start > end) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
            send(exchange, 416, contentType, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        byte[] part = new byte[end - start + 1];
        System.arraycopy(body, start, part, 0, part.length);
        send(exchange, 206, contentType, part);
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            // The setting "kiosk.server.bytesPerSecond" slows the answers down, as a slow network.
            int bytesPerSecond = Integer.parseInt(System.getProperty("kiosk.server.bytesPerSecond", "0"));
            try (OutputStream output = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += THROTTLED_CHUNK_SIZE) {
                    if (bytesPerSecond <= 0) {
                        output.write(body, offset, body.length - offset);
                        break;
                    }
                    output.write(body, offset, Math.min(THROTTLED_CHUNK_SIZE, body.length - offset));
                    output.flush();
                    sleep(THROTTLED_CHUNK_SIZE * 1000L / bytesPerSecond);
                }
            }
        }
    }

    private String substituteRoot(String text) {
        return text.replace("${root}", getRoot());
    }

    private static Object jsonArray(String text) {
        return text == null || text.isEmpty() ? new ArrayList<>() : Json.parse(text);
    }

    private static void parseForm(String form, Map<String, String> parameters) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            parameters.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.FRENCH), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    private static int occurrences(String text, String keyword) {
        int count = 0;
        for (int index = text.indexOf(keyword); index >= 0 && !keyword.isEmpty();
             index = text.indexOf(keyword, index + keyword.length())) {
            count++;
        }
        return count;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
