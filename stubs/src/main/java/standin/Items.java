// Stand-in for Paper's server (see README): item meta (name, lore, enchantments, persistent data, books, potions).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

final class Items implements ItemFactory {
    static String legacy(Component component) { return LegacyComponentSerializer.legacySection().serialize(component); }

    /**
     * Unlike Bukkit, AIR gets a meta here instead of null, and only written books and plain or
     * splash potions get book or potion meta, while Bukkit also gives BookMeta to writable books
     * and PotionMeta to lingering potions and tipped arrows.
     */
    @Override public ItemMeta getItemMeta(Material material) {
        return switch (material) {
            case WRITTEN_BOOK -> new Book();
            case POTION, SPLASH_POTION -> new Potion();
            default -> new Meta();
        };
    }

    @Override public Map<String, Object> serialize(ItemMeta meta) { return ((Meta) meta).save(); }

    @SuppressWarnings("unchecked")
    @Override public ItemMeta deserialize(Material material, Map<String, Object> map) {
        Meta meta = (Meta) getItemMeta(material);
        meta.name = (String) map.get("name");
        if (map.get("lore") instanceof List<?> lore) meta.lore = new ArrayList<>((List<String>) lore);
        if (map.get("model") instanceof Number model) meta.model = model.intValue();
        if (map.get("enchants") instanceof Map<?, ?> enchants) {
            enchants.forEach((key, level) -> meta.enchants.put(key.toString(), ((Number) level).intValue()));
        }
        if (map.get("pdc") instanceof List<?> pdc) meta.pdc = PdcImpl.load((List<String>) pdc);
        meta.load(map);
        return meta;
    }

    static class Meta implements ItemMeta {
        String name;
        List<String> lore;
        Integer model;
        Map<String, Integer> enchants = new LinkedHashMap<>();
        PdcImpl pdc = new PdcImpl();

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public String getDisplayName() { return name == null ? "" : name; }
        @Override public void setDisplayName(String displayName) { name = displayName; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> newLore) { lore = newLore == null ? null : new ArrayList<>(newLore); }
        @Override public boolean hasCustomModelData() { return model != null; }
        /**
         * Gives 0 when no value is set, where Bukkit throws and expects hasCustomModelData to be
         * checked first.
         */
        @Override public int getCustomModelData() { return model == null ? 0 : model; }
        @Override public void setCustomModelData(Integer data) { model = data; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        /**
         * ignoreLevelRestriction is ignored, so any level is stored; Bukkit rejects a level
         * outside the enchantment's range when it is false.
         */
        @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            return !Integer.valueOf(level).equals(enchants.put(enchantment.getKey().toString(), level));
        }

        @Override public int getEnchantLevel(Enchantment enchantment) {
            return enchants.getOrDefault(enchantment.getKey().toString(), 0);
        }

        @Override public boolean removeEnchant(Enchantment enchantment) {
            return enchants.remove(enchantment.getKey().toString()) != null;
        }

        Map<String, Object> save() {
            Map<String, Object> map = new LinkedHashMap<>();
            if (name != null) map.put("name", name);
            if (lore != null) map.put("lore", new ArrayList<>(lore));
            if (model != null) map.put("model", model);
            if (!enchants.isEmpty()) map.put("enchants", new LinkedHashMap<>(enchants));
            if (!pdc.isEmpty()) map.put("pdc", pdc.save());
            return map;
        }

        void load(Map<String, Object> map) { }

        @Override public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                copy.enchants = new LinkedHashMap<>(enchants);
                copy.pdc = pdc.copy();
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object o) { return o instanceof Meta m && m.getClass() == getClass() && m.save().equals(save()); }
        @Override public int hashCode() { return save().hashCode(); }
        @Override public String toString() { return save().toString(); }
    }

    static final class Book extends Meta implements BookMeta {
        String title, author;
        Generation generation;
        List<String> pages = new ArrayList<>();

        @Override public String getTitle() { return title; }
        @Override public boolean setTitle(String newTitle) { title = newTitle; return true; }
        @Override public BookMeta title(Component newTitle) { title = newTitle == null ? null : legacy(newTitle); return this; }
        @Override public String getAuthor() { return author; }
        @Override public void setAuthor(String newAuthor) { author = newAuthor; }
        @Override public BookMeta author(Component newAuthor) { author = newAuthor == null ? null : legacy(newAuthor); return this; }
        @Override public void setGeneration(Generation newGeneration) { generation = newGeneration; }
        @Override public List<String> getPages() { return new ArrayList<>(pages); }
        @Override public void setPages(List<String> newPages) { pages = new ArrayList<>(newPages); }
        @Override public void addPage(String... added) { pages.addAll(List.of(added)); }
        @Override public void addPages(Component... added) { for (Component page : added) pages.add(legacy(page)); }

        @Override Map<String, Object> save() {
            Map<String, Object> map = super.save();
            if (title != null) map.put("title", title);
            if (author != null) map.put("author", author);
            if (generation != null) map.put("generation", generation.name());
            if (!pages.isEmpty()) map.put("pages", new ArrayList<>(pages));
            return map;
        }

        @SuppressWarnings("unchecked")
        @Override void load(Map<String, Object> map) {
            title = (String) map.get("title");
            author = (String) map.get("author");
            if (map.get("generation") instanceof String g) generation = Generation.valueOf(g);
            if (map.get("pages") instanceof List<?> saved) pages = new ArrayList<>((List<String>) saved);
        }

        @Override public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = new ArrayList<>(pages);
            return copy;
        }
    }

    static final class Potion extends Meta implements PotionMeta {
        PotionType type;

        @Override public PotionType getBasePotionType() { return type; }
        @Override public void setBasePotionType(PotionType newType) { type = newType; }

        @Override Map<String, Object> save() {
            Map<String, Object> map = super.save();
            if (type != null) map.put("potion", type.name());
            return map;
        }

        @Override void load(Map<String, Object> map) {
            if (map.get("potion") instanceof String saved) type = PotionType.valueOf(saved);
        }

        @Override public Potion clone() { return (Potion) super.clone(); }
    }
}
