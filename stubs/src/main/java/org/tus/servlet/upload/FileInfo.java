// Stand-in for the tus upload servlet library (not served by any registry): called members only.
package org.tus.servlet.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store knows of one upload.
 */
public class FileInfo {

    public String id;
    public long entityLength;
    public String suggestedFilename;
    public String username;
    public Map<String, String> decodedMetadata = new HashMap<>();
}
