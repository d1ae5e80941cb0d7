// The tus upload servlet's part (its library is not served by any registry), as one short example:
// records an upload in a store and finishes it, as the servlet does when the last byte arrives.
package stubs;

import org.tus.servlet.upload.FileInfo;
import org.tus.servlet.upload.Store;

public class Upload {

    /**
     * Arguments: store class, id, entityLength, suggestedFilename, username, then metadata as key=value.
     */
    public static void main(String[] args) throws Exception {
        Store store = (Store) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        FileInfo fi = new FileInfo();
        fi.id = args[1];
        fi.entityLength = Long.parseLong(args[2]);
        fi.suggestedFilename = args[3];
        fi.username = args[4];
        for (int i = 5; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            fi.decodedMetadata.put(pair[0], pair[1]);
        }
        store.create(fi);
        store.finish(fi.id);
        System.out.println("finished upload " + fi.id + " through " + args[0]);
    }
}
