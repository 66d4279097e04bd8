/*
 * Adapts a Folder to TimeLockApplication.NamedFolderEntry, reading id and name from the wrapped
 * folder on each call, so later changes to it show through.
 */
package unnamed;

import com.jalletor.timelockphotos.TimeLockApplication;

public class FolderListItem implements TimeLockApplication.NamedFolderEntry {
    public Folder folder;

    public FolderListItem(Folder folder) {
        this.folder = folder;
    }

    @Override
    public int getFolderId() {
        return this.folder.getId();
    }

    // Reserved folder ids map to their entry type; regular folders give 0.
    @Override
    public int getEntryId() {
        // Each fixed id is matched exactly: for example id 2147483646 returns 3, while an ordinary
        // id such as 5 falls through to 0.
        if (this.folder.getId() == Integer.MAX_VALUE) {
            return 1;
        }
        if (this.folder.getId() == 2147483642) {
            return 2;
        }
        if (this.folder.getId() == 2147483646) {
            return 3;
        }
        if (this.folder.getId() == 2147483645) {
            return 4;
        }
        if (this.folder.getId() == 2147483644) {
            return 5;
        }
        return 0;
    }

    @Override
    public String getName() {
        return this.folder.getName();
    }
}
