/*
 * Exports the platform's installed extensions into a repository and imports an exported zip into
 * another site. An export checks for an administrative caller and validates the target path, then
 * finds the extension cache folder. It finds that folder once per instance, from
 * platform-settings.json in a layout chosen by platform version, or from a default storage path.
 * It resolves the repository root by reflection, copies each extension into a random temporary
 * folder under that root (zipping folders as name_version.zip), and then writes one zip or copies
 * the files into the repository path, always deleting the temporary folder afterwards. An import
 * posts the zip through a reflectively invoked multipart upload and flattens the JSON report into
 * an InfoTable of validate and install rows.
 */
package com.brilabex.resources;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Service host whose only instance state is the cached extension cache root, so the settings file
 * is read lazily rather than on construction.
 */
public class ExtensionsExport extends Resource
{
    private static final long serialVersionUID = 1L;

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionsExport.class);

    private static final String MAKER = "jsmith_Nov2017_Enjoy!";

    /**
     * When this environment variable is set and non-empty it names the directory holding
     * platform-settings.json, replacing the default directory below.
     */
    private static final String ENV_VAR_BRILABEX_PLATFORM_SETTINGS = "BRILABEX_PLATFORM_SETTINGS";
    /**
     * Versions beginning with either of these prefixes read the older settings layout; any other
     * version, or no version at all, reads the newer one.
     */
    private static final String PLATFORM_VERSION_5 = "5.";
    private static final String PLATFORM_VERSION_6 = "6.";
    private static final String PLATFORM_SETTINGS_FILENAME = "platform-settings.json";
    private static final String DEFAULT_PLATFORM_SETTINGS_LOCATION = "/BrilabexPlatform";
    /**
     * The newer layout reads PlatformSettingsConfig.BasicSettings.Storage; the older one reads
     * Settings.rows[0].Storage, where the first row is an object inside an array.
     */
    private static final String CONFIG_SECTION7_0 = "PlatformSettingsConfig";
    private static final String CONFIG_SECTION5_0 = "Settings";
    private static final String CONFIG_BASIC_SECTION7_0 = "BasicSettings";
    private static final String CONFIG_ROWS_SECTION5_0 = "rows";
    private static final String CONFIG_STORAGE_PROPERTY = "Storage";
    private static final String DEFAULT_ROOT_STORAGE_NAME = "BrilabexStorage";
    private static final String EXTENSIONS_FOLDER = "extensions";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String CHECKSUM_EXTENSION = ".chk";
    private static final String FILE_NAME_ATTR_SEP = "_";
    private static final String FILE_NAME_MINVER_PREFIX = "MinTW";
    private static final String FILE_NAME_BUILD_PREFIX = ".";
    /**
     * Attribute names read from ExtensionPackage elements in each extension's metadata.xml.
     */
    private static final String METADATA_MINVER = "minimumBrilaBexVersion";
    private static final String METADATA_VER = "packageVersion";
    private static final String METADATA_BUILDNUMBER = "buildNumber";
    private static final String METADATA_NAME = "name";
    private static final String METADATA_VENDOR = "vendor";
    
    /**
     * Null until getPlatformExtensionsCacheRoot first runs; afterwards it holds "<storage
     * root>/extensions" or a default path and is not recomputed.
     */
    private String _extCacheRootLocation = null;

    /**
     * Looks up the platform subsystem entity and asks it for its version string; a missing entity
     * or any exception yields null, which initializeExtCacheLocation treats as the newer settings
     * layout.
     */
    private String getSoftwareVersion()
    {
        String version = null;
        try
        {
            PlatformSubsystem platform = (PlatformSubsystem) EntityUtilities.findEntity("PlatformSubsystem", RelationshipTypes.BrilabexRelationshipTypes.Subsystem);
            if (platform != null)
                version = platform.GetBrilabexVersion();
        }
        catch (Exception e)
        {
            _logger.error("Unable to read Brilabex version", e);
        }
        
        return version;
    }
    
    /**
     * A missing settings file throws out of this method before the fallback below runs; the caller
     * catches that and then applies the default. A missing key only logs and leaves the field
     * null, so the fallback at the end fills it.
     */
    private void initializeExtCacheLocationFor5_0() throws JSONException, IOException
    {
        File configFile = new File(getConfigFileLocation(), PLATFORM_SETTINGS_FILENAME);
        JSONObject entireJSON = JSONUtilities.readJSON(readFromFile(configFile));
        if (entireJSON.has(CONFIG_SECTION5_0))
        {
            JSONObject jsonPlatformSettingsConfig = entireJSON.optJSONObject(CONFIG_SECTION5_0);
            if (jsonPlatformSettingsConfig.has(CONFIG_ROWS_SECTION5_0))
            {
                JSONArray jsonPlatformBasicSettingsArray = jsonPlatformSettingsConfig.optJSONArray(CONFIG_ROWS_SECTION5_0);
                if (jsonPlatformBasicSettingsArray.length() > 0)
                {
                    JSONObject jsonPlatformBasicSettings = jsonPlatformBasicSettingsArray.optJSONObject(0);
                    if (jsonPlatformBasicSettings.has(CONFIG_STORAGE_PROPERTY))
                    {
                        String basicSettingRelativePath = jsonPlatformBasicSettings.getString(CONFIG_STORAGE_PROPERTY);
                        // A relative Storage value is resolved against the process working
                        // directory and canonicalised, e.g. "../BrilabexStorage" with working
                        // directory /opt/p/bin becomes /opt/p/BrilabexStorage, and then
                        // "/extensions" is appended.
                        String platformStorageRootLocation = FileSystems.getDefault().getPath(basicSettingRelativePath).toFile().getCanonicalPath();
                        _extCacheRootLocation = platformStorageRootLocation + File.separator + EXTENSIONS_FOLDER;
                    }
                    else
                        _logger.warn("Found the Platform-settings JSON but no key for [" + CONFIG_STORAGE_PROPERTY + "]");                    
                }
                else
                    _logger.error("Key not Found in platform-settings: row data in [" + CONFIG_ROWS_SECTION5_0 + "]");                    
            }
            else
                _logger.error("Key not found in platform-settings [" + CONFIG_ROWS_SECTION5_0 + "]");
        }
        else
            _logger.error("Key not found in platform-settings [" + CONFIG_SECTION5_0 + "]");
    
        // Runs even when the settings were found, because it only acts while the field is still
        // null.
        useDefaultCacheRootLocationIfNeeded();
    }

    /**
     * Same steps as the older reader, except that BasicSettings is a plain object rather than the
     * first element of a rows array.
     */
    private void initializeExtCacheLocationFor7_0Plus() throws JSONException, IOException
    {
        File configFile = new File(getConfigFileLocation(), PLATFORM_SETTINGS_FILENAME);
        JSONObject entireJSON = JSONUtilities.readJSON(readFromFile(configFile));
        if (entireJSON.has(CONFIG_SECTION7_0))
        {
            JSONObject jsonPlatformSettingsConfig = entireJSON.optJSONObject(CONFIG_SECTION7_0);
            if (jsonPlatformSettingsConfig.has(CONFIG_BASIC_SECTION7_0))
            {
                JSONObject jsonPlatformBasicSettings = jsonPlatformSettingsConfig.optJSONObject(CONFIG_BASIC_SECTION7_0);
                if (jsonPlatformBasicSettings.has(CONFIG_STORAGE_PROPERTY))
                {
                    String basicSettingRelativePath = jsonPlatformBasicSettings.getString(CONFIG_STORAGE_PROPERTY);
                    String platformStorageRootLocation = FileSystems.getDefault().getPath(basicSettingRelativePath).toFile().getCanonicalPath();
                    _extCacheRootLocation = platformStorageRootLocation + File.separator + EXTENSIONS_FOLDER;
                }
                else
                    _logger.warn("Found the Platform-settings JSON but no key for [" + CONFIG_STORAGE_PROPERTY + "]");                    
            }
            else
                _logger.error("Key not found in platform-settings [" + CONFIG_BASIC_SECTION7_0 + "]");
        }
        else
            _logger.error("Key not found in platform-settings [" + CONFIG_SECTION7_0 + "]");
        
        useDefaultCacheRootLocationIfNeeded();
    }

    /**
     * Picks the settings layout by version prefix, e.g. "6.5.1" reads the Settings.rows layout,
     * while "7.2.0" or an unknown (null) version reads PlatformSettingsConfig.
     */
    private void initializeExtCacheLocation() throws JSONException, IOException
    {
        String version = getSoftwareVersion();
        
        if (version != null && (version.startsWith(PLATFORM_VERSION_5) || version.startsWith(PLATFORM_VERSION_6)))
            initializeExtCacheLocationFor5_0();
        else
            initializeExtCacheLocationFor7_0Plus();
    }
    
    /**
     * Returns a directory, not a file; the caller appends platform-settings.json to it.
     */
    private static String getConfigFileLocation() 
    {
        String configFileLocation = DEFAULT_PLATFORM_SETTINGS_LOCATION;
        String newCFLocation = System.getenv(ENV_VAR_BRILABEX_PLATFORM_SETTINGS);
        if (!isNullOrEmpty(newCFLocation))
            configFileLocation = newCFLocation;
        
        return configFileLocation;
    }

    private static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Reads the whole file as text in 1024-character chunks using the default platform charset; a
     * missing file raises an IOException that propagates to the caller.
     */
    private static String readFromFile(File file) throws IOException
    {
        StringBuilder data = new StringBuilder();
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) 
        {
            char[] buf = new char[1024];
            int n = 0;
            while ((n = reader.read(buf)) != -1)
                data.append(buf, 0, n);
        }
        return data.toString();
    }

    /**
     * A SecurityManager refusal is reported on standard error rather than the logger, and the
     * property is treated as absent (null).
     */
    private static String getSystemProperty(String property)
    {
        try
        {
            return System.getProperty(property);
        }
        catch (SecurityException ex)
        {
            System.err.println("Caught a SecurityException reading the system property [" + property + "]");
        }
        return null;
    }

    /**
     * A null os.name counts as not Windows, so the POSIX-style default path is used.
     */
    private static boolean isWindows()
    {
        String osName = getSystemProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }
    
    /**
     * Returns the extension cache root, initialising it on first use; every branch of the default
     * step assigns a value, so after this call the result is non-null.
     */
    private String getPlatformExtensionsCacheRoot()
    {        
        if (_extCacheRootLocation == null)
        {
            synchronized (this) 
            {
                try 
                {
                    // Version-dependent read of platform-settings.json; JSON and IO failures are
                    // only logged as warnings below so that the default still applies.
                    initializeExtCacheLocation();
                } 
                catch (JSONException | IOException e) 
                {
                    _logger.warn(e.getLocalizedMessage());
                }
                
                useDefaultCacheRootLocationIfNeeded();
            }
        }
        return _extCacheRootLocation;
    }

    /**
     * Absolute form of the process working directory, used only to pick the Windows drive root
     * that contains it.
     */
    private File getCwd()
    {
        return new File( "." ).getAbsoluteFile();
    }

    /**
     * Fills in a default only while no location has been found, so calling it from both the
     * initialisers and getPlatformExtensionsCacheRoot changes nothing the second time.
     */
    private void useDefaultCacheRootLocationIfNeeded()
    {
        if (_extCacheRootLocation == null)
        {
            if (isWindows())
            {
                // SystemDrive is a value such as "C:", giving C:\BrilabexStorage\extensions.
                _extCacheRootLocation = System.getenv("SystemDrive") + File.separator + DEFAULT_ROOT_STORAGE_NAME + File.separator + EXTENSIONS_FOLDER;
                // listFiles returns null when the path is missing or not a directory, which serves
                // here as the test for whether the system-drive folder exists.
                File[] extensionsList = new File(_extCacheRootLocation).listFiles();
                // not on the system drive
                if (extensionsList == null)
                {
                    // find drive for current path
                    File[] drives = File.listRoots();
                    // Root strings already end with a separator (e.g. "D:\"), so a working
                    // directory of D:\app matches D:\ and yields D:\BrilabexStorage\extensions; if
                    // no root matches, the system-drive path is kept.
                    String currentWorkingDir = getCwd().toString();
                    for (File  drive : drives) 
                    {
                        if (currentWorkingDir.startsWith(drive.toString()))
                        {
                            _extCacheRootLocation = drive + DEFAULT_ROOT_STORAGE_NAME + File.separator + EXTENSIONS_FOLDER;
                            break;
                        }
                    }
                }
            }
            // non-Windows systems
            else
                _extCacheRootLocation = File.separator + DEFAULT_ROOT_STORAGE_NAME + File.separator + EXTENSIONS_FOLDER;
            
            // Logged on every path through this block, including after a failed settings read.
            _logger.warn("Platform set to default storage location. Using extensions cache [" + _extCacheRootLocation + "]");
        }
    }
    
    /**
     * Calls ApplicationContext.getInstance().getRepositoryDirectory() by reflection for platforms
     * without IRepository.getRootPath, and appends the repository name with exactly one separator,
     * e.g. "/data/repository/" or "/data/repository" plus ExtRepo both give
     * /data/repository/ExtRepo. Returns null if any reflective step fails.
     */
    public String getRepositoryRootPathPre6_6(String repositoryName)
    {        
        String rootPath = null;
        // try getRepositoryDirectory for versions prior to 6.6
        try
        {
            Class<?> cls = Class.forName("com.brilabex.system.ApplicationContext");
            if (cls != null)
            {
                Method getInstance = cls.getDeclaredMethod("getInstance");
                Object ac = null;
                if (getInstance != null)
                    ac = getInstance.invoke(null);
                
                if (ac != null)
                {
                    Method getRepositoryDirectory = cls.getDeclaredMethod("getRepositoryDirectory");
                    rootPath = (String)getRepositoryDirectory.invoke(ac);
                }
            }
        }               
        catch (Exception e)
        {
            _logger.error("Cannot invoke getRepositoryDirectory()", e);
        }

        if (rootPath != null)
        {
            if (rootPath.endsWith(File.separator))
                rootPath += repositoryName;
            else
                rootPath += File.separator + repositoryName;
            _logger.info("Using repository root [" + rootPath + "]");
        }
        return rootPath;
    }
   
    /**
     * Pairs a file's absolute path on disk with the entry name it gets inside the zip.
     */
    private static class ZipExtEntryMap 
    {
        String path;
        String entry;
        
        ZipExtEntryMap(String p, String e)
        {
            path = p;
            entry = e;
        }
    }
    
    /**
     * Zips the children of sourceFolderName, not the folder itself, so each child becomes a
     * top-level entry; an existing file at outputZipFile is truncated and replaced.
     */
    private static void writeFolderToZip(String outputZipFile, String sourceFolderName) throws IOException 
    {
        ensureParentFolderExists(new File(outputZipFile));
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZipFile)))) 
        {
            zos.setLevel(Deflater.DEFAULT_COMPRESSION);
            // A null prefix makes the top-level entry names bare file names.
            List<ZipExtEntryMap> zipRootMap = getZipFolderFileMap(sourceFolderName, null);
            for (ZipExtEntryMap map : zipRootMap) 
                addZipEntry(zos, map.path, map.entry, new File(map.path).getParentFile().toString());        
        } 
    }

    /**
     * Lists one folder level and gives each child its zip entry name; an unreadable or missing
     * folder yields an empty list, so zipping it produces an empty archive.
     */
    private static List<ZipExtEntryMap> getZipFolderFileMap(String folderPath, String parentPathToRemove) 
    {
        ArrayList<ZipExtEntryMap> list = new ArrayList<>();
        File folder = new File(folderPath);
        File directoryList[] = folder.listFiles();
        if (directoryList != null)
        {
            for (File child : directoryList) 
            {
                String fullPath = child.getAbsolutePath();
                String zipEntryName;
                // Removes the prefix plus one separator character and turns backslashes into the
                // forward slashes zip entry names use, e.g. prefix /tmp/x and child
                // /tmp/x/ext/lib/a.jar give ext/lib/a.jar.
                if (parentPathToRemove != null)
                    zipEntryName = fullPath.substring(parentPathToRemove.length() + 1).replace('\\', '/');
                else
                    zipEntryName = child.getName();            
                list.add(new ZipExtEntryMap(fullPath, zipEntryName));
            }
        }
        return list;
    }

    /**
     * Writes a directory entry before its contents, then recurses with the same prefix so every
     * nested name stays relative to the zip's source folder.
     */
    private static void addZipEntry(ZipOutputStream zos, String filePath, String zipEntryName, String parentPathToRemove) throws IOException 
    {
        File file = new File(filePath);
        if (file.isDirectory()) 
        {
            // Zip directory entries are marked by a trailing slash, so one is added when it is
            // absent.
            ZipEntry ze = new ZipEntry(zipEntryName.endsWith("/") ? zipEntryName : zipEntryName + "/");
            zos.putNextEntry(ze);
            List<ZipExtEntryMap> zipRootMap = getZipFolderFileMap(filePath, parentPathToRemove);
            for (ZipExtEntryMap map : zipRootMap) 
                addZipEntry(zos, map.path, map.entry, parentPathToRemove);
            zos.closeEntry();
        } 
        else 
        {
            ZipEntry ze = new ZipEntry(zipEntryName);
            zos.putNextEntry(ze);
            // Streams the file's bytes into the open entry; the zip stream itself stays open for
            // the following entries.
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
        }
    }
    
    /**
     * Files ending in .chk are skipped without notice, so checksum files never reach the temporary
     * copy, the repository or the zip.
     */
    private static void copyFile(File source, File dest, CopyOption ...options) throws IOException
    {
        if (!source.getName().endsWith(CHECKSUM_EXTENSION))
            Files.copy(source.toPath(), dest.toPath(), options);
    }

    /**
     * Recursive copy that creates the destination tree as it goes; each file goes through copyFile
     * and therefore drops .chk files.
     */
    private static void copyFolder(File source, File dest, CopyOption ...options) throws IOException
    {        
        if (!dest.exists()) 
            dest.mkdirs();
               
        File[] contents = source.listFiles();
        if (contents != null) 
        {
            for (File f : contents) 
            {
                File newFile = new File(dest.getAbsolutePath() + File.separator + f.getName());
                if (f.isDirectory()) 
                    copyFolder(f, newFile, options);
                else
                    copyFile(f, newFile, options);
            }
        }
    }
    
    /**
     * Copies only the top level of the temporary folder into the repository path. An existing
     * target is replaced only when overwriting is requested and the target is a file; a same-named
     * directory is never replaced, and without overwrite existing entries are left untouched.
     */
    private static void copyExtensionZipToRepository(File source, File dest, boolean overwriteExtension, CopyOption ...options) throws IOException
    {        
        if (!dest.exists()) 
            dest.mkdirs();
               
        File[] contents = source.listFiles();
        if (contents != null) 
        {
            for (File f : contents) 
            {
                File newFile = new File(dest.getAbsolutePath() + File.separator + f.getName());
                if (newFile.exists())
                {
                    if (overwriteExtension)
                    {
                        if (newFile.isDirectory())
                            _logger.error("This is a folder, cannot overwrite with Zip [" + newFile.getParent()+ File.separator + newFile.getName() + "]");
                        else
                            copyFile(f, newFile, options);
                    }
                    else
                        _logger.info("Extension exists in repository so it is skipped (overwrite is set false) [" + newFile.getParentFile().getName()+ File.separator + newFile.getName() + "]");
                }
                else
                    copyFile(f, newFile, options);
            }
        }
    }
   
    /**
     * Creates missing parent directories for a file about to be written; a path without a parent
     * is left alone.
     */
    private static void ensureParentFolderExists(final File file) 
    {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
    }
    
    /**
     * A folder becomes dest.zip: it is copied to dest, zipped from there, and then dest is emptied
     * and removed. The zip must be written before the purge, or it would be built from an empty
     * folder.
     */
    private static void copyFileOrZipFolder(File source, File dest, CopyOption ...options) throws IOException
    {      
        if (source.isDirectory()) 
        {
            copyFolder(source, dest, options);
            writeFolderToZip(dest.toString() + ZIP_EXTENSION, dest.toString());
            purgeDirectory(dest);
            dest.delete();
        }
        else
        {
            // A plain file keeps the exact destination name the caller built, with no .zip added.
            ensureParentFolderExists(dest);
            copyFile(source, dest, options);
        }
    }
    
    /**
     * Deletes depth-first so that each subfolder is empty when it is deleted; the given folder
     * itself is kept, and failed deletions are not reported.
     */
    static void purgeDirectory(File dir) 
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file: files) 
        {
            if (file.isDirectory()) 
                purgeDirectory(file);
            file.delete();
        }
    }
    
    /**
     * Empties the folder and then removes it; a missing folder leaves nothing to delete and raises
     * no error.
     */
    static void deleteDirectory(String dir)
    {
        File file = new File(dir);
        purgeDirectory(file);
        file.delete();
    }
    
    /**
     * Builds the temporary target as sourceName, or sourceName_version when metadata gave a
     * version, then copies the file or zips the folder there.
     */
    private void copyToRepository(FileSystem fs, final String sourcePath, final String targetRepoRootPath, final String sourceName, final String sourceVersion)
    throws IOException          
    {
        File fPath = fs.getPath(sourcePath).toFile();
        File tPath = null;
        if (isNullOrEmpty(sourceVersion))
            tPath = fs.getPath(targetRepoRootPath, sourceName).toFile();
        else
            tPath = fs.getPath(targetRepoRootPath, sourceName + FILE_NAME_ATTR_SEP + sourceVersion).toFile();
        
        copyFileOrZipFolder(fPath, tPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Rejects empty paths and any path containing "..", including a name such as "a..b".
     */
    private static void validatePath(String path) throws Exception
    {
        if (isNullOrEmpty(path))
            throw new Exception("No Repository Path Was Specified");

        if (path.indexOf("..") >= 0)
            throw new Exception("No relative paths are permitted [" + path + "]");
    }

    /**
     * The zip name must be a bare file name: no forward or back slash and no "..".
     */
    private static void validateFile(String name) throws Exception
    {
        if (isNullOrEmpty(name))
            throw new Exception("No file name was specified");

        if ((name.indexOf("/") >= 0) || (name.indexOf("\\") >= 0) || (name.indexOf("..") >= 0))
            throw new Exception("No paths allowed in zip file [" + name + "]");
    }
    
    /**
     * Returns null when the cache root cannot be listed, which stops the export; an empty folder
     * returns an empty array, and the export then goes on with nothing to copy.
     */
    private File[] getExtensionsList()
    {
        File[] extensionsList = null;
        String extensionsCacheRoot = getPlatformExtensionsCacheRoot();
        if (extensionsCacheRoot != null)
        {
            File extensionsFolder = new File(extensionsCacheRoot);
            extensionsList = extensionsFolder.listFiles();
            if (extensionsList == null)
                _logger.error("No platform extensions found in [" + extensionsCacheRoot + "]");        
        }
        else
            _logger.error("Unable to lookup path to installed extensions");        

        return extensionsList;
    }
    
    /**
     * True when every character is a digit or a dot, e.g. "1.2.0" is true and "1.2b" is false; an
     * empty string is true, and Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(final String value)
    {
        for (final Character c : value.toCharArray())
            if (!Character.isDigit(c) && c != '.')
                return false;
        return true;
    }
    
    /**
     * Makes a metadata value usable in a file name: empty or null becomes "0", and purely numeric
     * text is cut to 10 characters.
     */
    private static String getUseableVersioningString(String value)
    {
        String s = "0";
        if (!isNullOrEmpty(value))
        {
            if (!isNumeric(value))
            {
                _logger.error("Found non-numeric value in extension version, removing chars");
                // Keeps the first run of digits together with at most one letter on each side,
                // e.g. "v12b3" becomes "v12b"; text with no digits stays "0". The result is also
                // cut to 10 characters.
                Pattern regex = Pattern.compile("[\\p{L}]?(\\d+)[\\p{L}]?");  
                Matcher m = regex.matcher(value);
                if (m.find())
                  s = m.group();
                return s.substring(0, Math.min(s.length(), 10));
            }
            return value.substring(0, Math.min(value.length(), 10)).trim();
        }
        return s;
    }
    
    /**
     * Reads metadata.xml from the extension folder and builds the version suffix for its file
     * name; a missing or unreadable file, or an extension that is a plain file, returns null, so
     * the copy keeps the bare name.
     */
    private String getExtensionAttribute(File extensionPath, boolean appendFileAttributes)
    {
        File metaDataFile = new File(extensionPath, "metadata.xml");
        String attr = null;
        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(metaDataFile)))
        {
            Document doc = XMLUtilities.getDocument(bis);
            NodeList nodeList = doc.getElementsByTagName("ExtensionPackage");
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element element = (Element)nodeList.item(i);
                
                StringBuilder sb = new StringBuilder();
                sb.append(getUseableVersioningString(element.getAttribute(METADATA_VER))).append(FILE_NAME_BUILD_PREFIX).append(getUseableVersioningString(element.getAttribute(METADATA_BUILDNUMBER)));
                // The minimum version is appended as read, without sanitising, e.g. 8.0 gives
                // "_MinTW8.0".
                sb.append(FILE_NAME_ATTR_SEP).append(FILE_NAME_MINVER_PREFIX).append(element.getAttribute(METADATA_MINVER));
                attr = sb.toString();
                // With several ExtensionPackage elements the last one wins, and each later one is
                // logged as an error.
                if (i > 0)
                {
                    String name = element.getAttribute(METADATA_NAME);
                    _logger.error("Many packages found in metadata.xml, version on zip file will be incorrect for [" + name + "]");
                }
            }
        }
        catch (Exception e)
        {
            _logger.error("Unable to read metadata.xml for extension: [" + extensionPath + "]" + e.getMessage());
        }
        return attr;
    }
    
    // extensions can only be exported as a whole
    @BrilabexServiceDefinition(
            name = "ExportExtensionsToZipInRepository",
            description = "Export platform extensions to a Zip that can be re-imported",
            category = "",
            isAllowOverride = false,
            aspects = {"isAsync:false"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "true if successful",
            baseType = "BOOLEAN",
            aspects = { }
    )
    public Boolean ExportExtensionsToZipInRepository(
            @BrilabexServiceParameter(name = "repositoryName", description = "Repository for zip (File or SourceControl)", baseType = "THINGNAME", aspects = {"isRequired:true", "defaultValue:ExtensionExportFileRepository"}) String repositoryName,
            @BrilabexServiceParameter(name = "repositoryPath", description = "Zip File is created under this path. If specified path does not exist, it will be created", baseType = "STRING", aspects = {"isRequired:true", "defaultValue:/Extensions"}) String repositoryPath,
            @BrilabexServiceParameter(name = "zipName", description = "File name with .zip extension, no path. All extensions written to this file", baseType = "STRING", aspects = {"isRequired:true", "defaultValue:ExportedExtensions.zip"}) String zipName
            )
    {
        // Zip mode: zipName is validated and the archive is written to <repository
        // root>/<repositoryPath>/<zipName>, replacing any file of that name there.
        _logger.info("Platform extensions export to repository Zip started");
        return exportExtensions (repositoryName, repositoryPath, zipName, true, true);
    }
        
    /**
     * Copy mode: each extension becomes its own file in <repository root>/<repositoryPath>,
     * folders as name_version.zip, and existing files are kept unless overwrite is true.
     */
    @BrilabexServiceDefinition(
            name = "ExportExtensionsToRepository",
            description = "Copy platform extensions to a repository",
            category = "",
            isAllowOverride = false,
            aspects = {"isAsync:false"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "true if successful",
            baseType = "BOOLEAN",
            aspects = { }
    )
    public Boolean ExportExtensionsToRepository(
            @BrilabexServiceParameter(name = "repositoryName", description = "Repository for extension copies (File or SourceControl)", baseType = "THINGNAME", aspects = {"defaultValue:ExtensionExportFileRepository", "isRequired:true"}) String repositoryName,
            @BrilabexServiceParameter(name = "repositoryPath", description = "Extensions are copied to this path. If specified path does not exist, it will be created", baseType = "STRING", aspects = {"isRequired:true", "defaultValue:/Extensions"}) String repositoryPath,
            @BrilabexServiceParameter(name = "overwrite", description = "Optional. Overwrite existing extension in repository. Default value is false", baseType = "BOOLEAN", aspects = {"isRequired:false", "defaultValue:false"}) Boolean overwriteExtension
            )
    {
        _logger.info("Platform extensions copy to repository started");
        return exportExtensions (repositoryName, repositoryPath, null, false, overwriteExtension);
    }
    
    /**
     * Shared export pipeline. The order matters: permission, input checks, the extension list and
     * the repository root are all settled before anything is written, so any early failure returns
     * false and leaves no files behind.
     */
    private Boolean exportExtensions (String repositoryName, String repositoryPath, String zipName, boolean createZip, boolean overwriteExtension)
    {
        _logger.trace("Entering Service: ExportExtensions");
        boolean success = false;
        boolean appendFileAttributes = true;
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Only administrative accounts may export; others get false before any disk access.
        if (!securityContext.isAdministrativeAccount())
        {
            _logger.error("Extensions can only be exported by members of the Administrators group");
            return false;
        }
        
        try
        {
            validatePath(repositoryPath);
            // The zip name is only checked in zip mode, because copy mode passes null.
            if (createZip)
                validateFile(zipName);
        }
        catch (Exception validE)
        {
            _logger.error("Path validation failed", validE);
            return false;
        }

        File[] extensionsList = getExtensionsList();
        if (extensionsList == null)
        {
            _logger.error("No extensions to export");
            return false;
        }
        
        String repoPathRoot = null;
        try
        {
            // The repository must exist as a Thing; its name is also used for the older root
            // lookup below.
            Object targetRepo = EntityUtilities.findEntity(repositoryName, RelationshipTypes.BrilabexRelationshipTypes.Thing);
            if (targetRepo == null)
            {
                _logger.error("Repository Thing not found [" + repositoryName + "]");
                return false;                
            }
            
            try
            {
                // IRepository.getRootPath is looked up by name and invoked on the entity; any
                // reflective failure is logged at trace level and leaves the root null.
                Class<?> cls = Class.forName("com.brilabex.common.interfaces.IRepository");
                if (cls != null)
                {
                    Method getRootPath = cls.getDeclaredMethod("getRootPath");
                    if (getRootPath != null)
                        repoPathRoot = (String)getRootPath.invoke(targetRepo);
                }
            }
            catch( Exception e)
            {
                // might be earlier than 6.6
                _logger.trace("Repository getRootPath() unvailable, version is earlier than 6.6", e);
            }
            
            // might be earlier than 6.6
            if (repoPathRoot == null)
                repoPathRoot = getRepositoryRootPathPre6_6(repositoryName);            
        }
        catch (Exception e)
        {
            _logger.error("Unable to read Repository root path", e);
            return false;
        }
        
        FileSystem fs = FileSystems.getDefault();
        
        // A random UUID folder under the repository root keeps concurrent exports apart; it is not
        // created here but by the copy helpers, so with no extensions it never appears.
        String targetRepoPathTemp = fs.getPath(repoPathRoot, UUID.randomUUID().toString()).toString();
        
        // copy all extensions in repository as folders
        boolean copyFailed = false;
        // The loop keeps going after a failed copy so that every failing extension is logged
        // before the whole export is abandoned.
        for (File f : extensionsList)
        {
            String extensionPath = f.getAbsolutePath();
            String extensionName = f.getName();
            
            try
            {
                // A null version (no readable metadata.xml) makes the copy use the bare extension
                // name.
                String extensionVersion = getExtensionAttribute(f, appendFileAttributes);
                copyToRepository(fs, extensionPath, targetRepoPathTemp, extensionName, extensionVersion);
            }
            catch (IOException ce)
            {
                copyFailed = true;
                _logger.error("Unable to copy this extension [" + extensionName + "]", ce);
            }
        }
        
        // One failure discards all copies, including the successful ones, and the export reports
        // false.
        if (copyFailed)
        {
            _logger.error("Copy of all extensions unsuccessful, deleting temp files");
            deleteDirectory(targetRepoPathTemp);            
            return false;
        }

        if (createZip)
        {
            try
            {
                // The parts are joined as path elements, e.g. root /data/repo/ExtRepo, path
                // /Extensions and name Exported.zip give
                // /data/repo/ExtRepo/Extensions/Exported.zip, whose parent folder writeFolderToZip
                // creates.
                String finalZipFilePath = fs.getPath(repoPathRoot, repositoryPath, zipName).toString();
                // The temporary folder's children become the top-level entries, one per exported
                // extension.
                writeFolderToZip(finalZipFilePath, targetRepoPathTemp);
                success = true;
                _logger.info("Platform extensions exported to Zip");
            }        
            catch (Exception e)
            {
                _logger.error("Platform extensions folder write to Zip error", e);
            }
            finally
            {
                // The final zip lies outside the temporary folder, so removing the folder here,
                // after success or failure, does not touch it.
                deleteDirectory(targetRepoPathTemp);
            }
        }
        else
        {
            try
            {
                File sPath = fs.getPath(targetRepoPathTemp).toFile();
                // Copy mode places files straight into <root>/<repositoryPath>, which is created
                // if missing.
                File tPath = fs.getPath(repoPathRoot, repositoryPath).toFile();
                copyExtensionZipToRepository(sPath, tPath, overwriteExtension, StandardCopyOption.REPLACE_EXISTING);    
                success = true;            
                _logger.info("Platform extensions copied to repository");
            }
            catch (Exception e)
            {
                _logger.error("Platform extensions copy error", e);
            }
            finally
            {
                deleteDirectory(targetRepoPathTemp);
            }
        }
        
        _logger.trace("Exiting Service: ExportExtensions");
        return success;
    }   
    
    /**
     * Looks up PostMultipart with its exact 16-parameter signature, loading ContentLoader by name
     * when no class is given. A different signature raises NoSuchMethodException rather than
     * returning null.
     */
    private Method getPostMultiPartMethod(Class<?> cls)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException
    {
        if (cls == null)
            cls = Class.forName("com.brilabex.resources.content.ContentLoader");
        // This order must match the arguments passed positionally in PostMultipartWithAppKey.
        Class<?>[] paramTypes = new Class[] {String.class, String.class, String.class, Object.class, String.class, String.class, JSONObject.class, Boolean.class, Double.class, Boolean.class, String.class, String.class, Boolean.class, String.class, Integer.class, String.class};
        return cls.getDeclaredMethod("PostMultipart", paramTypes);
    }

    @BrilabexServiceDefinition(
            name = "IsTWExtensionImportCapable",
            description = "This service tests for PostMultipart upload capability (TW 7.2.1+)",
            category = "",
            isAllowOverride = false,
            aspects = {"isAsync:false"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "",
            baseType = "BOOLEAN",
            aspects = { }
    )
    public Boolean IsTWExtensionImportCapable()
    {
        // Capability probe: true only when the class loads and the exact signature exists; any
        // exception, including a missing class, yields false.
        boolean capable = false;
        
        try
        {
            if (getPostMultiPartMethod(null) != null)
                capable = true;
        }
        catch (Exception e)
        {
        }
        
        return capable;
    }
    
    /**
     * Wraps ContentLoader.PostMultipart by reflection after adding authentication headers; every
     * failure is logged and turned into an empty JSON object, so callers never receive null.
     */
    @BrilabexServiceDefinition(name = "PostMultipartWithAppKey", description = "Multipart data upload from Brilabex to and external target via HTTP POST. Adds appKey and X-XSRF-TOKEN to request header and invokes ContentLoader. Requires TW 7.2.1+", category = "Multipart")
    @BrilabexServiceResult(name = "result", description = "Response as JSON Object", baseType = "JSON")
    public JSONObject PostMultipartWithAppKey(
        @BrilabexServiceParameter(name = "url", description = "URL to load", baseType = "STRING") String url,
        @BrilabexServiceParameter(name = "repository", description = "Repository to get file from to upload", baseType = "STRING") String repository,
        @BrilabexServiceParameter(name = "pathOnRepository", description = "Path on repository to file", baseType = "STRING") String pathOnRepository,
        @BrilabexServiceParameter(name = "partsToSend", description = "Infotable where each field is a part to send", baseType = "INFOTABLE") Object partsToSend,
        @BrilabexServiceParameter(name = "headers", description = "Optional HTTP headers", baseType = "JSON") JSONObject headers,
        @BrilabexServiceParameter(name = "ignoreSSLErrors", description = "Ignore SSL Certificate Errors", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean  ignoreSSLErrors,
        @BrilabexServiceParameter(name = "timeout", description = "Optional timeout in seconds", baseType = "NUMBER", aspects = "defaultValue:90") Double timeout,
        @BrilabexServiceParameter(name = "useNTLM", description = "Use NTLM Authentication", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean useNTLM,
        @BrilabexServiceParameter(name = "workstation", description = "Auth workstation", baseType = "STRING", aspects = "defaultValue:") String workstation,
        @BrilabexServiceParameter(name = "domain", description = "Auth domain", baseType = "STRING", aspects = "defaultValue:") String domain,
        @BrilabexServiceParameter(name = "useProxy", description = "Use Proxy server", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean useProxy,
        @BrilabexServiceParameter(name = "proxyHost", description = "Proxy host", baseType = "STRING", aspects = "defaultValue:") String proxyHost,
        @BrilabexServiceParameter(name = "proxyPort", description = "Proxy port", baseType = "INTEGER", aspects = "defaultValue:8080") Integer proxyPort,
        @BrilabexServiceParameter(name = "proxyScheme", description = "Proxy scheme", baseType = "STRING", aspects = "defaultValue:http") String proxyScheme,
        @BrilabexServiceParameter(name = "appKey", description = "Proxy scheme", baseType = "STRING", aspects = "isRequired:true") String appKey
        )
    {
        // These URL checks only log; a malformed URL is still passed on to the upload.
        if (url != null)
        {
            if (url.indexOf("http") == -1)
                _logger.error("Import target baseURL missing protocol [" + url + "]");
            if (url.indexOf("/Brilabex") == -1)
                _logger.error("Import target baseURL doesn't contain /Brilabex [" + url + "]");
        }

        // The caller's headers object, when given, is modified in place by the puts below.
        if (headers == null)
            headers = new JSONObject();
        
        try
        {
            // put replaces any same-named header the caller supplied, so these two values always
            // win.
            headers.put("X-XSRF-TOKEN", "TWX-XSRF-TOKEN-VALUE");
            headers.put("appKey", appKey);
        }
        catch (JSONException ejs)
        {
            _logger.error("Unable to set request headers", ejs);
        }
        
        JSONObject report = null;
        
        try
        {
            Class<?> cls = Class.forName("com.brilabex.resources.content.ContentLoader");            
            // A new loader is made for each call through its no-argument constructor, reached by
            // reflection.
            Object contentLoaderInstance = cls.newInstance();
            Method postMultiPart = null;
            
            try
            {
                // A missing method is left as null here and reported in the else branch below, not
                // as an exception.
                postMultiPart = getPostMultiPartMethod(cls);
            }
            catch (NoSuchMethodException e)
            {
                
            }
            
            if (postMultiPart != null)
            {
                try
                {
                    // The two nulls fill the fifth and sixth String parameters; the other
                    // arguments follow the declared parameter order, and boxed nulls pass through
                    // unchanged.
                    report = (JSONObject) postMultiPart.invoke(contentLoaderInstance, url, repository, pathOnRepository, partsToSend, null, null, headers, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);                    
                }
                
                catch (IllegalArgumentException | IllegalAccessException ex)
                {
                    _logger.error("Error in ContentLoader.postMultiPart: method is incompatible", ex.getLocalizedMessage());
                }
                catch (InvocationTargetException iex)
                {
                    // Errors thrown inside PostMultipart arrive wrapped; only the cause's message
                    // is logged.
                    Throwable cause = iex.getCause();
                    String wrappedError = null;
                    if (cause != null)
                        wrappedError = cause.getMessage();
                    _logger.error("Error in ContentLoader.postMultiPart: check your inputs! " + wrappedError);
                }
            }
            else
            {
                _logger.error("Unable to invoke ContentLoader's PostMultipart, method is unavailable before TW7.2.1");
            }
                    
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException classEx)
        {
            _logger.error("Unable to instanciate ContentLoader:", classEx);
        }
        
        // Every failure path ends here, so the service always returns a JSON object, possibly
        // empty.
        if (report == null)
            report = new JSONObject();
        
        return report;
    }

    /**
     * Maps the report's numeric status to text: 0 is Success, 1 Failure, 2 Warning, and anything
     * else, including the -1 used for a missing key, gives e.g. "Unknown: -1".
     */
    private String decodeReportStatus(int statusCode)
    {
        String msg = null;
        switch (statusCode)
        {
        case 0:
            msg = "Success";
            break;
        case 1:
            msg = "Failure";
            break;
        case 2:
            msg = "Warning";
            break;
        default:
            msg = "Unknown: " + statusCode;
            break;
        }
        return msg;
    }
    
    /**
     * Turns one report section into InfoTable rows: each action row adds one table row per
     * extensionPackage row, all sharing that action row's message, status and dependency string.
     */
    private void addJSONReportRows(InfoTable result, JSONArray actionRows, String action)
    {
        try
        {
            if (actionRows != null)
            {
                for (int idx = 0; idx < actionRows.length(); idx++)
                {
                    JSONObject row = actionRows.optJSONObject(idx);
                    String message = row.optString("reportMessage", "");
                    // A missing status key defaults to -1 and is shown as "Unknown: -1".
                    String extensionReportStatus = decodeReportStatus(row.optInt("extensionReportStatus", -1));

                    JSONObject extensionDependencies = row.optJSONObject("extensionDependencies");
                    StringBuilder extDepCSV = new StringBuilder();
                    
                    if (extensionDependencies != null)
                    {
                        // Dependencies are flattened into one string; a dependency with
                        // extensionMajor gives name, major, minor and patch run together plus a
                        // space, e.g. Core with 1, 2 and 0 gives "Core120 ".
                        JSONArray extDepRows =  extensionDependencies.optJSONArray("rows");
                        if (extDepRows != null)
                        {
                            for (int depIdx = 0; depIdx < extDepRows.length(); depIdx++)
                            {
                                JSONObject depRow = extDepRows.optJSONObject(depIdx);
                                extDepCSV.append(depRow.optString("extensionName", ""));
                                // A dependency without extensionMajor adds only its name and no
                                // trailing space, so the next name runs straight on.
                                if (depRow.has("extensionMajor"))
                                {
                                    extDepCSV.append(depRow.optString("extensionMajor", ""));
                                    extDepCSV.append(depRow.optString("extensionMinor", ""));
                                    extDepCSV.append(depRow.optString("extensionPatch", ""));
                                    extDepCSV.append(" ");
                                }
                            }
                        }
                        else
                            _logger.error("Import extension report: No dependency key [rows]");
                    }
                    else
                        _logger.error("Import extension report: No key [extensionDependencies]");
                    
                    JSONObject extensionPackage = row.optJSONObject("extensionPackage");
                    if (extensionPackage != null)
                    {
                        JSONArray extensionPackageRows =  extensionPackage.optJSONArray("rows");
                        if (extensionPackageRows != null)
                        {
                            for (int pkgIdx = 0; pkgIdx < extensionPackageRows.length(); pkgIdx++)
                            {
                                ValueCollection newEntry = new ValueCollection();
                                newEntry.put("Action", new StringPrimitive(action));
                                newEntry.put("reportMessage", new StringPrimitive(message));
                                newEntry.put("extensionReportStatus", new StringPrimitive(extensionReportStatus));
                                // getString throws when a package key is missing; the outer catch
                                // then stops this section, keeping the rows already added.
                                newEntry.put("vendor", new StringPrimitive(extensionPackageRows.optJSONObject(pkgIdx).getString("vendor")));
                                newEntry.put("name", new StringPrimitive(extensionPackageRows.optJSONObject(pkgIdx).getString("name")));
                                newEntry.put("minimumBrilaBexVersion", new StringPrimitive(extensionPackageRows.optJSONObject(pkgIdx).getString("minimumBrilaBexVersion")));
                                newEntry.put("packageVersion", new StringPrimitive(extensionPackageRows.optJSONObject(pkgIdx).getString("packageVersion")));
                                newEntry.put("buildNumber", new StringPrimitive(extensionPackageRows.optJSONObject(pkgIdx).getString("buildNumber")));
                                newEntry.put("extensionDependencies", new StringPrimitive(extDepCSV.toString()));
                                result.addRow(newEntry);
                            }
                        }
                        else
                            _logger.error("Import extension report: No extension key [rows]");
                    }
                    else
                        _logger.error("Import extension report: No key [extensionPackage]");
                    
                }
            }
            else
                _logger.error("Import extension report: No key [rows] for:" + action.toLowerCase());
        }
        catch (Exception e)
        {           
             // Any parse error ends processing of this section only; the caller still goes on to
             // the next section.
             _logger.error("Extension import report parsing error: ", e.getMessage());  
        }
    }

    
    /**
     * Expects rows[0].validate.rows and, when not only validating, rows[1].install.rows.
     * Validate-only mode reads just the first section and logs a missing first row as an error;
     * import mode reads both and logs a missing row as a warning.
     */
    private void convertReportToCompactInfoTable(InfoTable result, JSONObject json, Boolean validate)
    {
        // parse json 
        if (json != null)
        {
            try
            {
                // A report without a rows key adds nothing and logs nothing.
                if (json.has("rows"))
                {
                    JSONArray rows =  json.optJSONArray("rows");
                    if (rows == null)
                    {
                        _logger.error("Empty extension import report \u2013\u00a0no rows found");
                        return;
                    }
                    // optJSONObject yields null for an empty array or a non-object element, which
                    // the checks below handle instead of throwing.
                    JSONObject row0 =  rows.optJSONObject(0);
                    if (validate)
                    {
                        if (row0 == null)
                            _logger.error("No row[0] in Import Report");
                        else
                        {
                            JSONObject validateJSON = row0.optJSONObject("validate");
                            if (validateJSON == null)
                                _logger.error("No key [ validate ] in Import Report");
                            else
                                addJSONReportRows(result, validateJSON.optJSONArray("rows"), "Validate");
                        }
                    }
                    else
                    {
                        if (row0 == null)
                            _logger.warn("No row[0] in Import Report: nothing validated");
                        else
                        {
                            JSONObject validateJSON = row0.optJSONObject("validate");
                            if (validateJSON == null)
                                _logger.error("No key [ validate ] in Import Report");
                            else
                                addJSONReportRows(result, validateJSON.optJSONArray("rows"), "Validate");
                        }

                        // The install section is found by position: it must be the second row of
                        // the report.
                        JSONObject row1 =  rows.optJSONObject(1);
                        if (row1 == null)
                            _logger.warn("No row[1] in Import Report: nothing imported");
                        else
                        {
                            JSONObject installJSON = row1.optJSONObject("install");
                            if (installJSON == null)
                                _logger.error("No key [ validate ] in Import Report");
                            else
                                addJSONReportRows(result, installJSON.optJSONArray("rows"), "Install");
                        }

                    }
                }                    
            }
            catch (Exception e)
            {
                 _logger.error("Error reading rows from extension import report, format may have changed", e);  
                 _logger.error(json.toString());                 
            }
        }
        else
        {
             _logger.error("Empty extension import report \u2013\u00a0returned null");                   
        }

    }
    

    @BrilabexServiceDefinition(
            name = "Import",
            description = "",
            category = "",
            isAllowOverride = false,
            aspects = {"isAsync:false"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Returns a condensed report for import and validation",
            baseType = "INFOTABLE",
            aspects = {"isEntityDataShape:true", "dataShape:ExtensionImportReportDS"}
    )
    public InfoTable Import(
            @BrilabexServiceParameter(name = "baseURL", description = "Target site base URL. Must end with [ /Brilabex ]. Default is http://localhost:80/Brilabex", baseType = "STRING", aspects = {"isRequired:true", "defaultValue:http://localhost:80/Brilabex"}) String baseURL,
            @BrilabexServiceParameter(name = "repository", description = "File or Source repository thing name. Default is ExtensionExportFileRepository", baseType = "THINGNAME", aspects = {"isRequired:true", "defaultValue:ExtensionExportFileRepository"}) String repository,
            @BrilabexServiceParameter(name = "pathOnRepository", description = "Path to zip within repository, Default is /Extensions/ExportedExtensions.zip", baseType = "STRING", aspects = {"isRequired:true", "defaultValue:/Extensions/ExportedExtensions.zip"}) String pathOnRepository,
            @BrilabexServiceParameter(name = "appKey", description = "Target site appKey associated to an administrative group", baseType = "STRING", aspects = {"isRequired:true"}) String appKey,            
            @BrilabexServiceParameter(name = "validate", description = "Optional. Upload and only validate extensions. Default is false", baseType = "BOOLEAN", aspects = {"isRequired:false", "defaultValue:false"}) Boolean validate,
            @BrilabexServiceParameter(name = "ignoreSSLErrors", description = "Optional. Ignore SSL Certificate Errors. Default is false", baseType = "BOOLEAN", aspects = {"isRequired:false", "defaultValue:false"}) Boolean  ignoreSSLErrors,
            @BrilabexServiceParameter(name = "headers", description = "Optional HTTP headers, Import already adds appKey and X-XSRF-TOKEN", baseType = "JSON") JSONObject headers,
            @BrilabexServiceParameter(name = "timeout", description = "Optional timeout in seconds", baseType = "NUMBER", aspects = "defaultValue:90") Double timeout,
            @BrilabexServiceParameter(name = "useNTLM", description = "Optional Use NTLM Authentication. Default is false", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean useNTLM,
            @BrilabexServiceParameter(name = "workstation", description = "Optional. Auth workstation", baseType = "STRING", aspects = "defaultValue:") String workstation,
            @BrilabexServiceParameter(name = "domain", description = "Optional. Auth domain", baseType = "STRING", aspects = "defaultValue:") String domain,
            @BrilabexServiceParameter(name = "useProxy", description = "Optional. Use Proxy server. Default is false", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean useProxy,
            @BrilabexServiceParameter(name = "proxyHost", description = "Optional. Proxy host", baseType = "STRING", aspects = "defaultValue:") String proxyHost,
            @BrilabexServiceParameter(name = "proxyPort", description = "Optional. Proxy port", baseType = "INTEGER", aspects = "defaultValue:8080") Integer proxyPort,
            @BrilabexServiceParameter(name = "proxyScheme", description = "Optional. Proxy scheme", baseType = "STRING", aspects = "defaultValue:http") String proxyScheme
            )
    {
        _logger.trace("Entering Service: Import");
        
        InfoTable result = null;
        try
        {
            // The table follows the ExtensionImportReportDS data shape; if it cannot be created
            // the result stays null and the service still goes on.
            result = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionImportReportDS");
        }
        catch( Exception ex)
        {
            _logger.error("Unable to create InfoTable from dataShape:ExtensionImportReportDS");
        }
        
        // Without an appKey nothing is uploaded and the empty or null table is returned.
        if (isNullOrEmpty(appKey))
        {
            _logger.error("appKey is required for extension import to target site");
            return result;
        }
        // A null validate is set to false, because the report conversion later needs it as a
        // primitive boolean.
        if (validate == null)
        {
            _logger.error("validate is unset, using validate=false for Import");
            validate = false;
        }
        
        // The upload target is
        // <baseURL>/ExtensionPackageUploader?purpose=import&validate=<true|false>, so baseURL must
        // not end with a slash.
        String url = baseURL + "/ExtensionPackageUploader?purpose=import&validate=" + validate;
        
        // No extra parts are sent; the zip comes from the repository path, and the returned report
        // is never null, so its rows are always appended to the result.
        JSONObject json = PostMultipartWithAppKey(url, repository, pathOnRepository, null, headers, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme, appKey);
        if (json != null)
            convertReportToCompactInfoTable(result, json, validate);
        _logger.trace("Exiting Service: Import");
        return result;
    }
  
}
