/*
 * Runs the extension's export and import services end to end through ServiceRunner.call, against a
 * platform folder rebuilt before every test with two extensions, Alpha and Beta, where Beta
 * depends on Alpha 1.2.0. Export tests inspect the zips written into a file repository folder.
 * Import tests first export to the default zip, then start a local TargetSite on a free port and
 * compare the sorted text form of the report the service returns. Tests share JVM-wide system
 * properties and the platform folder, so layOutPlatform resets both, and stopTargetSite shuts down
 * any server a test left in targetSite.
 */
package com.brilabex.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brilabex.host.ServiceRunner;
import com.brilabex.host.TargetSite;
import com.brilabex.types.InfoTable;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// BRILABEX_PLATFORM_SETTINGS is set by surefire; each test lays out a platform there with two extensions
class ExtensionsExportTest
{
    /**
     * Path.of throws NullPointerException when the variable is unset, so class initialisation
     * fails and no test in the class runs.
     */
    static final Path PLATFORM = Path.of(System.getenv("BRILABEX_PLATFORM_SETTINGS"));
    static final Path REPOSITORY = PLATFORM.resolve("repository").resolve("ExtensionExportFileRepository");
    static final String ALPHA_ZIP = "Alpha_1.2.0.7_MinTW8.4.0.zip";
    static final String BETA_ZIP = "Beta_2.0.1.3_MinTW9.0.0.zip";
    /**
     * Each string is the eight report() fields joined by spaces, so Alpha's empty dependency field
     * leaves a trailing space. Beta's row carries the text the service produces for its
     * Alpha:1.2.0 dependency. The list is in sorted order, which report() also uses.
     */
    static final List<String> VALIDATED = List.of("Validate Success Acme Alpha 8.4.0 1.2.0 7 ", "Validate Success Acme Beta 9.0.0 2.0.1 3 Alpha120 ");

    /**
     * JUnit gives each test a fresh empty folder; it is the target site's extensions folder, so it
     * stays empty unless an import installs.
     */
    @TempDir
    Path targetExtensions;
    HttpServer targetSite;

    @BeforeEach
    void layOutPlatform() throws IOException
    {
        // A previous test or run may have left the platform behind, so it is wiped first.
        if (Files.exists(PLATFORM))
            try (Stream<Path> paths = Files.walk(PLATFORM))
            {
                // Reverse order puts each path before its parent, so files and subfolders go
                // before the folder holding them; File.delete fails on a non-empty folder.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Path extensions = PLATFORM.resolve("Storage").resolve("extensions");
        extension(extensions.resolve("Alpha"), "name=\"Alpha\" packageVersion=\"1.2.0\" buildNumber=\"7\" minimumBrilaBexVersion=\"8.4.0\"");
        extension(extensions.resolve("Beta"), "name=\"Beta\" packageVersion=\"2.0.1\" buildNumber=\"3\" minimumBrilaBexVersion=\"9.0.0\" dependsOn=\"Alpha:1.2.0\"");
        Files.createDirectories(extensions.resolve("Alpha").resolve("lib"));
        Files.writeString(extensions.resolve("Alpha").resolve("lib").resolve("alpha.jar"), "jar");
        Files.writeString(extensions.resolve("Alpha").resolve("alpha.chk"), "checksum");
        // The newer settings form; readsTheOlderSettingsFormOnPlatforms5And6 rewrites it in the
        // older form.
        settings("{\"PlatformSettingsConfig\":{\"BasicSettings\":{\"Storage\":\"" + PLATFORM.resolve("Storage") + "\"}}}");
        Files.createDirectories(REPOSITORY);
        System.setProperty("brilabex.repositoryDirectory", REPOSITORY.getParent().toString());
        // Reset here because the refusal test sets it to false, and system properties persist
        // across tests in the same JVM.
        System.setProperty("brilabex.administrator", "true");
        // Cleared because one test sets it to 6.5.2, and that would otherwise leak into later
        // tests.
        System.clearProperty("brilabex.version");
    }

    @AfterEach
    void stopTargetSite()
    {
        // Zero means the server closes at once without waiting for open exchanges, so the port is
        // released before the next test.
        if (targetSite != null)
            targetSite.stop(0);
    }

    // exports the extensions to the default zip, then starts a target site on a free port; answers its baseURL
    String exportAndStartTargetSite() throws Exception
    {
        // Comparing with true fails on false, null or any non-Boolean result.
        assertEquals(true, run("ExportExtensionsToZipInRepository"));
        // Port 0 lets the system pick a free port, which getAddress then reports.
        targetSite = TargetSite.start(0, "site-key", targetExtensions.toFile());
        return "http://127.0.0.1:" + targetSite.getAddress().getPort() + "/Brilabex";
    }

    static List<String> report(Object table)
    {
        return ((InfoTable) table).getRows().stream()
                .map(row -> Stream.of("Action", "extensionReportStatus", "vendor", "name", "minimumBrilaBexVersion", "packageVersion", "buildNumber", "extensionDependencies")
                        .map(field -> String.valueOf(row.get(field))).collect(Collectors.joining(" ")))
                .sorted().toList();
    }

    static void extension(Path folder, String attributes) throws IOException
    {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("metadata.xml"), "<Entities><ExtensionPackages><ExtensionPackage vendor=\"Acme\" " + attributes + "/></ExtensionPackages></Entities>");
    }

