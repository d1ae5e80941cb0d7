// Stand-in for the tus upload servlet library (not served by any registry): called members only,
// and create, through which the tus servlet's part (stubs.Upload) records an upload.
package org.tus.servlet.upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the uploads under way by id; a finished upload leaves the store.
 */
public class Store {

    private final Map<String, FileInfo> uploads = new ConcurrentHashMap<>();

    public Store() {
    }

    public void create(FileInfo fi) {
        uploads.put(fi.id, fi);
    }

    public FileInfo getFileInfo(String id) {
        return uploads.get(id);
    }

    public void finish(String id) throws Exception {
        uploads.remove(id);
    }
}
