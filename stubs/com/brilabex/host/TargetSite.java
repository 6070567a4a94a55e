// Stand-in for another Brilabex server, the target of an Import; that server is not rebuilt here.
// It answers POST /Brilabex/ExtensionPackageUploader?purpose=import&validate=true|false from a client that
// sends its appKey and an X-XSRF-TOKEN header: it validates each extension zip inside the uploaded zip
// from that extension's metadata.xml and, unless validate=true, unpacks it into <extensions folder>/<name>/.
package com.brilabex.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import com.brilabex.common.utils.XMLUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TargetSite
{
    private static final String[] PACKAGE_ATTRIBUTES = {"vendor", "name", "minimumBrilaBexVersion", "packageVersion", "buildNumber"};

    public static void main(String[] args) throws IOException
    {
        if (args.length != 3)
        {
            System.err.println("usage: TargetSite <port> <appKey> <extensions folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("Target site at http://127.0.0.1:" + server.getAddress().getPort() + "/Brilabex, installing into " + args[2]);
    }

    public static HttpServer start(int port, String appKey, File extensionsFolder) throws IOException
    {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), appKey, extensionsFolder);
    }

    // serves the uploader on the given server, which may be an HttpsServer
    public static HttpServer start(HttpServer server, String appKey, File extensionsFolder)
    {
        server.createContext("/Brilabex/ExtensionPackageUploader", exchange ->
        {
            try
            {
                handle(exchange, appKey, extensionsFolder);
            }
            catch (Exception e)
            {
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String appKey, File extensionsFolder) throws Exception
    {
        if (!appKey.equals(exchange.getRequestHeaders().getFirst("appKey")) || exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN") == null)
        {
            answer(exchange, 401, "appKey and X-XSRF-TOKEN headers are required");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || !"import".equals(query.get("purpose")) || contentType == null)
        {
            answer(exchange, 400, "Expected a multipart POST with purpose=import");
            return;
        }
        byte[] upload = uploadedFile(exchange, new ParameterParser().parse(contentType, ';').get("boundary"));
        if (upload == null)
        {
            answer(exchange, 400, "No file in the upload");
            return;
        }

        Map<String, byte[]> extensions = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload)))
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                if (!e.isDirectory() && e.getName().endsWith(".zip"))
                    extensions.put(e.getName(), zip.readAllBytes());
        }

        boolean install = !"true".equals(query.get("validate"));
        JSONArray validated = new JSONArray();
        JSONArray installed = new JSONArray();
        for (Map.Entry<String, byte[]> extension : extensions.entrySet())
        {
            Element metadata = packageOf(extension.getValue());
            if (metadata == null)
            {
                validated.put(reportRow("Extension zip has no metadata.xml with an ExtensionPackage [" + extension.getKey() + "]", 1, null, extension.getKey()));
                continue;
            }
            String name = metadata.getAttribute("name");
            validated.put(reportRow("Extension package validated [" + name + "]", 0, metadata, name));
            if (install)
            {
                unpack(extension.getValue(), new File(extensionsFolder, name).toPath());
                installed.put(reportRow("Extension package installed [" + name + "]", 0, metadata, name));
            }
        }
        JSONArray rows = new JSONArray().put(new JSONObject().put("validate", new JSONObject().put("rows", validated)));
        if (install)
            rows.put(new JSONObject().put("install", new JSONObject().put("rows", installed)));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, 200, new JSONObject().put("rows", rows).toString());
    }

    // the content of the first part that carries a file name
    private static byte[] uploadedFile(HttpExchange exchange, String boundary) throws IOException
    {
        if (boundary == null)
            return null;
        MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary())
        {
            boolean isFile = parts.readHeaders().contains("filename=");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            parts.readBodyData(body);
            if (isFile)
                return body.toByteArray();
        }
        return null;
    }

    // the ExtensionPackage element of the extension zip's metadata.xml, or null when it has none
    private static Element packageOf(byte[] extensionZip)
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(extensionZip)))
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                if (e.getName().equals("metadata.xml"))
                {
                    Element element = (Element) XMLUtilities.getDocument(new ByteArrayInputStream(zip.readAllBytes())).getElementsByTagName("ExtensionPackage").item(0);
                    return element == null || element.getAttribute("name").isEmpty() ? null : element;
                }
        }
        catch (Exception e)
        {
            // an unreadable zip or metadata.xml fails validation
        }
        return null;
    }

    private static JSONObject reportRow(String message, int status, Element metadata, String name)
    {
        JSONArray dependencies = new JSONArray();
        String dependsOn = metadata == null ? "" : metadata.getAttribute("dependsOn");
        for (String dependency : dependsOn.isEmpty() ? new String[0] : dependsOn.split(","))
        {
            String[] nameVersion = dependency.trim().split(":", 2);
            String[] version = (nameVersion.length > 1 ? nameVersion[1] : "").split("\\.");
            dependencies.put(new JSONObject().put("extensionName", nameVersion[0])
                    .put("extensionMajor", version[0])
                    .put("extensionMinor", version.length > 1 ? version[1] : "")
                    .put("extensionPatch", version.length > 2 ? version[2] : ""));
        }
        JSONObject extensionPackage = new JSONObject();
        for (String attribute : PACKAGE_ATTRIBUTES)
            extensionPackage.put(attribute, metadata == null ? "" : metadata.getAttribute(attribute));
        extensionPackage.put("name", name);
        return new JSONObject().put("reportMessage", message).put("extensionReportStatus", status)
                .put("extensionDependencies", new JSONObject().put("rows", dependencies))
                .put("extensionPackage", new JSONObject().put("rows", new JSONArray().put(extensionPackage)));
    }

    private static void unpack(byte[] extensionZip, Path folder) throws IOException
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(extensionZip)))
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
            {
                Path target = folder.resolve(e.getName());
                if (e.isDirectory())
                    Files.createDirectories(target);
                else
                {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
