/*
 * Holds a plugin manifest as a sorted map of string keys to string values, loading it from
 * manifest.xml in an asset, a zip, a zip stream, a directory or a plain file and writing it back
 * out as XML. Each loader funnels into parse, which drives parseManifest: the root element's
 * attributes and the text of every later element become map entries, and the result is rejected
 * unless isSupported passes. Typed getters read that one shared map, parsing numbers on demand and
 * falling back to defaults. write reverses the split, emitting underscore-prefixed keys as root
 * attributes and the rest as child elements, so spec metadata survives a round trip.
 */
package app.plugin;

import android.content.Context;
import android.net.Uri;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.util.DictionaryItem;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/** Plugin manifest, read from and written to manifest.xml. */
public class PluginManifest {
  private static final String TAG = "j";

  /**
   * Keys that start with an underscore are written as attributes of the root element by write, so
   * these three spec entries come back as root attributes when the file is read again.
   */
  private static final String MANIFEST_SPEC_TYPE_ATTR_NAME = "_manifestSpecType";
  private static final String MANIFEST_SPEC_VERSION_CODE_ATTR_NAME = "_manifestSpecVersionCode";
  private static final String MANIFEST_SPEC_MIN_VERSION_CODE_ATTR_NAME =
      "_manifestSpecMinVersionCode";

  /** Types of plugins. */
  public enum ManifestType {
    /**
     * Stored in the map as the lowercased constant name, for example DICT as "dict", and turned
     * back by getSpecType through an uppercase valueOf lookup.
     */
    DICT,
    AUDIO,
    LISTS,
    TAGS,
    BACKUP,
    CORE,
  }

  /**
   * Returns null without logging when the asset cannot be opened, and logs then returns null for
   * any read failure; closing the ZipInputStream also closes the asset stream it wraps.
   */
  public static PluginManifest fromAssetZip(String zipAssetName, Context context) {
    InputStream assetStream;
    try {
      assetStream = context.getAssets().open(zipAssetName);
    } catch (Exception e) {
      // Doesn't exist
      return null;
    }
    if (assetStream == null) {
      return null;
    }
    try (ZipInputStream zin = new ZipInputStream(assetStream); ) {
      return readManifestFromZipStream(zin);
    } catch (Exception e) {
      AppLog.errorWithException(
          TAG, "Unexpected problem reading manifest in asset zip: " + zipAssetName, e);
      return null;
    }
  }

  /**
   * Turns every failure, including a zip without manifest.xml or an unsupported manifest, into a
   * logged warning and a null result.
   */
  public static PluginManifest tryReadZipFile(final File zipFile) {
    try {
      return readZipFile(zipFile);
    } catch (Exception e) {
      AppLog.warningWithException(TAG, "Unable to read from zip file: " + zipFile, e);
      return null;
    }
  }

  /**
   * Same as tryReadZipFile but for a ZipFile the caller opened; this method leaves it open for the
   * caller to close.
   */
  public static PluginManifest tryReadOpenZip(final ZipFile zipFile) {
    try {
      return readManifestFromZip(zipFile);
    } catch (Exception e) {
      AppLog.warningWithException(TAG, "Unable to read from zip file: " + zipFile.getName(), e);
      return null;
    }
  }

  /** @throws IOException if there is a problem reading from the file. */
  public static PluginManifest readZipFile(File zipFile)
      throws IOException, XmlPullParserException {
    // The try-with-resources closes the ZipFile once parsing ends, since the manifest keeps only
    // its string map and no reference to the zip.
    try (ZipFile zipFile2 = new ZipFile(zipFile); ) {
      return readManifestFromZip(zipFile2);
    }
  }

  private static PluginManifest readManifestFromZip(ZipFile zipFile)
      throws IOException, XmlPullParserException {
    // Looks up the entry by its exact name, so a manifest.xml inside a subfolder is not found and
    // the IllegalArgumentException results.
    ZipEntry manifestEntry = zipFile.getEntry(MANIFEST_FILENAME);
    if (manifestEntry == null) {
      throw new IllegalArgumentException("zipFile does not contain a manifest entry");
    }
    try (InputStream inputStream = zipFile.getInputStream(manifestEntry)) {
      if (inputStream == null) {
        throw new IllegalArgumentException("Could not get input stream for manifest entry");
      }
      return parse(inputStream);
    }
  }

