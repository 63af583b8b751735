/*
 * Builds in memory the bytes of the files served from issue and feed maps: A5 PDFs with one page
 * per entry of "pages", encrypted with the issue's pdfDecryptionKey as user password; zips of
 * enrichment and reflow content; a JSON table of contents grouping articles by category; an RSS
 * 2.0 feed with extra tags in RSS_NAMESPACE; AES/CBC/PKCS5 article bodies in Base64 whose key and
 * IV come from system properties; solid-colour PNG or JPEG images; and mono 8 kHz 16-bit WAV
 * tones. Colours come from the issue's color or from a hue derived from a string's hashCode, so
 * the same name always gives the same image.
 */
package com.melvarex.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Stand-in support for the replacement kiosk server: builds the files it serves from its data
 * (issue PDFs protected with the issue's pdfDecryptionKey, enrichment and reflow zips, tables of
 * contents, solid-colour images, a video from its data folder, a short tone for podcasts and sounds, RSS XML and
 * article pages).
 */
final class KioskFiles {

    /** Namespace of the RSS tags the app's RssFeedHelper reads besides plain RSS 2.0. */
    static final String RSS_NAMESPACE = "urn:melvarex:kiosk:rss";

    /** Keys of published_v1.json whose values name a file of the enrichment folder. */
    private static final List<String> ENRICHMENT_FILE_KEYS = Arrays.asList("Image", "ImageOff", "ImageOn",
            "ImageFrame", "Resource", "VideoSource", "AudioSource");

    private KioskFiles() {
    }

