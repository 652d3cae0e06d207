// Stand-in for the Bukkit API: the meta of a written book.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);

    void setAuthor(String author);

    void addPage(String... pages);

    List<String> getPages();
}
