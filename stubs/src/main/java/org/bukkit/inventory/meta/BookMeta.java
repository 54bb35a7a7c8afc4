// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    enum Generation { ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED }

    String getTitle();
    boolean setTitle(String title);
    BookMeta title(Component title);
    String getAuthor();
    void setAuthor(String author);
    BookMeta author(Component author);
    void setGeneration(Generation generation);
    /** Pages as legacy text. */
    List<String> getPages();
    void setPages(List<String> pages);
    void addPage(String... pages);
    void addPages(Component... pages);
    @Override BookMeta clone();
}