  /**
   * Create manifest from a stream into a zip. Make sure you position the stream at the very
   * beginning.
   */
  @SuppressWarnings("resource")
  public static PluginManifest readManifestFromZipStream(ZipInputStream zin) {
    try {
      // Walks entries in stream order until one named manifest.xml is found; the finally closes
      // each entry, including the matched one after parse returns, and a stream with no such entry
      // ends with null.
      for (; ; ) {
        ZipEntry ze = zin.getNextEntry();
        if (ze == null) {
          break;
        } else {
          try {
            String name = ze.getName();
            if (MANIFEST_FILENAME.equals(name)) {
              return parse(zin);
            }
          } finally {
            zin.closeEntry();
          }
        }
      }
    } catch (Exception e) {
      // Any I/O, XML or support failure is logged here and turns into the null result below.
      AppLog.errorWithException(TAG, "Unable to read Manifest from zin", e);
    }
    return null;
  }

  /**
   * The pull loop starts from the parser's current event, normally START_DOCUMENT, and stops as
   * soon as next() reports END_DOCUMENT, so the END_DOCUMENT case inside the switch is never
   * reached.
   */
  private static PluginManifest parseManifest(XmlPullParser parser)
      throws IOException, XmlPullParserException {
    PluginManifest retVal = null;
    int eventType = parser.getEventType();
    do {
      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.START_TAG:
          String tagName = parser.getName();
          // Only the first start tag creates the manifest; either accepted root name gives the
          // same result, and the root's attributes land in the same map as the later elements.
          if (retVal == null) {
            // the first start tag should be the manifest root tag
            if (!"dictroidManifest".equals(tagName) && !"hanpingPluginManifest".equals(tagName)) {
              throw new IllegalArgumentException("Not a plugin manifest: " + tagName);
            }
            retVal = new PluginManifest();
            // copy attributes over
            for (int i = 0; i < parser.getAttributeCount(); i++) {
              String name = parser.getAttributeName(i);
              String value = parser.getAttributeValue(i);
              retVal.attributes.put(name, value);
            }
          } else {
            // assume all other start tags are for plain Attributes,
            // of the form <name>value</name>
            String value = parser.nextText();
            retVal.attributes.put(tagName, value);
          }
          break;
        case XmlPullParser.TEXT:
          break;
        case XmlPullParser.END_TAG:
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new IllegalStateException("unreachable code");
      }
      eventType = parser.next();
    } while (eventType != XmlPullParser.END_DOCUMENT);
    // An empty document leaves retVal null. Support is checked before validate, so validate cannot
    // throw on this path.
    if (retVal == null) {
      throw new IllegalArgumentException("Not a valid xml file");
    } else if (!retVal.isSupported()) {
      throw new IllegalArgumentException(
          "Manifest version not supported: " + retVal.getSpecVersionCode());
    } else {
      retVal.validate();
      return retVal;
    }
  }

  /** A map of xml tags and String values. */
  public final SortedMap attributes = new TreeMap<String, String>();

  /** The same map as {@link #attributes}. */
  public final SortedMap values = attributes;

  /**
   * Stored as a decimal string, for example 1 becomes "1", and read back by
   * getManifestSpecMinVersionCode through getInt.
   */
  private void setSpecMinVersionCodeAttr(int specMinVersionCode) {
    attributes.put(MANIFEST_SPEC_MIN_VERSION_CODE_ATTR_NAME, String.valueOf(specMinVersionCode));
  }

  /**
   * Set the plugin type that this manifest defines.
   *
   * @param specType plugin type
   */
  private void setSpecTypeAttr(ManifestType specType) {
    attributes.put(MANIFEST_SPEC_TYPE_ATTR_NAME, specType.name().toLowerCase(Locale.US));
  }

  private void setSpecVersionCodeAttr(int specVersionCode) {
    attributes.put(MANIFEST_SPEC_VERSION_CODE_ATTR_NAME, String.valueOf(specVersionCode));
  }

  /**
   * Stamps the type and sets both spec version codes to PLUGIN_SPEC_VERSION_CODE, so a fresh
   * manifest passes isSupported with no further setup; for DICT the map holds
   * _manifestSpecType=dict, _manifestSpecVersionCode=1 and _manifestSpecMinVersionCode=1.
   */
  public static PluginManifest create(ManifestType specType) {
    return new PluginManifest(specType, PLUGIN_SPEC_VERSION_CODE, PLUGIN_SPEC_VERSION_CODE);
  }

  /** @return a legal notice built from the plugin attributes, or null if there is none */
  private DictionaryItem buildLegalNotice(int index) {
    // Index 0 uses unsuffixed keys and index n above 0 uses suffix n+1, so indices 0, 1, 2 read
    // contentLegalNoticeText, contentLegalNoticeText2, contentLegalNoticeText3; no key ends in 1.
    String indexStr = (index <= 0) ? "" : String.valueOf(index + 1);
    String noticeTxt = getString("contentLegalNoticeText" + indexStr);
    // Returning null here is what stops getLegalNotices, even if later-numbered keys exist.
    if (TextHelper.isBlank(noticeTxt)) {
      return null;
    }
    String title = getString("contentLegalNoticeTitle" + indexStr);
    if (TextHelper.isBlank(title)) {
      // use the name of the plugin as a title.
      title = getName();
    }
    String noticeUrl = getString("contentLegalNoticeUrl" + indexStr);
    String contentUrl = getString("contentUrl" + indexStr);
    String ownerUrl = getString("contentOwnerUrl" + indexStr);
    // The kind comes from getUri, which may rewrite the stored uri as a side effect.
    DictionaryItem.Kind kind = DictionaryItem.Kind.fromUri(getUri());
    return new DictionaryItem(kind, title, noticeTxt, noticeUrl, contentUrl, ownerUrl);
  }

  /**
   * Swallows every exception, including a missing asset or an unsupported manifest, and returns
   * null without logging.
   */
  public static PluginManifest loadFromAssetOrNull(String path, Context context) {
    try {
      return loadFromAsset(path, context);
    } catch (Exception e) {
      // Do nothing
      return null;
    }
  }

  @SuppressWarnings("resource")
  public static PluginManifest loadFromAsset(String path, Context context)
      throws IOException, XmlPullParserException {
    // AssetManager.open throws when the asset is missing, and that exception propagates to the
    // caller.
    InputStream asset = context.getAssets().open(path);
    if (asset == null) {
      throw new IllegalArgumentException("asset not found: " + path);
    }
    // closeAsset exists only so try-with-resources closes the stream after parse, on success or
    // failure.
    try (InputStream closeAsset = asset; ) {
      return parse(asset);
    }
  }

  private static final String MANIFEST_FILENAME = "manifest.xml";
  /** Version of Plugin specification supported by current app. */
  public static final int PLUGIN_SPEC_VERSION_CODE = 1;

  /** Load from directory, or null if not a valid xml file. */
  public static PluginManifest fromDirectory(File pluginDirectory) {
    // A missing directory yields null; otherwise the manifest is read from manifest.xml directly
    // inside it.
    if ((pluginDirectory == null) || !pluginDirectory.exists()) {
      return null;
    }
    File file = new File(pluginDirectory, MANIFEST_FILENAME);
    return fromFile(file);
  }

  /** Load from file. */
  public static PluginManifest fromFile(File file) {
    if (file == null) {
      return null;
    }
    InputStream in = null;
    try {
      if (!file.exists()) {
        return null;
      }
      in = new FileInputStream(file);
      in = new BufferedInputStream(in, 16384); // for improved efficiency
      return parse(in);
    } catch (Exception e) {
      // Every failure, including malformed XML or an unsupported manifest, is swallowed silently
      // and reported as null.
      return null;
    } finally {
      // Closing the outer BufferedInputStream also closes the FileInputStream it wraps; in stays
      // null if the FileInputStream constructor threw.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          AppLog.errorWithException(TAG, "Unable to close stream", e);
        }
      }
    }
  }

  /**
   * @param in input stream
   * @return object representation of parsed xml
   */
  @SuppressWarnings("resource")
  private static PluginManifest parse(InputStream in) throws IOException, XmlPullParserException {
    XmlPullParserFactory factory = null;
    XmlPullParser xpp;
    factory = XmlPullParserFactory.newInstance();
    xpp = factory.newPullParser();
    xpp.setInput(in, null); // null encoding: detect it from the document
    return parseManifest(xpp);
  }

  public void setInstallationSize(long installationSize) {
    // Any negative size removes the entry, so getInstallationSize then reports -1; zero and
    // positive sizes are stored as decimal strings, e.g. 2048 becomes "2048".
    if (installationSize < 0) {
      attributes.remove("installationSize");
    } else {
      attributes.put("installationSize", "" + installationSize);
    }
  }

  /**
   * The root is always written as hanpingPluginManifest, even for manifests read from a
   * dictroidManifest root, and entries come out in the TreeMap's sorted key order.
   */
  public void write(OutputStream outputStream) throws IOException, XmlPullParserException {
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    XmlSerializer serializer = factory.newSerializer();
    serializer.setOutput(outputStream, StandardCharsets.UTF_8.name());
    serializer.startDocument(null, Boolean.TRUE);
    // set desired feature to indent the output
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    serializer.startTag(null, "hanpingPluginManifest");
    // Keys starting with an underscore become attributes of the root element and all other keys
    // become child elements, matching how parseManifest reads them back.
    for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (key.startsWith("_")) {
        // output as attribute
        serializer.attribute(null, key, value);
      } else {
        // output as a tag
        serializer.startTag(null, key);
        // A null value yields an empty element, which parseManifest reads back as an empty string
        // rather than null.
        if (value != null) {
          try {
            serializer.text(value);
          } catch (IllegalArgumentException e) {
            // Text the serializer rejects is reported as a non-fatal error, and the loop goes on,
            // still closing the element, instead of failing the whole write.
            AnalyticsFacade.errorBuilder("writeXmlError", e)
                .markNonFatal()
                .putString("key", key)
                .putString("value", value)
                .putString("valueCls", String.valueOf(value.getClass()))
                .send();
          }
        }
        serializer.endTag(null, key);
      }
    }
    serializer.endTag(null, "hanpingPluginManifest");
    serializer.endDocument();
  }

  /**
   * closeEntry runs in the finally so the zip entry is closed even when serialization fails; the
   * zip stream itself stays open for the caller.
   */
  public void writeToZip(ZipOutputStream zout) throws IOException, XmlPullParserException {
    try {
      ZipEntry manifestEntry = new ZipEntry(MANIFEST_FILENAME);
      zout.putNextEntry(manifestEntry);
      write(zout);
    } finally {
      zout.closeEntry();
    }
  }

  /**
   * Throws instead of returning false, for callers that require a supported manifest;
   * parseManifest calls it only after isSupported has passed.
   */
  public void validate() {
    if (!isSupported()) {
      throw new IllegalStateException(
          "Tried to create a manifest that is not supported. "
              + "manifestSpecType: "
              + getSpecType()
              + ", specVersionCode: "
              + getSpecVersionCode()
              + ", specMinVersionCode: "
              + getSpecMinVersionCode());
    }
  }

  /**
   * The key is a Tag that corresponds to a user-readable string.
   *
   * @param key tag to key off of
   * @return value
   */
  public String getString(String key) {
    return (String) attributes.get(key);
  }

  /**
   * Parses the value of a tag as an int.
   *
   * @param key tag to key off of
   * @param defaultValue default value to use
   * @return value
   */
  public int getInt(String key, int defaultValue) {
    // A missing key returns the default silently; a value that does not parse, such as "12a" or
    // "3.5", logs a warning and also returns the default.
    String intStr = (String) attributes.get(key);
    if (intStr == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(intStr);
    } catch (Exception e) {
      AppLog.warning(TAG, "Unable to parse int for '" + key + "': " + intStr);
      return defaultValue;
    }
  }

  /** @return the name of the plugin */
  public String getName() {
    return getString("name");
  }

  public String getVersionName() {
    return getString("versionName");
  }

  public int getVersionCode() {
    // Gives -1 when versionCode is absent or not an integer.
    return getInt("versionCode", -1);
  }

  public int getVersion() {
    return getVersionCode();
  }

  public int getInstallerSize() {
    return getInt("installerSize", -1);
  }

  public int getInstallationSize() {
    return getInt("installationSize", -1);
  }

  public String getAbbrev() {
    return getString("abbrev");
  }

  /**
   * Reads the plain specVersionCode key, not the underscore-prefixed entry written by
   * setSpecVersionCodeAttr; -1 when absent.
   */
  public int getSpecVersionCode() {
    return getInt("specVersionCode", -1);
  }

  public int getSpecMinVersionCode() {
    return getInt("specMinVersionCode", -1);
  }

  public ManifestType getSpecType() {
    String specTypeStr = null;
    try {
      specTypeStr = (String) attributes.get(MANIFEST_SPEC_TYPE_ATTR_NAME);
      if (specTypeStr == null) {
        AppLog.warning(TAG, "no manifest type");
        return null;
      }
      // Matching ignores case through the uppercase conversion, so "dict" and "Dict" both give
      // DICT; an unknown name makes valueOf throw, which the catch turns into null.
      return ManifestType.valueOf(specTypeStr.toUpperCase(Locale.US));
    } catch (Exception e) {
      AppLog.warning(TAG, "Unrecognized manifestType: " + specTypeStr);
      return null;
    }
  }

  public int getManifestSpecVersionCode() {
    return getInt(MANIFEST_SPEC_VERSION_CODE_ATTR_NAME, -1);
  }

  public int getManifestSpecMinVersionCode() {
    return getInt(MANIFEST_SPEC_MIN_VERSION_CODE_ATTR_NAME, -1);
  }

  /**
   * Check to see whether plugin is supported.
   *
   * @return true if supported
   */
  public boolean isSupported() {
    // Three checks: a known type, a manifest spec version of at least 1, and a minimum spec
    // version no higher than PLUGIN_SPEC_VERSION_CODE. A missing minimum reads as -1 and passes,
    // while _manifestSpecMinVersionCode="2" fails against the current value 1.
    if (getSpecType() == null) {
      AppLog.warning(
          TAG, "Unrecognized manifestType: " + attributes.get(MANIFEST_SPEC_TYPE_ATTR_NAME));
      return false;
    }
    if (getManifestSpecVersionCode() < 1) {
      AppLog.warning(TAG, "Manifest is too old: " + getManifestSpecVersionCode());
      return false;
    }
    if (getManifestSpecMinVersionCode() > PLUGIN_SPEC_VERSION_CODE) {
      AppLog.warning(TAG, "Manifest is too new: " + getManifestSpecVersionCode());
      return false;
    }
    return true;
  }

  /** @return list of legal notices */
  public List getLegalNotices() {
    // Collects notices for indices 0, 1, 2 and so on until the first missing text, so text present
    // for 0 and 2 but blank for 1 yields a single notice.
    List list = new ArrayList();
    for (int index = 0; ; index++) {
      DictionaryItem item = buildLegalNotice(index);
      if (item == null) {
        break;
      }
      list.add(item);
    }
    return list;
  }

  public Uri getUri() {
    String uriStr = getString("uri");
    if (TextHelper.isBlank(uriStr)) {
      return null;
    }
    Uri retVal = Uri.parse(uriStr);
    Uri corrected = DictionaryUris.correctLegacyUri(retVal);
    // if we found a mapping, replace uri in manifest with correct uri
    if (corrected != null && !AppUtils.equalsNullSafe(retVal, corrected)) {
      // Writes the corrected uri back into the map, so later reads and write() output use the
      // corrected form.
      putValue("uri", corrected.toString());
      if (!corrected.toString().contains("abc")) {
        AnalyticsFacade.legacyEventBuilder(
                AnalyticsFacade.LogCategory.PLUGIN, "fixedLegacyPluginUri")
            .putObject("oldUri", retVal)
            .putObject("newUri", corrected)
            .setValue(getVersionCode())
            .send();
      }
      retVal = corrected;
    }
    return retVal;
  }

  /**
   * Same rules as getInt but with Long.parseLong, so values beyond the int range such as
   * "3000000000" parse here.
   */
  public long getLong(String key, long defaultValue) {
    String intStr = (String) attributes.get(key);
    if (intStr == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(intStr);
    } catch (Exception e) {
      AppLog.warning(TAG, "Unable to parse long for '" + key + "': " + intStr);
      return defaultValue;
    }
  }

  /**
   * Overwrites any existing value; a key starting with an underscore will be written as a root
   * attribute by write.
   */
  public void putValue(String key, String value) {
    attributes.put(key, value);
  }

  /**
   * @param specType type of manifest
   * @param specVersionCode version of manifest
   * @param specMinVersionCode minimum version of manifest
   */
  private PluginManifest(ManifestType specType, int specVersionCode, int specMinVersionCode) {
    // Starts from the empty map of the no-arg constructor, then stamps the three underscore spec
    // entries.
    this();
    setSpecTypeAttr(specType);
    setSpecVersionCodeAttr(specVersionCode);
    setSpecMinVersionCodeAttr(specMinVersionCode);
  }

  /**
   * Used by parseManifest, which fills the map from the document.
   */
  private PluginManifest() {}
}