    static void settings(String json) throws IOException
    {
        Files.writeString(PLATFORM.resolve("platform-settings.json"), json);
    }

    static Object run(String service, String... arguments) throws Exception
    {
        // Arguments are name=value strings; an argument without '=' or an unknown service name
        // throws, and parameters not given take their defaultValue aspect.
        return ServiceRunner.call(service, arguments);
    }

    static Set<String> entries(InputStream zip) throws IOException
    {
        // A TreeSet ignores entry order within the zip; directory entries keep their trailing
        // slash, as "lib/" does.
        Set<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(zip))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                names.add(e.getName());
        }
        return names;
    }

    @Test
    void exportsAllExtensionsToOneZipOfVersionedZips() throws Exception
    {
        assertEquals(true, run("ExportExtensionsToZipInRepository"));

        try (ZipFile zip = new ZipFile(REPOSITORY.resolve("Extensions/ExportedExtensions.zip").toFile()))
        {
            // The outer zip holds exactly one versioned zip per extension and nothing else.
            assertEquals(Set.of(ALPHA_ZIP, BETA_ZIP), new TreeSet<>(zip.stream().map(ZipEntry::getName).toList()));
            // Entry names in the inner zip are relative to the extension's own folder.
            assertEquals(Set.of("metadata.xml", "lib/", "lib/alpha.jar"), entries(zip.getInputStream(zip.getEntry(ALPHA_ZIP))));
        }
    }

    @Test
    void exportRefusesNonAdministratorsBadPathsAndMissingRepositories() throws Exception
    {
        // Without administrator rights the export must refuse.
        System.setProperty("brilabex.administrator", "false");
        assertEquals(false, run("ExportExtensionsToZipInRepository"));
        System.setProperty("brilabex.administrator", "true");
        // The zip name may not contain a folder.
        assertEquals(false, run("ExportExtensionsToZipInRepository", "zipName=sub/All.zip"));
        // A path climbing out of the repository root is refused.
        assertEquals(false, run("ExportExtensionsToZipInRepository", "repositoryPath=/Extensions/../.."));
        assertEquals(false, run("ExportExtensionsToZipInRepository", "repositoryName=NoSuchRepository"));
        // None of the refused calls may have created the export folder.
        assertFalse(Files.exists(REPOSITORY.resolve("Extensions")));
    }

    @Test
    void exportsEachExtensionSkippingExistingUnlessOverwrite() throws Exception
    {
        assertEquals(true, run("ExportExtensionsToRepository"));
        Path alpha = REPOSITORY.resolve("Extensions").resolve(ALPHA_ZIP);
        assertTrue(Files.exists(REPOSITORY.resolve("Extensions").resolve(BETA_ZIP)));
        // Replacing Alpha's export with plain text marks whether the next run writes it again.
        Files.writeString(alpha, "older export");

        assertEquals(true, run("ExportExtensionsToRepository"));
        // Without overwrite, the existing file is skipped and keeps its text.
        assertEquals("older export", Files.readString(alpha));
        assertEquals(true, run("ExportExtensionsToRepository", "overwrite=true"));
        // With overwrite=true the file is a real zip again, with the same entries as a fresh
        // export.
        assertEquals(Set.of("metadata.xml", "lib/", "lib/alpha.jar"), entries(Files.newInputStream(alpha)));
    }

    @Test
    void readsTheOlderSettingsFormOnPlatforms5And6() throws Exception
    {
        // The older form keeps Storage in the first row of Settings.
        settings("{\"Settings\":{\"rows\":[{\"Storage\":\"" + PLATFORM.resolve("Storage") + "\"}]}}");
        System.setProperty("brilabex.version", "6.5.2");
        assertEquals(true, run("ExportExtensionsToZipInRepository"));
    }

    @Test
    void findsTheRepositoryRootThroughTheApplicationContext()
    {
        // The repository name must resolve to exactly the folder created in layOutPlatform.
        assertEquals(REPOSITORY.toString(), new ExtensionsExport().getRepositoryRootPathPre6_6("ExtensionExportFileRepository"));
    }

    @Test
    void importValidatesTheExportedExtensionsOnTheTargetSite() throws Exception
    {
        String baseURL = exportAndStartTargetSite();
        assertEquals(VALIDATED, report(run("Import", "baseURL=" + baseURL, "appKey=site-key", "validate=true")));
        // Validation alone must install nothing.
        assertEquals(0, targetExtensions.toFile().list().length);
    }

    @Test
    void importInstallsTheExportedExtensionsOnTheTargetSite() throws Exception
    {
        String baseURL = exportAndStartTargetSite();
        List<String> report = report(run("Import", "baseURL=" + baseURL, "appKey=site-key", "validate=false"));
        // With validate=false each extension gets an Install row as well as a Validate row, four
        // rows in all.
        assertEquals(List.of(VALIDATED.get(0).replace("Validate", "Install"), VALIDATED.get(1).replace("Validate", "Install"), VALIDATED.get(0), VALIDATED.get(1)), report);
        // Installed extensions are unpacked into a folder named after the extension, with their
        // files intact.
        assertEquals("jar", Files.readString(targetExtensions.resolve("Alpha/lib/alpha.jar")));
        assertTrue(Files.exists(targetExtensions.resolve("Beta/metadata.xml")));
    }

    @Test
    void importGivesAnEmptyReportWithoutTheRightAppKeyOrFile() throws Exception
    {
        String baseURL = exportAndStartTargetSite();
        // Without the right appKey, or with a repository path that does not exist, the import
        // reports no rows and installs nothing.
        assertEquals(List.of(), report(run("Import", "baseURL=" + baseURL)));
        assertEquals(List.of(), report(run("Import", "baseURL=" + baseURL, "appKey=wrong-key")));
        assertEquals(List.of(), report(run("Import", "baseURL=" + baseURL, "appKey=site-key", "pathOnRepository=/Extensions/Missing.zip")));
        assertEquals(0, targetExtensions.toFile().list().length);
    }

    @Test
    void importChecksTheTargetSitesCertificateUnlessToldToIgnoreIt() throws Exception
    {
        assertEquals(true, run("ExportExtensionsToZipInRepository"));
        Path keyStore = PLATFORM.resolve("site.p12");
        // Runs the keytool of the running JDK to make a self-signed RSA key pair for CN=localhost.
        // An exit code of 0 shows the key store was written before it is loaded below.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-alias", "site", "-dname", "CN=localhost", "-keystore", keyStore.toString(), "-storepass", "password").inheritIO().start().waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), "password".toCharArray()), "password".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server's key matters
        // here.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        targetSite = TargetSite.start(server, "site-key", targetExtensions.toFile());
        String baseURL = "https://127.0.0.1:" + server.getAddress().getPort() + "/Brilabex";

        // The checked connection fails, and the import answers with an empty report instead of
        // throwing.
        assertEquals(List.of(), report(run("Import", "baseURL=" + baseURL, "appKey=site-key", "validate=true")));
        assertEquals(VALIDATED, report(run("Import", "baseURL=" + baseURL, "appKey=site-key", "validate=true", "ignoreSSLErrors=true")));
    }

    @Test
    void postsARepositoryFileWithTheAppKey() throws Exception
    {
        // Calls the uploader directly with validate=true, so the answer holds only the validate
        // element.
        String url = exportAndStartTargetSite() + "/ExtensionPackageUploader?purpose=import&validate=true";
        JSONObject answer = (JSONObject) run("PostMultipartWithAppKey", "url=" + url, "repository=ExtensionExportFileRepository",
                "pathOnRepository=/Extensions/ExportedExtensions.zip", "appKey=site-key");
        // Two validate rows, one for each extension zip inside the exported zip.
        assertEquals(2, answer.getJSONArray("rows").getJSONObject(0).getJSONObject("validate").getJSONArray("rows").length());
    }

    @Test
    void isImportCapableWithThePlatformsContentLoader() throws Exception
    {
        assertEquals(true, run("IsTWExtensionImportCapable"));
    }
}