    static byte[] issuePdf(Map<String, Object> issue) throws IOException {
        final Color color = colorOf(issue);
        final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        final PDType1Font titleFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        try (PDDocument document = new PDDocument()) {
            List<String> pageTexts = strings(issue.get("pages"));
            for (int index = 0; index < pageTexts.size(); index++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                float width = page.getMediaBox().getWidth();
                float height = page.getMediaBox().getHeight();
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.setNonStrokingColor(color);
                    stream.addRect(0, 0, width, height);
                    stream.fill();
                    stream.setNonStrokingColor(Color.WHITE);
                    stream.addRect(24, height - 300, width - 48, 270);
                    stream.fill();
                    stream.setNonStrokingColor(Color.BLACK);
                    stream.beginText();
                    stream.setFont(titleFont, 16);
                    stream.newLineAtOffset(36, height - 60);
                    stream.showText(String.valueOf(issue.get("name")));
                    stream.setFont(font, 12);
                    stream.newLineAtOffset(0, -30);
                    for (String line : wrap(pageTexts.get(index), 48)) {
                        stream.showText(line);
                        stream.newLineAtOffset(0, -18);
                    }
                    stream.newLineAtOffset(0, -18);
                    stream.showText("Page " + (index + 1) + " / " + pageTexts.size());
                    stream.endText();
                }
            }
            AccessPermission accessPermission = new AccessPermission();
            StandardProtectionPolicy policy = new StandardProtectionPolicy(
                    "editeur-" + issue.get("contentId"), String.valueOf(issue.get("pdfDecryptionKey")),
                    accessPermission);
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            return output.toByteArray();
        }
    }

    /**
     * Zip holding published_v1.json at its root and every file the JSON names, each video being the
     * data folder's.
     */
    static byte[] enrichmentZip(Map<String, Object> issue, byte[] video) throws IOException {
        Object enrichment = issue.get("enrichment");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("published_v1.json", Json.write(enrichment).getBytes(StandardCharsets.UTF_8));
        List<String> names = new ArrayList<>();
        collectFileNames(enrichment, names);
        for (String name : names) {
            entries.put(name, name.endsWith(".mp4") ? video : fileForName(name, String.valueOf(issue.get("name"))));
        }
        return zip(entries);
    }

    /** Zip holding reflow.json at its root, with html/, txt/ and img/ files for each article. */
    static byte[] reflowZip(Map<String, Object> issue) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        List<Object> reflowArticles = new ArrayList<>();
        for (Map<String, Object> article : maps(issue.get("articles"))) {
            String id = String.valueOf(article.get("id"));
            Map<String, Object> reflowArticle = new LinkedHashMap<>();
            reflowArticle.put("id", id);
            reflowArticle.put("date", issue.get("publicationDate"));
            reflowArticle.put("title", article.get("title"));
            reflowArticle.put("subtitle", textOf(article.get("subtitle")));
            reflowArticle.put("author", textOf(article.get("author")));
            reflowArticle.put("theme", textOf(article.get("theme")));
            reflowArticle.put("pages", article.get("pages"));
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("name", id + "-1.png");
            image.put("caption", article.get("title"));
            List<Object> images = new ArrayList<>();
            images.add(image);
            reflowArticle.put("images", images);
            reflowArticles.add(reflowArticle);

            String body = "<h1>" + article.get("title") + "</h1><h2>" + textOf(article.get("subtitle"))
                    + "</h2><p><i>" + textOf(article.get("author")) + "</i></p><p>"
                    + textOf(article.get("description")) + "</p><img src=\"../img/" + id + "-1.png\"/>";
            entries.put("html/" + id + ".html", htmlPage(String.valueOf(article.get("title")), body));
            entries.put("txt/" + id + ".txt", (article.get("title") + "\n\n"
                    + textOf(article.get("description"))).getBytes(StandardCharsets.UTF_8));
            entries.put("img/" + id + "-1.png", image(id, 200, 120, "png"));
        }
        entries.put("reflow.json", Json.write(reflowArticles).getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** Table of contents: the issue's articles grouped by category, in order of appearance. */
    static byte[] tableOfContents(Map<String, Object> issue) {
        Map<String, List<Object>> categories = new LinkedHashMap<>();
        for (Map<String, Object> article : maps(issue.get("articles"))) {
            String category = article.containsKey("category") ? String.valueOf(article.get("category")) : "default";
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("title", article.get("title"));
            entry.put("description", textOf(article.get("description")));
            entry.put("page", ((List<?>) article.get("pages")).get(0));
            categories.computeIfAbsent(category, key -> new ArrayList<>()).add(entry);
        }
        List<Object> tableOfContents = new ArrayList<>();
        for (Map.Entry<String, List<Object>> category : categories.entrySet()) {
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("category", category.getKey());
            section.put("articles", category.getValue());
            tableOfContents.add(section);
        }
        return Json.write(tableOfContents).getBytes(StandardCharsets.UTF_8);
    }

    /** RSS 2.0 feed; the app-specific fields are in the RSS_NAMESPACE tags. */
    static byte[] rssFeed(Map<String, Object> feed, String root) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\" xmlns:mz=\"").append(RSS_NAMESPACE).append("\"><channel>");
        xml.append("<title>").append(escapeXml(String.valueOf(feed.get("title")))).append("</title>");
        xml.append("<link>").append(root).append("rss/").append(feed.get("id")).append(".xml</link>");
        xml.append("<description>").append(escapeXml(textOf(feed.get("description")))).append("</description>");
        for (Map<String, Object> item : maps(feed.get("items"))) {
            String id = String.valueOf(item.get("id"));
            xml.append("<item><guid isPermaLink=\"false\">").append(id).append("</guid>");
            xml.append("<title>").append(escapeXml(String.valueOf(item.get("title")))).append("</title>");
            xml.append("<mz:subtitle>").append(escapeXml(textOf(item.get("subtitle")))).append("</mz:subtitle>");
            xml.append("<description>").append(escapeXml(textOf(item.get("description")))).append("</description>");
            String link = item.containsKey("link") ? String.valueOf(item.get("link"))
                    : item.containsKey("free") ? root + "articles/" + id + "-gratuit.html"
                    : root + "audio/" + item.get("audio");
            xml.append("<link>").append(escapeXml(link)).append("</link>");
            xml.append("<pubDate>").append(rfc822.format(parseIsoDate(String.valueOf(item.get("publishedOn")))))
                    .append("</pubDate>");
            xml.append("<mz:type>").append(item.get("type")).append("</mz:type>");
            xml.append("<mz:access>").append(item.get("access")).append("</mz:access>");
            if (item.containsKey("image")) {
                xml.append("<mz:image>").append(root).append("rss/images/").append(item.get("image"))
                        .append("</mz:image>");
            }
            if (item.containsKey("free")) {
                xml.append("<mz:freeLink>").append(root).append("articles/").append(id)
                        .append("-gratuit.html</mz:freeLink>");
            }
            if (item.containsKey("paid")) {
                xml.append("<mz:paidLink>").append(root).append("articles/").append(id)
                        .append("-abonne.html</mz:paidLink>");
            }
            if (item.containsKey("audio")) {
                xml.append("<enclosure url=\"").append(root).append("audio/").append(item.get("audio"))
                        .append("\" type=\"audio/wav\" length=\"")
                        .append(wav(((Number) item.get("durationSeconds")).intValue()).length).append("\"/>");
                xml.append("<mz:duration>").append(((Number) item.get("durationSeconds")).longValue() * 1000)
                        .append("</mz:duration>");
            }
            xml.append("</item>");
        }
        xml.append("</channel></rss>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Paid article body: Base64 of AES/CBC/PKCS5 with the article key and IV settings. */
    static byte[] encryptedArticle(byte[] html) throws GeneralSecurityException {
        String key = System.getProperty("kiosk.article.key", "kiosk-article-k1");
        String vector = System.getProperty("kiosk.article.iv", "kiosk-article-iv");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(vector.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encode(cipher.doFinal(html));
    }

    static byte[] htmlPage(String title, String body) {
        return ("<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A picture, page or sound for a file name found in enrichment data. */
    static byte[] fileForName(String name, String title) throws IOException {
        if (name.endsWith(".html")) {
            return htmlPage(title, "<h2>" + title + "</h2><p>" + name + "</p>");
        }
        if (name.endsWith(".wav")) {
            return wav(2);
        }
        return image(name, 320, 240, name.endsWith(".png") ? "png" : "jpg");
    }

    /** Solid image whose colour is derived from the seed (an issue's colour or a file name). */
    static byte[] image(String seed, int width, int height, String format) throws IOException {
        return image(colorFromSeed(seed), width, height, format);
    }

    static byte[] image(Color color, int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg".equals(format) ? "jpeg" : "png", output);
        return output.toByteArray();
    }

    /** Mono 8 kHz 16-bit PCM WAV holding a 440 Hz tone of the given length. */
    static byte[] wav(int seconds) {
        int sampleRate = 8000;
        int samples = sampleRate * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 8000));
        }
        return buffer.array();
    }

    static Color colorOf(Map<String, Object> issue) {
        Object color = issue.get("color");
        return color != null ? Color.decode(String.valueOf(color)) : colorFromSeed(String.valueOf(issue.get("contentId")));
    }

    static Color colorFromSeed(String seed) {
        float hue = (seed.hashCode() & 0xffff) / 65535f;
        return Color.getHSBColor(hue, 0.55f, 0.75f);
    }

    static Date parseIsoDate(String isoDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(isoDate);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(isoDate, e);
        }
    }

    static String textOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object value) {
        List<Map<String, Object>> maps = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                maps.add((Map<String, Object>) item);
            }
        }
        return maps;
    }

    static List<String> strings(Object value) {
        List<String> strings = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                strings.add(String.valueOf(item));
            }
        }
        return strings;
    }

    /** Collects the values of the keys that name a file of the enrichment folder, URLs left out. */
    private static void collectFileNames(Object value, List<String> names) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String name = String.valueOf(entry.getValue());
                if (ENRICHMENT_FILE_KEYS.contains(entry.getKey())) {
                    if (!name.contains("://") && !names.contains(name)) {
                        names.add(name);
                    }
                } else {
                    collectFileNames(entry.getValue(), names);
                }
            }
        } else if (value instanceof List) {
            for (Object child : (List<?>) value) {
                collectFileNames(child, names);
            }
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return output.toByteArray();
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
