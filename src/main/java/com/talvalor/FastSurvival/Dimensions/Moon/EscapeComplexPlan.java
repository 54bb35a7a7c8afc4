/*
 * Decides which chunks get a moon escape complex and turns one chosen candidate into a repeatable
 * block plan with filled loot containers. candidate() filters chunks by a grid and a seeded roll.
 * Candidate.reservation() claims the rectangle of columns the plan may touch. resolve() runs a
 * single-use Builder that reads terrain only through a caching sampler held to that rectangle. The
 * Builder writes each block as a namespaced string, lays out five sub-structures, cables, roads
 * and scattered details from one Random seeded by the candidate, and takes loot and slot numbers
 * from two separate derived Randoms. A final repair pass adds facing and part states and clears
 * attachables with nothing to hold them before the Plan is frozen.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.NetherStructures.NetherHutLootPlan;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemSelection;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * Holds no instance state: the constants, the records and the two static entry points are the
 * whole surface, and all mutable work happens inside the private Builder created per resolve call.
 */
public final class EscapeComplexPlan {
    /**
     * VERSION goes into the reservation instance, the blueprint and the name-based UUID, so
     * changing it gives every complex a new blueprint id and reservation even when the seed and
     * chunk are unchanged.
     */
    public static final int VERSION = 1;
    /**
     * Offsets from the candidate's center column that bound the reserved rectangle. For a center
     * at x=72, z=136 the area runs x 32..140 and z 79..170, 109 by 92 columns. Builder.sample
     * rejects any column outside these bounds, so every read and write of a plan has to stay
     * within them.
     */
    public static final int MIN_X = -40, MAX_X = 68, MIN_Z = -57, MAX_Z = 34, MAX_SLICE = 4096;
    /**
     * Passed to GenerationRandom.featureSeed together with the world seed and the chunk
     * coordinates to give each chunk its own candidate seed; changing it moves every complex in
     * every world.
     */
    public static final long SALT = 4995410359482658865L;

    /**
     * Fixes one chunk's seed and center column. reservation() claims an instance for this feature,
     * VERSION, chunk and the label "complex", carries the seed through GenerationRandom.mix64
     * rather than raw, and lists the single rectangle that Builder.sample later enforces, so the
     * reserved area and the checked area come from the same constants.
     */
    public record Candidate(long seed,int chunkX,int chunkZ,int x,int z){public GenerationReservations.Reservation reservation(){return new GenerationReservations.Reservation(new GenerationReservations.Instance(GenerationReservations.Feature.MOON_ESCAPE_COMPLEX,VERSION,chunkX,chunkZ,"complex"),GenerationRandom.mix64(seed),List.of(new GenerationReservations.Rectangle(x+MIN_X,z+MIN_Z,x+MAX_X,z+MAX_Z)));}}
    /**
     * Terrain answer for one column: heights below firstAirY read as untouched moon ground, the
     * rest as air, and eligible decides whether that untouched ground counts as natural surface
     * for debris, stains and cracks.
     */
    public record Column(int firstAirY,boolean eligible){}
    /**
     * Asked at most once per column during a build, because Builder.sample caches each answer in a
     * HashMap keyed by ColumnPosition.
     */
    @FunctionalInterface public interface Terrain{Column sample(int x,int z);}
    /**
     * The compact constructor copies pages with List.copyOf, so later changes to the caller's list
     * do not reach the frozen book and a null page is rejected at construction.
     */
    public record Book(String title,String author,List<String> pages){public Book{pages=List.copyOf(pages);}}
    /**
     * Frozen loot entry. kind is STACK for plain items, SPACE_GLASS, SPECIAL with specialClass and
     * tier set, or BOW with the bow type name in bow; book is null unless a BookDraft was
     * attached, and lore is copied the same way Book copies pages.
     */
    public record Loot(String kind,String material,int amount,String displayName,List<String> lore,Book book,String bow,int specialClass,int tier){public Loot{lore=List.copyOf(lore);}}
    /**
     * slot is the container index picked by Builder.fill, from 0 to 26.
     */
    public record Slot(int slot,Loot item){}
    /**
     * role is the Builder's current component label followed by "-loot", and material is the block
     * name that passed fill's CHEST or BARREL check; slots are copied so the frozen container
     * cannot change.
     */
    public record Container(ChunkBlueprint.Position position,String material,String role,List<Slot> slots){public Container{slots=List.copyOf(slots);}}
    /**
     * Key for the Builder's per-column maps and the element type of Plan.reads.
     */
    public record ColumnPosition(int x,int z){}
    /**
     * reads lists every column the terrain sampler was asked about, including columns touched only
     * by type checks that placed nothing. Containers and reads are copied, so the Builder's
     * mutable maps cannot alter a returned plan.
     */
    public record Plan(ChunkBlueprint blueprint,List<Container> containers,Set<ColumnPosition> reads){public Plan{containers=List.copyOf(containers);reads=Set.copyOf(reads);}}

    /**
     * Non-forced calls keep only chunks whose x and z are both multiples of 4, then need a Random
     * seeded with the chunk's feature seed to return 0 from nextInt(80); forced calls skip both
     * tests and always yield a candidate.
     */
    public static Optional<Candidate>candidate(long worldSeed,int chunkX,int chunkZ,boolean forced){
        // Java's remainder keeps the sign of the dividend, so chunk -4 passes (remainder 0) and -3
        // fails (remainder -3), giving the same every-fourth-chunk grid on both sides of zero.
        if(!forced&&(chunkX%4!=0||chunkZ%4!=0))return Optional.empty();
        // This one seed feeds the acceptance roll here and, later, the Builder's structure Random
        // and both derived loot streams, so the whole complex depends only on world seed and
        // chunk.
        long seed=GenerationRandom.featureSeed(worldSeed,SALT,chunkX,chunkZ);
        // A fresh Random per call makes the outcome depend only on the seed, not on earlier calls;
        // combined with the grid, one grid chunk in 80 is accepted.
        if(!forced&&new Random(seed).nextInt(80)!=0)return Optional.empty();
        // The center is the middle column of the chunk: chunk (-4, 2) gives x = -64 + 8 = -56 and
        // z = 32 + 8 = 40.
        return Optional.of(new Candidate(seed,chunkX,chunkZ,(chunkX<<4)+8,(chunkZ<<4)+8));
    }

    /**
     * Each call builds with a new Builder, so resolving the same candidate twice replays identical
     * random streams and yields equal plans as long as the terrain and catalogue give the same
     * answers.
     */
    public static Plan resolve(Candidate candidate,Terrain terrain,NetherHutLootPlan.Catalogue catalogue){return new Builder(candidate,terrain,catalogue).build();}

    /**
     * Single-use accumulator: the block map, column index, terrain cache and container map only
     * grow during build() and nothing here clears them, so build() is meant to run once per
     * instance.
     */
    private static final class Builder{
        /**
         * Each block string this Builder writes is "minecraft:" plus one of these names
         * lowercased, and typeAt parses strings back with valueOf, so any name written must exist
         * here. NATURAL_MOON is only returned by typeAt for unedited ground below a column's
         * firstAirY; none of the generators set it.
         */
        enum Material {
            BARREL, AIR, ANVIL, BLACKSTONE, BLACK_STAINED_GLASS, BLAST_FURNACE, BLUE_STAINED_GLASS, BOOK, BOW, BREWING_STAND, CAULDRON, CHEST, CLOCK, COAL, COAL_BLOCK, COBBLESTONE, COMPASS, COOKED_BEEF, COPPER_BLOCK, COPPER_DOOR, COPPER_GRATE, COPPER_INGOT, CRAFTING_TABLE, DAYLIGHT_DETECTOR, DEEPSLATE, DEEPSLATE_BRICKS, DEEPSLATE_TILES, DIAMOND, DIAMOND_PICKAXE, DISPENSER, DROPPER, EMERALD, ENDER_CHEST, ENDER_PEARL, EXPERIENCE_BOTTLE, FIREWORK_ROCKET, FIRE_CHARGE, FLINT_AND_STEEL, FURNACE, GLASS, GOLDEN_APPLE, GRAY_STAINED_GLASS, GREEN_STAINED_GLASS, GRINDSTONE, HEAVY_WEIGHTED_PRESSURE_PLATE, HOPPER, IRON_BARS, IRON_BLOCK, IRON_CHAIN, IRON_DOOR, IRON_HELMET, IRON_INGOT, IRON_PICKAXE, IRON_SHOVEL, IRON_TRAPDOOR, LEATHER_BOOTS, LEATHER_CHESTPLATE, LECTERN, LEVER, LIGHT_BLUE_STAINED_GLASS, LIME_STAINED_GLASS, LODESTONE, LOOM, MAGENTA_STAINED_GLASS, MAGMA_BLOCK, MAP, NATURAL_MOON, NOTE_BLOCK, OAK_SIGN, OBSERVER, OBSIDIAN, ORANGE_STAINED_GLASS, OXIDIZED_COPPER, PALE_OAK_PLANKS, PISTON, PURPLE_STAINED_GLASS, RAW_COPPER, RECOVERY_COMPASS, REDSTONE, REDSTONE_BLOCK, REDSTONE_LAMP, REDSTONE_TORCH, RED_BED, RED_STAINED_GLASS, SHEARS, SMITHING_TABLE, SMOOTH_STONE, SOUL_LANTERN, SOUL_TORCH, SPLASH_POTION, SPYGLASS, STICKY_PISTON, STONE_BRICKS, STONE_BUTTON, TARGET, TORCH, TUFF, TUFF_BRICKS, WATER, WATER_BUCKET, WEATHERED_COPPER, WHITE_CONCRETE_POWDER, WRITTEN_BOOK, YELLOW_STAINED_GLASS
        }

        /**
         * Unit offsets read by Block.getRelative and the repair pass; the diagonal faces combine
         * one x step and one z step, so getRelative(NORTH_EAST, 8) moves (+8, 0, -8).
         */
        enum BlockFace {
            NORTH(0, 0, -1),
            SOUTH(0, 0, 1),
            EAST(1, 0, 0),
            WEST(-1, 0, 0),
            UP(0, 1, 0),
            DOWN(0, -1, 0),
            NORTH_WEST(-1, 0, -1),
            NORTH_EAST(1, 0, -1),
            SOUTH_WEST(-1, 0, 1),
            SOUTH_EAST(1, 0, 1);
            final int x,y,z;BlockFace(int x,int y,int z){this.x=x;this.y=y;this.z=z;}}
        /**
         * Chooses the type-specific section in getSecondaryLoot; COMMAND_CENTER and
         * PARABOLIC_ANTENNA reach its default branch and receive only the shared rolls.
         */
        enum StructureType {COMMAND_CENTER,PARABOLIC_ANTENNA,BATTERY_COMPLEX,PROCESSING_PLANT,LAUNCH_PLATFORM}
        /**
         * lootRandom and slotRandom come from the candidate seed XORed with two different
         * constants and passed through mix64, so item choices and slot numbers are streams
         * separate from the structure Random that build() creates from the raw seed.
         */
        final Candidate candidate;final Terrain terrain;final NetherHutLootPlan.Catalogue catalogue;final Random lootRandom,slotRandom;
        /**
         * cells is the plan itself, position to block string, in a TreeMap so placements come out
         * in Position order whatever order they were written. columns indexes the same writes by
         * column and height for highestSolid. samples caches terrain and becomes Plan.reads.
         * containers keeps fill order and is keyed by position, so a refill or an overwrite
         * replaces or drops the entry.
         */
        final Map<ChunkBlueprint.Position,String>cells=new TreeMap<>();final Map<ColumnPosition,TreeMap<Integer,String>>columns=new HashMap<>();final Map<ColumnPosition,Column>samples=new HashMap<>();final Map<ChunkBlueprint.Position,Container>containers=new LinkedHashMap<>();
        Builder(Candidate candidate,Terrain terrain,NetherHutLootPlan.Catalogue catalogue){this.candidate=candidate;this.terrain=terrain;this.catalogue=catalogue;lootRandom=new Random(GenerationRandom.mix64(candidate.seed()^0x4c4f4f54L));slotRandom=new Random(GenerationRandom.mix64(candidate.seed()^0x534c4f54L));}
        /**
         * Reads and writes both pass through this bounds check, so a stray offset fails the whole
         * build with IllegalArgumentException instead of producing blocks or reads outside the
         * reservation. For center x=72 the allowed x range is 32..140, so x=141 throws; z is
         * checked the same way with MIN_Z and MAX_Z.
         */
        Column sample(int x,int z){if(x<candidate.x()+MIN_X||x>candidate.x()+MAX_X||z<candidate.z()+MIN_Z||z>candidate.z()+MAX_Z)throw new IllegalArgumentException("Escape read exceeds reservation: "+x+","+z);return samples.computeIfAbsent(new ColumnPosition(x,z),ignored->terrain.sample(x,z));}
        /**
         * Finds a column's top non-air block, counting plan edits. With no edits it is
         * firstAirY-1. Otherwise it scans from the higher of that natural top and the highest edit
         * down to one below the lower of the two; that floor is an unedited block under firstAirY,
         * so the scan returns by then. Example: firstAirY 65, air written at 64 and copper at 70
         * gives start 70, floor 63 and result 70.
         */
        int highestSolid(int x,int z){int top=sample(x,z).firstAirY()-1;TreeMap<Integer,String>changes=columns.get(new ColumnPosition(x,z));if(changes==null)return top;int start=Math.max(top,changes.lastKey());for(int y=start;y>=Math.min(top,changes.firstKey())-1;y--)if(!typeAt(new ChunkBlueprint.Position(x,y,z)).equals(Material.AIR))return y;throw new IllegalStateException("Missing natural column");}
        /**
         * Placed strings are decoded by dropping the 10-character "minecraft:" prefix and any
         * bracketed state, so "minecraft:iron_door[facing=east,half=lower]" reads as IRON_DOOR.
         * Unedited positions fall back to the terrain sample, which also enforces the reservation
         * bounds on reads.
         */
        Material typeAt(ChunkBlueprint.Position p){String data=cells.get(p);if(data!=null)return Material.valueOf(data.substring(10).split("\\[")[0].toUpperCase(Locale.ROOT));return p.y()<sample(p.x(),p.z()).firstAirY()?Material.NATURAL_MOON:Material.AIR;}
        /**
         * Samples first so an out-of-bounds write throws before anything is stored. Writing air is
         * a real placement that carves terrain. Any container recorded at the position is dropped,
         * so a chest overwritten after fill loses its loot entry, and more than 100,000 distinct
         * positions aborts the build.
         */
        void put(ChunkBlueprint.Position p,String data){sample(p.x(),p.z());cells.put(p,data);columns.computeIfAbsent(new ColumnPosition(p.x(),p.z()),ignored->new TreeMap<>()).put(p.y(),data);containers.remove(p);if(cells.size()>100_000)throw new IllegalArgumentException("Escape plan exceeds finite budget");}

        /**
         * Small mutable point bound to this Builder. add changes the receiver and returns it,
         * which is why callers clone a shared location before offsetting it; adding to a shared
         * origin directly would move it for every later structure built from it.
         */
        final class Location{
            double x,y,z;Location(double x,double y,double z){this.x=x;this.y=y;this.z=z;}
            @Override public Location clone(){return new Location(x,y,z);}
            Location add(double x,double y,double z){this.x+=x;this.y+=y;this.z+=z;return this;}Location add(Vec v){return add(v.x,v.y,v.z);}Location subtract(Vec v){return add(-v.x,-v.y,-v.z);}
            /**
             * Block coordinates floor rather than truncate, so x = -0.5 maps to block -1.
             * context() hands back the owning Builder so helpers holding only a Location can call
             * highestSolid.
             */
            int getBlockX(){return(int)Math.floor(x);}int getBlockY(){return(int)Math.floor(y);}int getBlockZ(){return(int)Math.floor(z);}double getX(){return x;}double getY(){return y;}double getZ(){return z;}void setY(double y){this.y=y;}Vec toVec(){return new Vec(x,y,z);}Block getBlock(){return new Block(new ChunkBlueprint.Position(getBlockX(),getBlockY(),getBlockZ()));}Builder context(){return Builder.this;}double distance(Location other){return toVec().distance(other.toVec());}
        }
        /**
         * Mutable vector for line sampling: add, subtract, multiply and normalize change the
         * receiver in place, so distance() and callers clone before doing arithmetic on a value
         * they still need.
         */
        final class Vec{
            double x,y,z;Vec(double x,double y,double z){this.x=x;this.y=y;this.z=z;}
            /**
             * normalize divides by the length, so a zero vector becomes NaN in every component;
             * when lineBetween gets equal ends, NaN comparisons are false and its loop stops after
             * the first point.
             */
            @Override public Vec clone(){return new Vec(x,y,z);}Vec add(Vec v){x+=v.x;y+=v.y;z+=v.z;return this;}Vec subtract(Vec v){x-=v.x;y-=v.y;z-=v.z;return this;}Vec multiply(double n){x*=n;y*=n;z*=n;return this;}double length(){return Math.sqrt(x*x+y*y+z*z);}Vec normalize(){double length=length();x/=length;y/=length;z/=length;return this;}double getX(){return x;}double getY(){return y;}double getZ(){return z;}double distance(Vec v){return clone().subtract(v).length();}Location toLocation(){return new Location(x,y,z);}
        }
        /**
         * Handle to one position that reads through typeAt and writes through put, so every
         * setType passes the bounds check and the container bookkeeping.
         */
        final class Block{
            final ChunkBlueprint.Position position;Block(ChunkBlueprint.Position p){position=p;}
            /**
             * getRelative builds a Location from the integer position and floors it back, so
             * integer offsets stay exact. isNaturalSurface is true for white concrete powder, or
             * for unedited moon ground in a column whose sample is eligible; && binds tighter than
             * ||, so eligibility does not apply to the powder.
             */
            int getX(){return position.x();}int getY(){return position.y();}int getZ(){return position.z();}Location getLocation(){return new Location(getX(),getY(),getZ());}Block getRelative(BlockFace face){return getRelative(face,1);}Block getRelative(BlockFace face,int distance){return getLocation().add(face.x*distance,face.y*distance,face.z*distance).getBlock();}Block getRelative(int x,int y,int z){return getLocation().add(x,y,z).getBlock();}Material getType(){return typeAt(position);}void setType(Material material){put(position,"minecraft:"+material.name().toLowerCase(Locale.ROOT));}boolean isNaturalSurface(){return getType()==Material.WHITE_CONCRETE_POWDER||getType()==Material.NATURAL_MOON&&sample(getX(),getZ()).eligible();}
        }
        /**
         * Axis-aligned box between two corners, normalized so the first corner holds the minimum
         * on each axis.
         */
        final class Cuboid{
            /**
             * getBlocks walks z outermost, then y, then x, which matters because callers draw one
             * random value per block in that order. getFace maps Down and Up to the y1 and y2
             * planes, North and South to the x1 and x2 planes, East and West to the z1 and z2
             * planes; getWalls returns North, East, South, West, so getWalls().get(0) is the x1
             * plane.
             */
            final int x1,y1,z1,x2,y2,z2;Cuboid(int ax,int ay,int az,int bx,int by,int bz){x1=Math.min(ax,bx);y1=Math.min(ay,by);z1=Math.min(az,bz);x2=Math.max(ax,bx);y2=Math.max(ay,by);z2=Math.max(az,bz);}enum CuboidDirection{Down,Up,North,South,East,West}List<Block>getBlocks(){List<Block>blocks=new ArrayList<>();for(int z=z1;z<=z2;z++)for(int y=y1;y<=y2;y++)for(int x=x1;x<=x2;x++)blocks.add(new Block(new ChunkBlueprint.Position(x,y,z)));return blocks;}Cuboid getFace(CuboidDirection direction){return switch(direction){case Down->new Cuboid(x1,y1,z1,x2,y1,z2);case Up->new Cuboid(x1,y2,z1,x2,y2,z2);case North->new Cuboid(x1,y1,z1,x1,y2,z2);case South->new Cuboid(x2,y1,z1,x2,y2,z2);case East->new Cuboid(x1,y1,z1,x2,y2,z1);case West->new Cuboid(x1,y1,z2,x2,y2,z2);};}List<Cuboid>getWalls(){return List.of(getFace(CuboidDirection.North),getFace(CuboidDirection.East),getFace(CuboidDirection.South),getFace(CuboidDirection.West));}
        }
        /**
         * cuboid spans the given offsets in both directions on every axis, including y, so
         * cuboid(c, 2, 3, 2) is 5 by 7 by 5 with its Down face three below the center. cylinder
         * keeps points within radius horizontally and, when not filled, only those at least
         * radius-1 away: radius 2 hollow gives 12 points per layer and filled adds the center for
         * 13.
         */
        Cuboid cuboid(Location center,int x,int y,int z){return new Cuboid(center.getBlockX()-x,center.getBlockY()-y,center.getBlockZ()-z,center.getBlockX()+x,center.getBlockY()+y,center.getBlockZ()+z);}List<Block>cylinder(Location center,int radius,int height,boolean fill){List<Block>result=new ArrayList<>();for(int y=0;y<height;y++)for(int z=-radius;z<=radius;z++)for(int x=-radius;x<=radius;x++){double distance=Math.sqrt(x*x+z*z);if(distance<=radius&&(fill||distance>=radius-1))result.add(center.clone().add(x,y,z).getBlock());}return result;}
        /**
         * The normal-aware cylinder only checks whether normal.y is 1; any other normal rotates
         * each point of an origin cylinder in x and y by one fixed angle, keeps z, rounds and
         * offsets from center. outerCylinder keeps a filled cylinder's points farther than
         * radius-1 from center, 16 for radius 3. lineBetween steps one unit while the walked
         * length stays within the segment, at most 1001 points: (0,0,0) to (3,0,4) gives 6 points
         * ending on the end.
         */
        List<Block>cylinder(Location center,int radius,int height,boolean fill,Vec normal){if(normal.y==1)return cylinder(center,radius,height,fill);List<Block>result=new ArrayList<>();for(Block block:cylinder(new Location(0,0,0),radius,height,fill)){double angle=1.5707963705062866,cos=Math.cos(angle),sin=Math.sin(angle);double x=block.getX()*cos+block.getY()*sin,y=-block.getX()*sin+block.getY()*cos;result.add(center.clone().add(Math.round(x),Math.round(y),block.getZ()).getBlock());}return result;}List<Block>outerCylinder(Location center,int radius,int height,boolean ignored){List<Block>result=cylinder(center,radius,height,true);result.removeIf(block->{double x=block.getX()-center.x,z=block.getZ()-center.z;return Math.sqrt(x*x+z*z)<=radius-1;});return result;}List<Vec>lineBetween(Vec origin,Vec end){List<Vec>result=new ArrayList<>();Vec current=origin.clone(),atOrigin=new Vec(0,0,0);Vec vector=end.clone().subtract(origin);Vec direction=vector.clone().normalize();int iterations=0;while(atOrigin.length()<=vector.length()){result.add(current.clone());current.add(direction);atOrigin.add(direction);if(++iterations>1_000)break;}return result;}
        /**
         * Mutable book under construction; freeze copies its pages into an immutable Book.
         */
        final class BookDraft{String title="",author="";final List<String>pages=new ArrayList<>();void setTitle(String value){title=value;}void setAuthor(String value){author=value;}void addPage(String...values){pages.addAll(List.of(values));}Book freeze(){return new Book(title,author,pages);}}
        /**
         * Mutable loot under construction. The one-argument constructor means amount 1; book()
         * creates a draft on first use so callers can fill it directly, and freeze turns a missing
         * draft into a null Book.
         */
        final class LootItem{String kind="STACK",material,displayName="",bow="";int amount,specialClass,tier;List<String>lore=List.of();BookDraft book;LootItem(Material material){this(material,1);}LootItem(Material material,int amount){this.material=material.name();this.amount=amount;}BookDraft book(){if(book==null)book=new BookDraft();return book;}void book(BookDraft value){book=value;}Loot freeze(){return new Loot(kind,material,amount,displayName,lore,book==null?null:book.freeze(),bow,specialClass,tier);}}
        /**
         * nameAndLore mutates and returns the same item, so assigning its result back changes
         * nothing. spaceGlass is plain glass marked with kind SPACE_GLASS.
         */
        LootItem nameAndLore(LootItem item,String name,String...lore){item.displayName=name;item.lore=List.of(lore);return item;}LootItem spaceGlass(){LootItem item=new LootItem(Material.GLASS);item.kind="SPACE_GLASS";return item;}
        /**
         * The weighted pick is delegated to SpecialItemSelection with lootRandom, so how many loot
         * draws it uses depends on that selector. The entry keeps material GLASS and is identified
         * by kind SPECIAL plus the selected class id and tier.
         */
        LootItem specialItem(int maximumTier){SpecialItemSelection.RegisteredSpecialItem selected=SpecialItemSelection.select(catalogue.specialItems(),maximumTier,lootRandom);LootItem item=new LootItem(Material.GLASS);item.kind="SPECIAL";item.specialClass=selected.classId();item.tier=selected.tier();return item;}
        /**
         * bowItem redraws from lootRandom until the name is not ELECTRIC, so the catalogue needs
         * at least one other bow type, and every redraw shifts later loot rolls; an empty list
         * makes nextInt throw. chance passes the percentage with a denominator of 100 to
         * GenerationRandom.chanceInclusive.
         */
        LootItem bowItem(){String selected;do selected=catalogue.bowTypeNames().get(lootRandom.nextInt(catalogue.bowTypeNames().size()));while(selected.equals("ELECTRIC"));LootItem item=new LootItem(Material.BOW);item.kind="BOW";item.bow=selected;return item;}boolean chance(Random random,int percent){return GenerationRandom.chanceInclusive(random,percent,100);}
        /**
         * Only chests and barrels receive loot; any other block makes this a no-op that draws
         * nothing from slotRandom. Each item draws a slot from 0 to 26 and the TreeMap keeps the
         * last item per slot, so three items drawing 5, 12 and 5 leave two entries, the third item
         * in slot 5.
         */
        void fill(Block block,List<LootItem>items){if(!Set.of(Material.CHEST,Material.BARREL).contains(block.getType()))return;Map<Integer,Loot>slots=new TreeMap<>();for(LootItem item:items)slots.put(slotRandom.nextInt(27),item.freeze());containers.put(block.position,new Container(block.position,block.getType().name(),component+"-loot",slots.entrySet().stream().map(e->new Slot(e.getKey(),e.getValue())).toList()));}
        /**
         * Set by generateEscapeComplex before each phase and read by fill, so containers are
         * labelled by the phase that filled them; a road-safety chest beside a structure is
         * labelled "roads-loot".
         */
        String component="complex";
        /**
         * The structure Random is seeded with the candidate seed and its first nextInt(80) is
         * thrown away, the draw candidate() used for acceptance, so layout rolls start at the next
         * value. The center height is taken before anything is written. After generation
         * repairFurnishings settles states, and the blueprint id is a name-based UUID of VERSION,
         * seed and chunk, so equal inputs give equal ids.
         */
        Plan build(){Random random=new Random(candidate.seed());random.nextInt(80);generateEscapeComplex(random,new Location(candidate.x(),highestSolid(candidate.x(),candidate.z()),candidate.z()));repairFurnishings();UUID id=UUID.nameUUIDFromBytes(("moon-escape-complex:"+VERSION+":"+candidate.seed()+":"+candidate.chunkX()+":"+candidate.chunkZ()).getBytes(StandardCharsets.UTF_8));return new Plan(new ChunkBlueprint(id,"moon-escape-complex",VERSION,cells.entrySet().stream().map(e->new ChunkBlueprint.Placement(e.getKey(),e.getValue())).toList()),new ArrayList<>(containers.values()),samples.keySet());}
        /**
         * Every block except air, water and the listed attachables counts as something an attached
         * block can rest on; doors, beds, plates, torches, signs, buttons and levers never hold
         * one another.
         */
        boolean support(ChunkBlueprint.Position p){Material type=typeAt(p);return !Set.of(Material.AIR,Material.WATER,Material.RED_BED,Material.COPPER_DOOR,Material.IRON_DOOR,Material.OAK_SIGN,Material.TORCH,Material.SOUL_TORCH,Material.REDSTONE_TORCH,Material.SOUL_LANTERN,Material.HEAVY_WEIGHTED_PRESSURE_PLATE,Material.STONE_BUTTON,Material.LEVER).contains(type);}ChunkBlueprint.Position relative(ChunkBlueprint.Position p,int x,int y,int z){return new ChunkBlueprint.Position(p.x()+x,p.y()+y,p.z()+z);}
        /**
         * Runs over a snapshot because it writes cells as it goes. Facing points toward the
         * complex center along the axis of larger distance: a block at (cx-10, cz+3) faces east,
         * and ties use the z rule, so the center faces north. Directional blocks change through
         * cells.put, keeping container entries. A door pairs when it has support below and air or
         * the same door above, else it is removed; an upper half visited first becomes air, and
         * its lower half then pairs.
         */
        void repairFurnishings(){Set<ChunkBlueprint.Position>paired=new HashSet<>();for(var entry:new ArrayList<>(cells.entrySet())){var p=entry.getKey();if(paired.contains(p))continue;String data=cells.get(p);if(data==null)continue;String facing=Math.abs(p.x()-candidate.x())>Math.abs(p.z()-candidate.z())?p.x()<candidate.x()?"east":"west":p.z()<candidate.z()?"south":"north";if(Set.of("minecraft:chest","minecraft:ender_chest","minecraft:furnace","minecraft:blast_furnace","minecraft:dispenser","minecraft:dropper","minecraft:observer","minecraft:piston","minecraft:sticky_piston","minecraft:lectern").contains(data))cells.put(p,data+"[facing="+facing+"]");if(data.equals("minecraft:copper_door")||data.equals("minecraft:iron_door")){var above=relative(p,0,1,0);String upper=cells.getOrDefault(above,"minecraft:air");if(support(relative(p,0,-1,0))&&(upper.equals(data)||typeAt(above)==Material.AIR)){put(p,data+"[facing="+facing+",half=lower]");put(above,data+"[facing="+facing+",half=upper]");paired.add(above);}else put(p,"minecraft:air");}
            // A bed foot needs support below and tries north, south, east and west for a head cell
            // that is air over support; the first match writes both parts facing toward the head,
            // so a free north neighbour gives facing=north. The head is marked paired so it is not
            // reprocessed, and a foot with no match is removed.
            if(data.equals("minecraft:red_bed")){boolean placed=false;if(support(relative(p,0,-1,0)))for(var face:List.of(BlockFace.NORTH,BlockFace.SOUTH,BlockFace.EAST,BlockFace.WEST)){var head=relative(p,face.x,0,face.z);if(typeAt(head)==Material.AIR&&support(relative(head,0,-1,0))){String direction=face.name().toLowerCase(Locale.ROOT);put(p,data+"[facing="+direction+",part=foot]");put(head,data+"[facing="+direction+",part=head]");paired.add(head);placed=true;break;}}if(!placed)put(p,"minecraft:air");}
            // A button or lever with support below goes on the floor with the center-facing
            // direction. Without it, the first supporting neighbour in north, south, east, west
            // order becomes its wall, facing away from that neighbour, so support to the north
            // gives facing=south. With no neighbour either, the block is removed.
            if(data.equals("minecraft:stone_button")||data.equals("minecraft:lever")){if(!support(relative(p,0,-1,0))){boolean attached=false;for(var face:List.of(BlockFace.NORTH,BlockFace.SOUTH,BlockFace.EAST,BlockFace.WEST))if(support(relative(p,face.x,0,face.z))){String away=switch(face){case NORTH->"south";case SOUTH->"north";case EAST->"west";default->"east";};cells.put(p,data+"[face=wall,facing="+away+"]");attached=true;break;}if(!attached)put(p,"minecraft:air");}else cells.put(p,data+"[face=floor,facing="+facing+"]");}
            // Signs, torches, weighted plates and soul lanterns with support below stay as plain
            // strings. Unsupported ones are removed, except a soul lantern with support above,
            // which becomes hanging. Because this runs after every generator, lights set over
            // cleared interiors or open ground survive only when something sits directly under
            // them, or over a lantern.
            if(Set.of("minecraft:oak_sign","minecraft:torch","minecraft:soul_torch","minecraft:redstone_torch","minecraft:heavy_weighted_pressure_plate","minecraft:soul_lantern").contains(data)&&!support(relative(p,0,-1,0))){if(data.equals("minecraft:soul_lantern")&&support(relative(p,0,1,0)))cells.put(p,data+"[hanging=true]");else put(p,"minecraft:air");}}
        }
        
        /**
         * Genera el complejo de escape lunar principal con todas sus estructuras.
         */
        private void generateEscapeComplex(Random random, Location complexCenter) {
            // 1. CENTRO DE COMANDO (estructura aut√≥noma)
            Location commandPos = complexCenter.clone();
            
            // 2. Antena Parab√≥lica
            Location antennaPos = complexCenter.clone().add(45, 0, 10);
            
            // 3. Complejo de Bater√≠as
            Location batteryPos = complexCenter.clone().add(-25, 0, 15);
            
            // 4. Planta de Procesamiento
            Location processingPos = complexCenter.clone().add(20, 0, -25);
            
            // 5. Plataforma de Lanzamiento
            Location launchPos = complexCenter.clone().add(-15, 3, -30);
            
            // Ajustar elevaciones al terreno
            adjustToTerrain(Arrays.asList(commandPos, antennaPos, batteryPos, processingPos, launchPos));
            
            // Generar estructuras
            component = "antenna";
            // Positions were leveled to their surface before any write, so the launch offset's y
            // of 3 is replaced and only x and z offsets remain. Every generator below draws from
            // the one structure Random in call order, so adding, removing or reordering a roll
            // anywhere shifts every later placement for existing seeds.
            generateParabolicAntenna(antennaPos, random);
            component = "batteries";
            // The batteries begin 25 back on x and 15 forward on z from the center, and their
            // three casings run 14 apart along +x from there.
            generateBatteryComplex(batteryPos, random);
            component = "processing";
            // The processing plant is the largest box, 17 by 17 by 25, and clears its own interior
            // before its machinery goes in.
            generateProcessingPlant(processingPos, random);
            component = "launch";
            // The pad, scaffold, rocket, loose parts, fuel systems and the bunker 15 blocks
            // further back on x and z are all placed relative to the launch position.
            generateLaunchPlatform(launchPos, random);
            // 1. CENTRO DE COMANDO (estructura aut√≥noma)
            component = "command";
            // The command center comes after the other four, so its walls, floor and cleared
            // interior overwrite whatever the earlier structures placed inside its 13 by 13 by 9
            // box.
            generateCommandCenter(commandPos, random);
            component = "cables";
            // Cables start at the command position and run to antenna, batteries, processing and
            // launch in that list order; the trunk, secondary, data and backup lines only fill
            // air, so they do not replace existing blocks, while posts and junctions do.
            connectStructuresWithCables(commandPos, Arrays.asList(antennaPos, batteryPos, processingPos, launchPos), random);
            component = "roads";
            // Roads leave out the antenna and, unlike the cable lines, overwrite whatever lies on
            // their path.
            buildAccessRoads(commandPos, Arrays.asList(batteryPos, processingPos, launchPos), random);
            component = "environment";
            // Details are scattered around complexCenter; commandPos was cloned from it and
            // re-leveled on the same column before any write, so both hold the same coordinates.
            addEnvironmentalDetails(complexCenter, random);
        }
        
        /**
         * Ajusta las posiciones al terreno.
         */
        private void adjustToTerrain(List<Location> positions) {
            // Runs before any block exists, so each position lands on the natural top of its
            // column, and setY mutates the given Location, which every later clone inherits.
            for (Location pos : positions) {
                int highestY = pos.context().highestSolid(pos.getBlockX(), pos.getBlockZ());
                pos.setY(highestY);
            }
        }
        
        /**
         * Genera la antena parab√≥lica con base oxidada.
         */
        private void generateParabolicAntenna(Location center, Random random) {
            int maxRadius = 12;
            int focalLength = 8;
            // The tower is 15 blocks and the dish center sits right above it, so each dish ring
            // hangs down from that height by its parabola drop.
            int supportHeight = 15;
            
            // Torre de soporte
            Location towerBase = center.clone();
            // The tower starts at offset 0, replacing the surface block of the antenna column
            // itself, and is placed without rolls.
            for (int y = 0; y < supportHeight; y++) {
                Block towerBlock = towerBase.clone().add(0, y, 0).getBlock();
                towerBlock.setType(Material.IRON_BLOCK);
                
                // Estructura de andamio
                if (y % 5 == 0 && y > 0) {
                    // Struts go out on the four sides at tower heights 5 and 10; y > 0 keeps
                    // height 0 bare.
                    for (BlockFace face : Arrays.asList(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
                        Block strutBlock = towerBlock.getRelative(face);
                        strutBlock.setType(Material.IRON_BARS);
                    }
                }
            }
            
            // Plato parab√≥lico (estructura oxidada)
            Location dishCenter = center.clone().add(0, supportHeight, 0);
            
            // Crear la superficie parab√≥lica usando f√≥rmula de par√°bola
            for (int ring = 3; ring <= maxRadius; ring += 2) {
                // Integer drop r*r/32 for focal length 8: rings 3 and 5 stay level, ring 7 drops 1
                // (49/32), ring 9 drops 2 and ring 11 drops 3.
                int height = calculateParabolicHeight(ring, focalLength);
                Location ringCenter = dishCenter.clone().add(0, -height, 0);
                
                // Crear anillo del plato parab√≥lico
                List<Block> ringBlocks = outerCylinder(ringCenter, ring, 1, false);
                // Only every third block of each ring is considered, in the ring's z-then-x order,
                // and each considered block rolls grate on 7 of 10 values (3 to 9).
                for (int i = 0; i < ringBlocks.size(); i += 3) { // Espaciar para menor densidad
                    Block wireBlock = ringBlocks.get(i);
                    if (random.nextInt(10) > 2) { // Algunos huecos por oxidaci√≥n
                        wireBlock.setType(Material.COPPER_GRATE);
                    }
                }
                
                // Soportes radiales
                for (int angle = 0; angle < 360; angle += 45) {
                    // Eight spokes per ring at 45-degree steps; the int cast truncates toward
                    // zero, so ring 3 at 45 degrees gives offset (2, 2) because 3 times 0.707 is
                    // 2.12.
                    double radians = Math.toRadians(angle);
                    int x = (int)(ring * Math.cos(radians));
                    int z = (int)(ring * Math.sin(radians));
                    
                    // Each spoke runs from the dish center down to its ring point; the roll is
                    // drawn for every sample point before the air test, and bars go only where the
                    // point is still air, so spokes never replace grate already placed.
                    List<Vec> strutPath = lineBetween(dishCenter.toVec(), ringCenter.clone().add(x, 0, z).toVec());
                    for (Vec point : strutPath) {
                        if (random.nextInt(10) > 1) { // Algunos da√±os
                            Block strutBlock = point.toLocation().getBlock();
                            if (strutBlock.getType() == Material.AIR) {
                                strutBlock.setType(Material.IRON_BARS);
                            }
                        }
                    }
                }
            }
            
            // Receptor central
            Location focalPoint = dishCenter.clone().add(0, -4, 0);
            // The receiver is a 5 by 5 by 5 box centred four below the dish center, covering tower
            // heights 9 to 13; each block rolls 7 in 10, so tower blocks there are either replaced
            // with copper or left as iron.
            Cuboid receiverArea = cuboid(focalPoint, 2, 2, 2);
            for (Block block : receiverArea.getBlocks()) {
                if (random.nextInt(10) > 2) {
                    block.setType(Material.COPPER_BLOCK);
                }
            }
            
            // Patas diagonales de la base de la antena
            for (BlockFace face : Arrays.asList(BlockFace.NORTH_EAST, BlockFace.NORTH_WEST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_WEST)) {
                // getRelative with distance 8 on a diagonal face puts each leg 8 out on both x and
                // z from the tower.
                Location legBase = center.clone().getBlock().getRelative(face, 8).getLocation();
                // Legs are 12 tall, three shorter than the tower, and each block rolls 8 in 10, so
                // a leg can have gaps.
                for (int y = 0; y < supportHeight - 3; y++) {
                    Block legBlock = legBase.clone().add(0, y, 0).getBlock();
                    if (random.nextInt(10) > 1) {
                        legBlock.setType(Material.IRON_BLOCK);
                    }
                }
            }
            
            // Cabina de control
            generateAntennaControlHut(center.clone().add(15, 0, 0), random);
            
            // Escombros y equipos oxidados
            addAntennaDebris(center, random);
        }
        
        /**
         * Calcula la altura de la par√°bola en un punto espec√≠fico.
         */
        private int calculateParabolicHeight(int radius, int focalLength) {
            // Par√°bola: y = x¬≤/(4f) donde f es la distancia focal
            return (radius * radius) / (4 * focalLength);
        }
        
        /**
         * Genera la cabina de control de la antena.
         */
        private void generateAntennaControlHut(Location center, Random random) {
            // The hut box spans two blocks each way horizontally and three up and down, so its
            // floor face lies three below the hut center.
            Cuboid hutArea = cuboid(center, 2, 3, 2);
            
            // Estructura principal
            for (Block block : hutArea.getWalls().get(0).getBlocks()) { // Norte
                // Only the x1 face from getWalls().get(0) is built, 5 wide by 7 tall, each block
                // rolling 8 in 10 for tuff bricks.
                if (random.nextInt(10) > 1) {
                    block.setType(Material.TUFF_BRICKS);
                }
            }
            
            // Suelo t√©cnico
            for (Block block : hutArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                // The floor is laid without a roll, all 25 blocks of tuff.
                block.setType(Material.TUFF);
            }
            
            // Puerta
            Block doorBlock = center.clone().add(2, 1, 0).getBlock();
            // A single door block in the x2 plane; repairFurnishings later turns it into a lower
            // and upper half if it has support below and air above, or removes it.
            doorBlock.setType(Material.COPPER_DOOR);
            
            // Equipos de monitoreo
            Block computerBlock = center.clone().add(0, 1, 1).getBlock();
            computerBlock.setType(Material.OBSERVER);
            
            Block chestBlock = center.clone().add(-1, 1, 1).getBlock();
            // The antenna type falls into getSecondaryLoot's default branch, so this chest gets
            // only the shared iron and coal rolls, all drawn from lootRandom.
            chestBlock.setType(Material.CHEST);
            fill(chestBlock, new ArrayList<>(getSecondaryLoot(StructureType.PARABOLIC_ANTENNA, random)));
            
            // Iluminaci√≥n de emergencia
            Block lightBlock = center.clone().add(1, 3, 1).getBlock();
            // The lantern sits three above hut center height; the repair pass keeps it only with a
            // supporting block directly below or, hanging, directly above.
            lightBlock.setType(Material.SOUL_LANTERN);
        }
        
        /**
         * A√±ade escombros y equipos oxidados alrededor de la antena.
         */
        private void addAntennaDebris(Location center, Random random) {
            // Fifteen attempts with offsets from -20 to 19 on x and z; the coordinate draws happen
            // every time, the material draw only when something is placed.
            for (int i = 0; i < 15; i++) {
                int x = random.nextInt(40) - 20;
                int z = random.nextInt(40) - 20;
                
                Location debrisLoc = center.clone().add(x, 0, z);
                // Height is taken after the antenna is built, so debris targets the top of
                // whatever now stands in that column, tower, legs and dish included.
                debrisLoc.setY(debrisLoc.context().highestSolid(debrisLoc.getBlockX(), debrisLoc.getBlockZ()));
                Block debrisBlock = debrisLoc.getBlock();
                
                // highestSolid returns a non-air block, so placement happens when that top is
                // unedited eligible ground or concrete powder; tops that are already structure
                // blocks are skipped.
                if (debrisBlock.getType() == Material.AIR || debrisBlock.isNaturalSurface()) {
                    Material[] debrisMaterials = {
                        Material.COPPER_GRATE, Material.IRON_BARS, Material.COPPER_BLOCK,
                        Material.IRON_BLOCK, Material.OXIDIZED_COPPER
                    };
                    debrisBlock.setType(debrisMaterials[random.nextInt(debrisMaterials.length)]);
                }
            }
        }
        
        /**
         * Genera el centro de comando con tesoro principal y libros hist√≥ricos.
         */
        private void generateCommandCenter(Location center, Random random) {
            // Half-extents give a building 13 wide on x, 9 on z and 13 tall, from six below the
            // center to six above.
            int width = 6, length = 4, height = 6;
            
            // Estructura principal
            Cuboid buildingArea = cuboid(center, width, height, length);
            
            // Suelo de ladrillos de toba
            for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                // The floor face is six below the center, under the ground the interior stands on,
                // and is laid without a roll.
                block.setType(Material.TUFF_BRICKS);
            }
            
            // Paredes exteriores
            List<Cuboid> walls = buildingArea.getWalls();
            // All four wall faces are processed, 8 in 10 per block; the faces share their vertical
            // edges, so edge columns are rolled twice and written by whichever pass lands.
            for (Cuboid wall : walls) {
                for (Block block : wall.getBlocks()) {
                    if (random.nextInt(10) > 1) {
                        // isCornerBlock marks the four edge columns and the four mid-wall columns
                        // for tuff bricks; every other wall block is copper.
                        if (isCornerBlock(block, center, width, length)) {
                            block.setType(Material.TUFF_BRICKS);
                        } else {
                            block.setType(Material.COPPER_BLOCK);
                        }
                    }
                }
            }
            
            // Techo
            for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
                // The roof rolls 6 in 10 per block, leaving holes.
                if (random.nextInt(10) > 3) { // Algunos huecos por da√±os
                    block.setType(Material.PALE_OAK_PLANKS);
                }
            }
            
            // Entrada principal
            Block doorBlock = center.clone().add(width, 1, 0).getBlock();
            // The door pair is set explicitly one above center level in the x2 wall, on a mid-wall
            // column that had been tuff; repairFurnishings adds the half and facing states.
            doorBlock.setType(Material.COPPER_DOOR);
            Block doorTop = doorBlock.getRelative(BlockFace.UP);
            doorTop.setType(Material.COPPER_DOOR);
            
            // Interior
            Cuboid interior = cuboid(center, width - 1, height - 1, length - 1);
            // The interior box is one smaller on every axis and only its part above center level
            // is cleared, so the ground at center level stays as the floor and the walls, lying
            // outside it, survive.
            for (Block block : interior.getBlocks()) {
                if (block.getY() > center.getBlockY()) {
                    block.setType(Material.AIR);
                }
            }
            
            // Equipamiento interior
            generateCommandCenterInterior(center, random);
            
            // Da√±os y deterioro
            addCommandCenterDamage(center, random);
        }
        
        /**
         * Determina si un bloque es una esquina o el punto medio de una pared.
         */
        private boolean isCornerBlock(Block block, Location center, int width, int length) {
            // For the command center, width 6 and length 4, this holds at the four vertical edges,
            // at x offset ±6 with z 0, and at z offset ±4 with x 0.
            int relX = Math.abs(block.getX() - center.getBlockX());
            int relZ = Math.abs(block.getZ() - center.getBlockZ());
            return (relX == width && relZ == length) ||
                (relX == width && relZ == 0) ||
                (relX == 0 && relZ == length);
        }
        
        /**
         * Genera el interior del centro de comando con el tesoro principal.
         */
        private void generateCommandCenterInterior(Location center, Random random) {
            // The treasure chest stands at z+2 inside the cleared interior, one above the floor.
            Location treasurePos = center.clone().add(0, 1, 2);
            Block treasureChest = treasurePos.getBlock();
            treasureChest.setType(Material.CHEST);
            
            // Loot rolls use lootRandom, but createStoryBooks hands the structure Random to the
            // diary, so whether the diary appears changes how many structure draws are used and
            // shifts everything generated after it.
            List<LootItem> mainLoot = getMainTreasureLoot(random);
            mainLoot.addAll(createStoryBooks(random));
            
            fill(treasureChest, new ArrayList<>(mainLoot));

            // Consolas de control (m√∫ltiples)
            generateControlConsole(center.clone().add(-2, 1, -1), random);
            // The two consoles sit symmetrically at x ±2, one row back from the center; each
            // stacks an iron base, a weighted plate and a sign and draws nothing.
            generateControlConsole(center.clone().add(2, 1, -1), random);

            // Sistema de comunicaci√≥n principal
            Block commBlock = center.clone().add(0, 1, -2).getBlock();
            commBlock.setType(Material.OBSERVER);

            Block radioBlock = center.clone().add(1, 1, -2).getBlock();
            radioBlock.setType(Material.NOTE_BLOCK);

            // Iluminaci√≥n de emergencia
            Block emergencyLight = center.clone().add(0, 4, 0).getBlock();
            emergencyLight.setType(Material.SOUL_LANTERN);
            
            // Sistemas de soporte
            Block bedBlock = center.clone().add(-2, 1, 1).getBlock();
            // A single bed block; the repair pass looks for a free neighbour with support to hold
            // the head or removes it.
            bedBlock.setType(Material.RED_BED);
            
            Block craftingBlock = center.clone().add(2, 1, 1).getBlock();
            craftingBlock.setType(Material.CRAFTING_TABLE);
            
            // M√°s almacenamiento
            Block dataChest = center.clone().add(-1, 1, 2).getBlock();
            // The ender chest is not passed to fill, which accepts only chests and barrels, so it
            // has no container entry.
            dataChest.setType(Material.ENDER_CHEST);

            Block suppliesChest = center.clone().add(1, 1, 2).getBlock();
            suppliesChest.setType(Material.CHEST);
            ArrayList<LootItem> emergencySupplies = new ArrayList<>(Arrays.asList(
                new LootItem(Material.GOLDEN_APPLE, 3),
                new LootItem(Material.COOKED_BEEF, 8),
                spaceGlass(),
                new LootItem(Material.EXPERIENCE_BOTTLE, 5)
            ));

            // The items are fixed, but their slot numbers still come from slotRandom and two can
            // collide.
            fill(suppliesChest, emergencySupplies);
        }
        
        /**
         * Genera una consola de control.
         */
        private void generateControlConsole(Location pos, Random random) {
            // Three stacked blocks from the console position upward, none of them depending on a
            // roll.
            Block baseBlock = pos.getBlock();
            baseBlock.setType(Material.IRON_BLOCK);
            
            Block panelBlock = baseBlock.getRelative(BlockFace.UP);
            panelBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            
            Block frameBlock = baseBlock.getRelative(BlockFace.UP, 2);
            frameBlock.setType(Material.OAK_SIGN);
            
            // Contenido del panel de control
            Material[] controlItems = {Material.REDSTONE, Material.COPPER_INGOT, 
                                    Material.COMPASS, Material.CLOCK, Material.MAP, Material.RECOVERY_COMPASS};
        }
        
        /**
         * A√±ade da√±os estructurales al centro de comando.
         */
        private void addCommandCenterDamage(Location center, Random random) {
            // Two to four attempts, each picking x from -6 to 5, z from -4 to 3 and height 1 to 4;
            // only copper or tuff brick blocks found there are removed, so the x1 and z1 walls can
            // be hit but the x2 and z2 walls cannot.
            int damageCount = random.nextInt(3) + 2;
            
            for (int i = 0; i < damageCount; i++) {
                int x = random.nextInt(12) - 6;
                int z = random.nextInt(8) - 4;
                int y = random.nextInt(4) + 1;
                
                Block damageBlock = center.clone().add(x, y, z).getBlock();
                if (damageBlock.getType() == Material.COPPER_BLOCK || damageBlock.getType() == Material.TUFF_BRICKS) {
                    damageBlock.setType(Material.AIR);
                    
                    // Posibles escombros en el suelo
                    Block debrisBlock = center.clone().add(x, 1, z).getBlock();
                    // Debris drops to one above center level in the same column, only into air,
                    // and its material coin flip is drawn only then.
                    if (debrisBlock.getType() == Material.AIR) {
                        debrisBlock.setType(random.nextBoolean() ? Material.COPPER_BLOCK : Material.TUFF);
                    }
                }
            }
            
            // Fallas el√©ctricas
            for (int i = 0; i < 3; i++) {
                // Three light attempts at height 3 with x from -4 to 3 and z from -3 to 2, air
                // only; torches placed over the cleared interior are removed by the repair pass
                // unless something stands right under them.
                int x = random.nextInt(8) - 4;
                int z = random.nextInt(6) - 3;
                
                Block lightBlock = center.clone().add(x, 3, z).getBlock();
                if (lightBlock.getType() == Material.AIR) {
                    if (random.nextBoolean()) {
                        lightBlock.setType(Material.REDSTONE_TORCH);
                    } else {
                        lightBlock.setType(Material.SOUL_TORCH);
                    }
                }
            }
            
            // Cables sueltos
            addExposedWiring(center, random);
        }
        
        /**
         * A√±ade cables expuestos y equipamiento el√©ctrico da√±ado.
         */
        private void addExposedWiring(Location center, Random random) {
            // Eight attempts at height 2 or 3 within x -5..4 and z -3..2, filling only air, so
            // wiring appears in the cleared interior or in wall gaps left by failed rolls.
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(10) - 5;
                int z = random.nextInt(6) - 3;
                int y = random.nextInt(2) + 2;
                
                Block wiringBlock = center.clone().add(x, y, z).getBlock();
                if (wiringBlock.getType() == Material.AIR) {
                    Material[] wiringMaterials = {
                        Material.REDSTONE_BLOCK, Material.COPPER_BLOCK, 
                        Material.IRON_BARS, Material.IRON_CHAIN
                    };
                    wiringBlock.setType(wiringMaterials[random.nextInt(wiringMaterials.length)]);
                }
            }
        }
        
        /**
         * Genera el complejo de bater√≠as con ramblas de cobre y ox√≠geno l√≠quido.
         */
        private void generateBatteryComplex(Location center, Random random) {
            int batteryWidth = 4, batteryLength = 6, batteryHeight = 6;
            // Casings are 14 apart on x and each is 9 wide, so the three span offsets -4 to 32
            // from the first center.
            int spacing = 14;
            
            // Generar 3 bater√≠as
            for (int i = 0; i < 3; i++) {
                Location batteryPos = center.clone().add(i * spacing, 0, 0);
                
                // Cada bater√≠a tiene un nivel diferente de oxidaci√≥n
                int damageLevel = i + 1; // 1 = ligero, 2 = moderado, 3 = severo
                
                // Index i gives damage level i+1, so the first casing is the least damaged and the
                // third the most.
                generateSingleBattery(batteryPos, random, damageLevel, i);
            }
            
            // Conexiones entre bater√≠as
            connectBatteries(center, spacing, random);
            
            // Estaci√≥n de control
            generateBatteryControlStation(center.clone().add(spacing, 0, 9), random);
        }
        
        /**
         * Genera una bater√≠a individual con su nivel de deterioro.
         */
        private void generateSingleBattery(Location center, Random random, int damageLevel, int batteryIndex) {
            // Half-extents 4, 6 and 6 give a 9 by 13 by 13 box reaching six below and six above
            // the casing center.
            int width = 4, length = 6, height = 6;
            
            // Estructura principal de cobre
            Cuboid batteryCasing = cuboid(center, width, height, length);
            
            // Paredes de cobre (da√±adas seg√∫n el nivel)
            for (Block block : batteryCasing.getWalls().get(0).getBlocks()) {
                // Only the x1 face is built. A block is placed when the 0-9 draw is at least the
                // damage level, so level 1 keeps 9 in 10 and level 3 keeps 7 in 10, and the
                // material roll happens only for placed blocks.
                if (random.nextInt(10) >= damageLevel) {
                    Material casingMaterial = getCopperMaterialByOxidation(damageLevel, random);
                    block.setType(casingMaterial);
                }
            }
            
            // Suelo de piedra de bater√≠a
            for (Block block : batteryCasing.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                // The casing floor sits six below the center and is laid without a roll.
                block.setType(Material.TUFF_BRICKS);
            }
            
            // Interior con ramblas de cobre
            generateBatteryInternals(center, random, damageLevel);
            
            // Terminales el√©ctricos en la parte superior
            generateBatteryTerminals(center.clone().add(0, height, 0), random, damageLevel);
            
            // Fugas de ox√≠geno l√≠quido seg√∫n el da√±o
            if (damageLevel >= 2) {
                // Only levels 2 and 3, the second and third casings, leak.
                generateAcidLeakage(center, random, damageLevel);
            }
            
            // Etiqueta de la bater√≠a
            addBatteryLabel(center, batteryIndex + 1);
        }
        
        /**
         * Obtiene el material de cobre seg√∫n el nivel de oxidaci√≥n.
         */
        private Material getCopperMaterialByOxidation(int damageLevel, Random random) {
            // Level 1 gives copper on 8 of 10 values else weathered, level 2 weathered on 6 of 10
            // else oxidized, level 3 weathered on 3 of 10 else oxidized; any other level returns
            // copper without drawing.
            switch (damageLevel) {
                case 1: // Ligero - cobre semi oxidado
                    return random.nextInt(10) < 8 ? Material.COPPER_BLOCK : Material.WEATHERED_COPPER;
                case 2: // Moderado - oxidado
                    return random.nextInt(10) < 6 ? Material.WEATHERED_COPPER : Material.OXIDIZED_COPPER;
                case 3: // Severo - muy oxidado
                    return random.nextInt(10) < 3 ? Material.WEATHERED_COPPER : Material.OXIDIZED_COPPER;
                default:
                    return Material.COPPER_BLOCK;
            }
        }
        
        /**
         * Genera el interior de la bater√≠a con ramblas y componentes.
         */
        private void generateBatteryInternals(Location center, Random random, int damageLevel) {
            int internalWidth = 2, internalLength = 4;
            
            // Ramblas centrales (oxidadas seg√∫n el nivel)
            for (int y = 1; y < 5; y++) {
                // Fills a 5 by 9 core at heights 1 to 4 above the casing center.
                for (int x = -2; x <= 2; x++) {
                    for (int z = -4; z <= 4; z++) {
                        Block acidBlock = center.clone().add(x, y, z).getBlock();
                        // The || short-circuits, so levels 1 and 2 visit every position without
                        // drawing, while level 3 draws once per position, including heights that
                        // end up empty, and fills 3 in 10.
                        if (damageLevel < 3 || random.nextInt(10) < 3) { // Menos presi√≥n en da√±os severos
                            // Fill height is 4 minus the level but at least 1: level 1 fills
                            // heights 1 to 3, level 2 heights 1 and 2, level 3 only height 1.
                            int acidLevel = Math.max(1, 4 - damageLevel);
                            if (y <= acidLevel) {
                                // The top filled layer is lime and the layers under it green.
                                Material acidMaterial = y == acidLevel ? Material.LIME_STAINED_GLASS : Material.GREEN_STAINED_GLASS;
                                acidBlock.setType(acidMaterial);
                            }
                        }
                    }
                }
            }
            
            // Placas de plomo entre ramblas
            for (int plate = 0; plate < 3; plate++) {
                // Plates at x -2, 0 and 2 and z -3, -1, 1 and 3 use the damage-level test and
                // overwrite the core glass or air regardless of what is there.
                int plateX = -2 + plate * 2;
                for (int y = 1; y < 5; y++) {
                    for (int z = -3; z <= 3; z += 2) {
                        Block plateBlock = center.clone().add(plateX, y, z).getBlock();
                        if (random.nextInt(10) >= damageLevel) {
                            plateBlock.setType(Material.COPPER_BLOCK);
                        }
                    }
                }
            }
        }
        
        /**
         * Genera los terminales el√©ctricos de la bater√≠a.
         */
        private void generateBatteryTerminals(Location topCenter, Random random, int damageLevel) {
            // Terminal positivo
            Block posTerminal = topCenter.clone().add(-2, 1, -2).getBlock();
            // Terminals sit seven above the casing center, at x ±2 and z -2; each is two blocks
            // tall and uses the same damage-level test as the walls.
            if (random.nextInt(10) >= damageLevel) {
                posTerminal.setType(Material.COPPER_BLOCK);
                posTerminal.getRelative(BlockFace.UP).setType(Material.COPPER_BLOCK);
            }
            
            // Terminal negativo
            Block negTerminal = topCenter.clone().add(2, 1, -2).getBlock();
            if (random.nextInt(10) >= damageLevel) {
                negTerminal.setType(Material.IRON_BLOCK);
                negTerminal.getRelative(BlockFace.UP).setType(Material.IRON_BLOCK);
            }
            
            // Cableado entre terminales (puede estar roto en da√±os severos)
            if (damageLevel < 3) {
                // The chain follows the 4-block gap between terminal positions, 5 sample points,
                // filling only air: it covers the three middle points when both terminals stand
                // and reaches an end where a terminal failed its roll.
                List<Vec> cablePath = lineBetween(posTerminal.getLocation().toVec(), negTerminal.getLocation().toVec());
                for (Vec point : cablePath) {
                    Block cableBlock = point.toLocation().getBlock();
                    if (cableBlock.getType() == Material.AIR) {
                        cableBlock.setType(Material.IRON_CHAIN);
                    }
                }
            }
        }
        
        /**
         * Genera fugas de ox√≠geno l√≠quido con acabado gen√©rico.
         */
        private void generateAcidLeakage(Location center, Random random, int damageLevel) {
            // Leak radius is twice the level, 4 for the second casing and 6 for the third.
            int leakRadius = damageLevel * 2;
            
            for (int x = -leakRadius; x <= leakRadius; x++) {
                for (int z = -leakRadius; z <= leakRadius; z++) {
                    // The draw comes before the distance test, so square corners outside the disc
                    // still consume draws; the chance per position is level*2 in 10, that is 4 or
                    // 6 in 10.
                    if (random.nextInt(10) < damageLevel * 2) {
                        double distance = Math.sqrt(x * x + z * z);
                        if (distance <= leakRadius) {
                            // Stains lie at the casing center's own height, the surface block, and
                            // replace only air or natural ground.
                            Block leakBlock = center.clone().add(x, 0, z).getBlock();
                            if (leakBlock.getType() == Material.AIR || leakBlock.isNaturalSurface()) {
                                Material[] acidStains = {
                                    Material.LIME_STAINED_GLASS, Material.GREEN_STAINED_GLASS,
                                    Material.YELLOW_STAINED_GLASS
                                };
                                leakBlock.setType(acidStains[random.nextInt(acidStains.length)]);
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade etiqueta identificativa de la bater√≠a.
         */
        private void addBatteryLabel(Location center, int batteryNumber) {
            // The sign sits three above the center at z+5, inside the casing's z extent, and is
            // placed only into air.
            Block labelBlock = center.clone().add(0, 3, 5).getBlock();
            if (labelBlock.getType() == Material.AIR) {
                labelBlock.setType(Material.OAK_SIGN);
            }
        }
        
        /**
         * Conecta las bater√≠as entre s√≠ con cableado de cobre.
         */
        private void connectBatteries(Location firstBattery, int spacing, Random random) {
            // Links casing 0 to 1 and 1 to 2 at height 3, each span running from x+4 of one casing
            // to 4 short of the next, 6 blocks and 7 sample points.
            for (int battery = 0; battery < 2; battery++) {
                Location startPos = firstBattery.clone().add(battery * spacing + 4, 3, 0);
                Location endPos = firstBattery.clone().add((battery + 1) * spacing - 4, 3, 0);
                
                // M√∫ltiples cables para mayor capacidad
                for (int offset = -1; offset <= 1; offset++) {
                    // Three parallel lines at z -1, 0 and 1; each sample point rolls 8 in 10 and
                    // grate overwrites whatever is there.
                    List<Vec> cablePath = lineBetween(
                        startPos.clone().add(0, 0, offset).toVec(), 
                        endPos.clone().add(0, 0, offset).toVec()
                    );
                    
                    for (Vec point : cablePath) {
                        if (random.nextInt(10) > 1) {
                            Block cableBlock = point.toLocation().getBlock();
                            cableBlock.setType(Material.COPPER_GRATE);
                        }
                    }
                }
                
                // Soportes de cables
                addCableSupportPosts(startPos, endPos, random);
            }
        }
        
        /**
         * A√±ade postes de soporte para los cables entre bater√≠as.
         */
        private void addCableSupportPosts(Location start, Location end, Random random) {
            // Posts are floor(distance/6), placed at ratios 1/posts up to (posts-1)/posts, so a
            // span shorter than 12 gets none; a span of 13 gives posts 2 and one post at the
            // midpoint.
            double distance = start.distance(end);
            int posts = (int)(distance / 6); // Un poste cada 6 bloques
            
            for (int i = 1; i < posts; i++) {
                double ratio = (double)i / posts;
                Location postPos = start.clone().add(
                    (end.getX() - start.getX()) * ratio,
                    0,
                    (end.getZ() - start.getZ()) * ratio
                );
                
                // Poste de soporte
                for (int y = 0; y < 4; y++) {
                    // Each post rises four blocks from the endpoints' height, 8 in 10 per block.
                    Block postBlock = postPos.clone().add(0, y, 0).getBlock();
                    if (random.nextInt(10) > 1) {
                        postBlock.setType(Material.IRON_BLOCK);
                    }
                }
            }
        }
        
        /**
         * Genera la estaci√≥n de control de las bater√≠as.
         */
        private void generateBatteryControlStation(Location center, Random random) {
            // Same 5 by 7 by 5 hut shape as the antenna cabin, here with an iron x1 wall and a
            // tuff floor three below center.
            Cuboid controlHut = cuboid(center, 2, 3, 2);
            
            // Estructura de la estaci√≥n de control
            for (Block block : controlHut.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Suelo de piedra
            for (Block block : controlHut.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                block.setType(Material.TUFF);
            }
            
            // Paneles de control
            Block controlPanel = center.clone().add(0, 1, -1).getBlock();
            controlPanel.setType(Material.OBSERVER);
            
            Block powerMeter = center.clone().add(1, 1, 0).getBlock();
            powerMeter.setType(Material.REDSTONE_LAMP);
            
            Block cutoffSwitch = center.clone().add(-1, 1, 0).getBlock();
            // The lever stands one above center level; the repair pass mounts it on the floor if
            // something is below, otherwise on a neighbouring wall, or removes it.
            cutoffSwitch.setType(Material.LEVER);
            
            // Almac√©n de repuestos
            Block suppliesChest = center.clone().add(0, 1, 1).getBlock();
            suppliesChest.setType(Material.CHEST);
            // Battery-specific rolls run before the shared ones in getSecondaryLoot, all on
            // lootRandom.
            fill(suppliesChest, new ArrayList<>(getSecondaryLoot(StructureType.BATTERY_COMPLEX, random)));
        }
        
        /**
         * Genera la planta de procesamiento de minerales lunares.
         */
        private void generateProcessingPlant(Location center, Random random) {
            // Half-extents 8, 8 and 12 make the building 17 by 17 by 25.
            int plantWidth = 8, plantLength = 12, plantHeight = 8;
            
            // Edificio principal de la planta
            generateProcessingBuilding(center, plantWidth, plantLength, plantHeight, random);
            
            // Unidades de procesamiento
            generateOreProcessingUnits(center.clone().add(-3, 1, -4), random);
            
            // Dep√≥sitos de combustible
            generateFuelStorageTanks(center.clone().add(4, 0, -2), random);
            
            // Procesadores qu√≠micos
            generateChemicalProcessors(center.clone().add(0, 1, 3), random);
            
            // Sistema de distribuci√≥n de combustible
            generateFuelDistributionSystem(center, random);
            
            // Da√±os y deterioro
            addProcessingPlantDamage(center, random);
        }
        
        /**
         * Genera el edificio principal de procesamiento.
         */
        private void generateProcessingBuilding(Location center, int width, int length, int height, Random random) {
            Cuboid buildingArea = cuboid(center, width, height, length);
            
            // Suelo industrial
            for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                // The floor, 17 by 25, lies eight below the center and is laid without a roll.
                block.setType(Material.TUFF_BRICKS);
            }
            
            // Paredes estructurales
            for (Block block : buildingArea.getWalls().get(0).getBlocks()) { // Norte
                // Only the x1 face is built, each block rolling 7 in 10; isStructuralFrame is
                // consulted only for blocks that pass the roll.
                if (random.nextInt(10) > 2) {
                    // Estructura de vigas de hierro en las esquinas
                    if (isStructuralFrame(block, center, width, length)) {
                        block.setType(Material.IRON_BLOCK);
                    } else {
                        block.setType(Material.TUFF_BRICKS);
                    }
                }
            }
            
            // Techo con claraboyas
            for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
                // Skylights take 1 in 5; only when that fails is a second draw made, giving iron
                // on 8 in 10 of the rest, so roof blocks use one or two draws each.
                if (random.nextInt(5) == 0) { // Paneles de vidrio
                    block.setType(Material.GLASS);
                } else if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Entrada principal
            Block door1 = center.clone().add(width, 1, 0).getBlock();
            Block door2 = center.clone().add(width, 2, 0).getBlock();
            // Both door halves are set at x+8, in the plane of the box's x2 face; the repair pass
            // pairs them and adds facing.
            door1.setType(Material.IRON_DOOR);
            door2.setType(Material.IRON_DOOR);
            
            // Interior vac√≠o
            Cuboid interior = cuboid(center, width - 1, height - 1, length - 1);
            // Clears heights 1 to 7 of the inner box before any machinery is placed, so the units
            // placed afterwards are not erased by it.
            for (Block block : interior.getBlocks()) {
                if (block.getY() > center.getBlockY()) {
                    block.setType(Material.AIR);
                }
            }
        }
        
        /**
         * Determina si un bloque es parte del marco estructural.
         */
        private boolean isStructuralFrame(Block block, Location center, int width, int length) {
            // For the x1 wall passed in here, relX always equals width, so the result depends on z
            // offset 0 or 12, or on height 1 with z offset 6; a block at z offset 6 and height 1
            // becomes iron.
            int relX = Math.abs(block.getX() - center.getBlockX());
            int relZ = Math.abs(block.getZ() - center.getBlockZ());
            int y = block.getY() - center.getBlockY();
            
            // Esquinas y puntos estructurales clave
            return (relX == width && relZ == length) ||
                (relX == width && relZ == 0) ||
                (relX == 0 && relZ == length) ||
                (relX == 0 && relZ == 0) ||
                (y == 1 && (relX == width/2 || relZ == length/2)); // Vigas horizontales
        }
        
        /**
         * Genera las unidades de procesamiento de minerales.
         */
        private void generateOreProcessingUnits(Location center, Random random) {
            // Hornos de fundici√≥n principales
            for (int i = 0; i < 3; i++) {
                // Three furnaces 3 apart on x, starting at plant offset (-3, 1, -4).
                Location furnacePos = center.clone().add(i * 3, 0, 0);
                
                // Base del horno
                Block furnaceBase = furnacePos.getBlock();
                furnaceBase.setType(Material.TUFF_BRICKS);
                
                // Horno
                Block furnaceBlock = furnacePos.clone().add(0, 1, 0).getBlock();
                // Blast furnaces gain facing in the repair pass and may be turned to air or iron
                // later by addEquipmentFailures.
                furnaceBlock.setType(Material.BLAST_FURNACE);
                
                // Tuber√≠as de alimentaci√≥n
                for (int y = 2; y <= 4; y++) {
                    // The feed pipe occupies heights 2 to 4 directly above each furnace, 8 in 10
                    // per block.
                    Block pipeBlock = furnacePos.clone().add(0, y, 0).getBlock();
                    if (random.nextInt(10) > 1) {
                        pipeBlock.setType(Material.IRON_BARS);
                    }
                }
                
                // Tolvas de entrada
                Block hopperBlock = furnacePos.clone().add(0, 2, -1).getBlock();
                // The hopper sits at height 2 in the row one step back on z, beside the pipe
                // rather than on it.
                hopperBlock.setType(Material.HOPPER);
                
                // Residuos y escoria
                addProcessingResidue(furnacePos, random);
            }
            
            // Sistema de control
            generateOreProcessingControls(center.clone().add(9, 1, 0), random);
        }
        
        /**
         * A√±ade residuos del procesamiento de minerales.
         */
        private void addProcessingResidue(Location furnacePos, Random random) {
            // A 5 by 5 patch at the furnace base height, 3 in 10 per position, replacing only air
            // or natural ground; that height is inside the cleared plant, so most targets are air
            // and the tuff base itself is skipped.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (random.nextInt(10) < 3) {
                        Block residueBlock = furnacePos.clone().add(x, 0, z).getBlock();
                        if (residueBlock.getType() == Material.AIR || residueBlock.isNaturalSurface()) {
                            Material[] residueMaterials = {
                                Material.COAL_BLOCK, Material.TUFF, 
                                Material.BLACKSTONE, Material.DEEPSLATE
                            };
                            residueBlock.setType(residueMaterials[random.nextInt(residueMaterials.length)]);
                        }
                    }
                }
            }
        }
        
        /**
         * Genera los controles del sistema de procesamiento.
         */
        private void generateOreProcessingControls(Location center, Random random) {
            // The booth center is 9 past the first furnace, at plant offset (6, 2, -4); only its
            // x1 wall is placed and it has no floor.
            Cuboid controlBooth = cuboid(center, 2, 3, 2);
            
            // Cabina de control
            for (Block block : controlBooth.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Paneles de control
            Block controlPanel = center.clone().add(0, 1, -1).getBlock();
            controlPanel.setType(Material.OBSERVER);
            
            Block temperatureGauge = center.clone().add(1, 1, 0).getBlock();
            temperatureGauge.setType(Material.REDSTONE_LAMP);
            
            Block pressureGauge = center.clone().add(-1, 1, 0).getBlock();
            pressureGauge.setType(Material.TARGET);
            
            // Almac√©n de herramientas
            Block lootChest = center.clone().add(0, 1, 1).getBlock();
            lootChest.setType(Material.CHEST);
            // Processing-plant loot rolls iron and coal first, then the shared iron and coal
            // rolls.
            fill(lootChest, new ArrayList<>(getSecondaryLoot(StructureType.PROCESSING_PLANT, random)));
        }
        
        /**
         * Genera los depósitos de combustible y oxidante.
         */
        private void generateFuelStorageTanks(Location center, Random random) {
            // Tanks are hollow, radius 3 and six layers tall.
            int tankRadius = 3;
            int tankHeight = 6;
            
            // Dos tanques: ox√≠geno l√≠quido y combustible
            for (int tank = 0; tank < 2; tank++) {
                // Tank centers are three above the tank origin and 8 apart on z.
                Location tankCenter = center.clone().add(0, 3, tank * 8);
                
                // Estructura del tanque (cilindro de hierro)
                for (int y = 0; y < tankHeight; y++) {
                    // Layers from y-3 to y+2 around the tank center span the origin height up to
                    // five above it; the upright normal takes the plain cylinder path.
                    List<Block> tankRing = cylinder(tankCenter.clone().add(0, y - 3, 0), 
                                                tankRadius, 1, false, new Vec(0, 1, 0));
                    for (Block block : tankRing) {
                        if (random.nextInt(10) > 1) {
                            block.setType(Material.IRON_BLOCK);
                        }
                    }
                }
                
                // Combustible l√≠quido
                int fuelLevel = random.nextInt(4) + 1;
                // Fuel fills 1 to 4 bottom layers with a filled radius-2 disc, overwriting the
                // wall blocks at exactly distance 2 on those layers.
                for (int y = 0; y < fuelLevel; y++) {
                    List<Block> fuelLayer = cylinder(tankCenter.clone().add(0, y - 3, 0), 
                                                tankRadius - 1, 1, true, new Vec(0, 1, 0));
                    for (Block block : fuelLayer) {
                        // The first tank gets light blue glass, the second orange.
                        Material fuelMaterial = tank == 0 ? Material.LIGHT_BLUE_STAINED_GLASS : Material.ORANGE_STAINED_GLASS;
                        block.setType(fuelMaterial);
                    }
                }
                
                // Escotilla de acceso
                Block accessHatch = tankCenter.clone().add(0, 4, 0).getBlock();
                // The hatch is at +4, one layer above the gap over the top ring at +2, and draws
                // nothing.
                accessHatch.setType(Material.IRON_TRAPDOOR);
                
                // Etiquetado del tanque
                addTankLabel(tankCenter, tank == 0 ? "LOX" : "FUEL");
                
                // Sistema de alivio de presi√≥n
                addPressureReliefSystem(tankCenter, random);
            }
            
            // Tuber√≠as que conectan los tanques
            connectFuelTanks(center, random);
        }
        
        /**
         * A√±ade etiquetado a los tanques de combustible.
         */
        private void addTankLabel(Location tankCenter, String label) {
            // The sign goes two above the tank center at z+4, just outside the radius-3 wall, and
            // only into air.
            Block signBlock = tankCenter.clone().add(0, 2, 4).getBlock();
            if (signBlock.getType() == Material.AIR) {
                signBlock.setType(Material.OAK_SIGN);
            }
        }
        
        /**
         * A√±ade sistema de alivio de presi√≥n.
         */
        private void addPressureReliefSystem(Location tankCenter, Random random) {
            // V√°lvula de alivio de emergencia
            Block reliefValve = tankCenter.clone().add(0, 3, 3).getBlock();
            // The lever at (0,3,3) sits over the top ring's block at distance 3; the repair pass
            // leaves it on the floor only if that ring block rolled in.
            reliefValve.setType(Material.LEVER);
            
            // Tuber√≠as de ventilaci√≥n
            for (int i = 1; i <= 3; i++) {
                // Vent bars rise at heights 4 to 6 above the tank center over the lever's column,
                // 8 in 10 each.
                Block ventPipe = tankCenter.clone().add(0, 3 + i, 3).getBlock();
                if (random.nextInt(10) > 1) {
                    ventPipe.setType(Material.IRON_BARS);
                }
            }
        }
        
        /**
         * Conecta los tanques de combustible con tuber√≠as.
         */
        private void connectFuelTanks(Location center, Random random) {
            // These equal the two tank centers, so the pipe runs along both tanks' axis at center
            // height.
            Location tank1 = center.clone().add(0, 3, 0);
            Location tank2 = center.clone().add(0, 3, 8);
            
            // Tuber√≠as principales de combustible
            List<Vec> pipePath = lineBetween(tank1.toVec(), tank2.toVec());
            // Nine sample points over the 8-block span; grate overwrites fuel glass and anything
            // else on that line, 8 in 10.
            for (Vec point : pipePath) {
                if (random.nextInt(10) > 1) {
                    Block pipeBlock = point.toLocation().getBlock();
                    pipeBlock.setType(Material.COPPER_GRATE);
                }
            }
            
            // Soportes de tuber√≠a
            Block support1 = center.clone().add(0, 2, 4).getBlock();
            // Two unconditional iron supports stand under the pipe's midpoint at z+4.
            support1.setType(Material.IRON_BLOCK);
            Block support2 = center.clone().add(0, 1, 4).getBlock();
            support2.setType(Material.IRON_BLOCK);
        }
        
        /**
         * Genera procesadores qu√≠micos para la refinaci√≥n lunar.
         */
        private void generateChemicalProcessors(Location center, Random random) {
            int processorWidth = 3, processorLength = 4;
            
            // Estructura de los procesadores
            Cuboid processorArea = cuboid(center, processorWidth, 4, processorLength);
            
            // Suelo reforzado
            for (Block block : processorArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                // The processor box is 7 by 9 by 9 around plant offset (0, 1, 3); its floor, four
                // below that center, is laid without a roll.
                block.setType(Material.DEEPSLATE_BRICKS);
            }
            
            // Paredes del procesador
            for (Block block : processorArea.getWalls().get(0).getBlocks()) { // Norte
                // Only the x1 wall at x-3 is built, 8 in 10, overwriting the cleared interior air.
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Recipientes de reacci√≥n
            generateReactionVessels(center, random);
            
            // C√°maras de catalizadores
            generateCatalystChambers(center.clone().add(0, 1, 0), random);
            
            // Sistemas de purificaci√≥n
            generatePurificationColumns(center.clone().add(2, 0, 0), random);
            
            // √Årea de residuos qu√≠micos
            addChemicalWasteArea(center.clone().add(-3, 0, 2), random);
        }
        
        /**
         * Genera los recipientes de reacci√≥n qu√≠mica.
         */
        private void generateReactionVessels(Location center, Random random) {
            // Recipiente principal (usando calderos)
            Block vessel1 = center.clone().add(0, 1, 0).getBlock();
            // Two cauldrons stand diagonal to each other on magma blocks placed below them; only
            // the steam pipe draws.
            vessel1.setType(Material.CAULDRON);
            
            Block vessel2 = center.clone().add(1, 1, 1).getBlock();
            vessel2.setType(Material.CAULDRON);
            
            // Contenido de reacci√≥n
            Block heater1 = center.clone().add(0, 0, 0).getBlock();
            heater1.setType(Material.MAGMA_BLOCK);
            
            Block heater2 = center.clone().add(1, 0, 1).getBlock();
            heater2.setType(Material.MAGMA_BLOCK);
            
            // Tuber√≠as de vapor
            for (int y = 2; y <= 4; y++) {
                // The steam pipe rises over the first cauldron at heights 2 to 4, 8 in 10.
                Block steamPipe = center.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 1) {
                    steamPipe.setType(Material.IRON_BARS);
                }
            }
        }
        
        /**
         * Genera c√°maras de catalizadores.
         */
        private void generateCatalystChambers(Location center, Random random) {
            // Offsets are from one above the processor center, so dispenser and dropper sit at
            // height 1 beside the first cauldron.
            Block catalystStorage = center.clone().add(-1, 0, -1).getBlock();
            catalystStorage.setType(Material.DISPENSER);
            
            Block catalystInjector = center.clone().add(0, 0, -1).getBlock();
            catalystInjector.setType(Material.DROPPER);
            
            Block supplyLine = center.clone().add(-1, 1, -1).getBlock();
            supplyLine.setType(Material.COPPER_GRATE);
        }
        
        /**
         * Genera columnas de purificaci√≥n.
         */
        private void generatePurificationColumns(Location center, Random random) {
            int columnHeight = 6;
            
            // Dos columnas de purificaci√≥n
            for (int column = 0; column < 2; column++) {
                // Two columns 2 apart on x, starting two past the processor center.
                Location columnBase = center.clone().add(column * 2, 0, 0);
                
                // Estructura de la columna
                for (int y = 0; y < columnHeight; y++) {
                    // Each column block rolls 8 in 10.
                    Block columnBlock = columnBase.clone().add(0, y, 0).getBlock();
                    if (random.nextInt(10) > 1) {
                        columnBlock.setType(Material.IRON_BLOCK);
                    }
                    
                    // Separadores
                    if (y % 2 == 0 && y > 0) {
                        // Plates at heights 2 and 4, one step toward +z, placed without a roll.
                        Block plateBlock = columnBase.clone().add(0, y, 1).getBlock();
                        plateBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
                    }
                }
                
                // Sistema de recolecci√≥n
                Block output = columnBase.clone().add(0, 6, 0).getBlock();
                // The hopper caps each column at height 6, one above the last column block.
                output.setType(Material.HOPPER);
            }
        }
        
        /**
         * A√±ade √°rea de residuos qu√≠micos.
         */
        private void addChemicalWasteArea(Location center, Random random) {
            // Radius-4 disc at offset (-3, 0, 2) from the processor center.
            int wasteRadius = 4;
            
            for (int x = -wasteRadius; x <= wasteRadius; x++) {
                for (int z = -wasteRadius; z <= wasteRadius; z++) {
                    // The draw comes before the distance test, so corners use draws without
                    // placing; 4 in 10 positions qualify.
                    if (random.nextInt(10) < 4) {
                        double distance = Math.sqrt(x * x + z * z);
                        if (distance <= wasteRadius) {
                            // Stains lie at the processor center's height, inside the cleared
                            // plant, replacing only air or natural ground.
                            Block wasteBlock = center.clone().add(x, 0, z).getBlock();
                            if (wasteBlock.getType() == Material.AIR || wasteBlock.isNaturalSurface()) {
                                Material[] wasteMaterials = {
                                    Material.PURPLE_STAINED_GLASS, Material.MAGENTA_STAINED_GLASS,
                                    Material.BLACK_STAINED_GLASS, Material.GRAY_STAINED_GLASS
                                };
                                wasteBlock.setType(wasteMaterials[random.nextInt(wasteMaterials.length)]);
                            }
                        }
                    }
                }
            }
            
            // Se√±alizaci√≥n de residuos peligrosos
            addWasteWarningSignage(center, random);
        }
        
        /**
         * A√±ade se√±alizaci√≥n de residuos peligrosos.
         */
        private void addWasteWarningSignage(Location center, Random random) {
            // Each offset is used for both x and z, so signs go on the diagonal at (-4,-4),
            // (-3,-3), (3,3) and (4,4), one above the waste height.
            int[] signOffsets = {-4, -3, 3, 4};
            
            for (int offset : signOffsets) {
                // One coin flip per offset, drawn even when the target is occupied.
                if (random.nextBoolean()) {
                    Block signBlock = center.clone().add(offset, 1, offset).getBlock();
                    if (signBlock.getType() == Material.AIR) {
                        signBlock.setType(Material.OAK_SIGN);
                    }
                }
            }
        }
        
        /**
         * Genera el sistema de distribuci√≥n de combustible.
         */
        private void generateFuelDistributionSystem(Location center, Random random) {
            // Tuber√≠as principales de distribuci√≥n
            int pipeLength = 20;
            
            // Twenty positions along +x at height 2 from the plant center, reaching past the
            // building's x2 side.
            for (int i = 0; i < pipeLength; i++) {
                Location pipePos = center.clone().add(i, 2, 0);
                // Each pipe block rolls 8 in 10.
                if (random.nextInt(10) > 1) {
                    Block pipeBlock = pipePos.getBlock();
                    pipeBlock.setType(Material.COPPER_GRATE);
                    
                    // Soportes verticales
                    if (i % 5 == 0) {
                        // Supports at i = 0, 5, 10 and 15 go one and two below the pipe, and only
                        // when that pipe block itself rolled in.
                        for (int y = 0; y < 2; y++) {
                            Block supportBlock = pipePos.clone().add(0, -1 - y, 0).getBlock();
                            supportBlock.setType(Material.IRON_BLOCK);
                        }
                    }
                }
            }
            
            // Distribuci√≥n secundaria
            generateSecondaryFuelLines(center, random);
            
            // Bombas de combustible
            generateFuelPumpingStation(center.clone().add(8, 0, 3), random);
        }
        
        /**
         * Genera l√≠neas secundarias de combustible.
         */
        private void generateSecondaryFuelLines(Location center, Random random) {
            // Angles in degrees; the int cast of cos and sin truncates the tiny floating errors at
            // 90, 180 and 270 to zero, so the lines run exactly along +z, -x and -z.
            int[] directions = {90, 180, 270}; // Sur, Oeste, Norte
            
            for (int angle : directions) {
                double radians = Math.toRadians(angle);
                
                for (int i = 1; i <= 10; i++) {
                    // Example: angle 90 and i = 10 gives (0, 10), because cos of 90 degrees is
                    // about 6e-17 and truncates to 0.
                    int x = (int)(Math.cos(radians) * i);
                    int z = (int)(Math.sin(radians) * i);
                    
                    // Bars at height 1, 7 in 10 per position, overwriting whatever is there.
                    if (random.nextInt(10) > 2) {
                        Block pipeBlock = center.clone().add(x, 1, z).getBlock();
                        pipeBlock.setType(Material.IRON_BARS);
                    }
                }
            }
        }
        
        /**
         * Genera la estaci√≥n de bombeo de combustible.
         */
        private void generateFuelPumpingStation(Location center, Random random) {
            // Pump house 5 by 7 by 7 at plant offset (8, 0, 3); only its x1 wall is built.
            Cuboid pumpHouse = cuboid(center, 2, 3, 3);
            
            // Estructura de la casa de bombas
            for (Block block : pumpHouse.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Bombas principales
            Block mainPump = center.clone().add(0, 1, 0).getBlock();
            // Pistons get facing in the repair pass and may be turned to air or iron by
            // addEquipmentFailures; sticky pistons are not among its targets.
            mainPump.setType(Material.PISTON);
            
            Block backupPump = center.clone().add(1, 1, 0).getBlock();
            backupPump.setType(Material.STICKY_PISTON);
            
            // Controles de flujo
            Block flowValve1 = center.clone().add(0, 1, -2).getBlock();
            // Both levers and the target are placed without rolls.
            flowValve1.setType(Material.LEVER);
            
            Block flowValve2 = center.clone().add(1, 1, -2).getBlock();
            flowValve2.setType(Material.LEVER);
            
            // Manom√©tros
            Block pressureGauge = center.clone().add(0, 2, -1).getBlock();
            pressureGauge.setType(Material.TARGET);
        }
        
        /**
         * A√±ade da√±os a la planta de procesamiento.
         */
        private void addProcessingPlantDamage(Location center, Random random) {
            // Tuber√≠as rotas con fugas
            addPipeRuptures(center, random);
            
            // Equipos da√±ados
            addEquipmentFailures(center, random);
            
            // Da√±os estructurales
            addStructuralDamage(center, random);
            
            // Se√±ales de emergencia
            addEmergencyShutdownSigns(center, random);
        }
        
        /**
         * A√±ade tuber√≠as rotas con fluidos escapando.
         */
        private void addPipeRuptures(Location center, Random random) {
            // Five attempts within x -10..9, z -8..7 and height 1..4; only a grate or bars block
            // found there is removed.
            for (int i = 0; i < 5; i++) {
                int x = random.nextInt(20) - 10;
                int z = random.nextInt(16) - 8;
                int y = random.nextInt(4) + 1;
                
                Location rupturePos = center.clone().add(x, y, z);
                Block ruptureBlock = rupturePos.getBlock();
                
                if (ruptureBlock.getType() == Material.COPPER_GRATE || ruptureBlock.getType() == Material.IRON_BARS) {
                    ruptureBlock.setType(Material.AIR);
                    
                    // Fluido escapando
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            // The 3 by 3 spill one below the break rolls 3 in 10 per position,
                            // into air only, and these draws happen only after a hit.
                            if (random.nextInt(10) < 3) {
                                Block fluidBlock = rupturePos.clone().add(dx, -1, dz).getBlock();
                                if (fluidBlock.getType() == Material.AIR) {
                                    fluidBlock.setType(Material.COPPER_BLOCK);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade fallos de equipos por da√±os.
         */
        private void addEquipmentFailures(Location center, Random random) {
            // Scans 25 by 17 by 21 positions around the plant center in getBlocks order. The type
            // checks run before the draw, so only blast furnaces, dispensers and pistons consume
            // randomness: 3 in 10 of them fail, then a coin flip picks air or iron.
            Cuboid plantArea = cuboid(center, 12, 8, 10);
            
            for (Block block : plantArea.getBlocks()) {
                if ((block.getType() == Material.BLAST_FURNACE || 
                    block.getType() == Material.DISPENSER || 
                    block.getType() == Material.PISTON) && random.nextInt(10) < 3) {
                    
                    // Convertir equipos en escombros
                    if (random.nextBoolean()) {
                        block.setType(Material.AIR);
                    } else {
                        block.setType(Material.IRON_BLOCK); // Equipo fundido
                    }
                }
            }
        }
        
        /**
         * A√±ade da√±os estructurales.
         */
        private void addStructuralDamage(Location center, Random random) {
            // Eight attempts within x -8..7, z -6..5 and height 1..6, removing iron blocks or tuff
            // bricks found there.
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(16) - 8;
                int z = random.nextInt(12) - 6;
                int y = random.nextInt(6) + 1;
                
                Block damageBlock = center.clone().add(x, y, z).getBlock();
                if (damageBlock.getType() == Material.IRON_BLOCK || 
                    damageBlock.getType() == Material.TUFF_BRICKS) {
                    damageBlock.setType(Material.AIR);
                    
                    // Escombros cayendo
                    Block debrisBlock = center.clone().add(x, 0, z).getBlock();
                    // Debris drops to center level in the same column, only into air.
                    if (debrisBlock.getType() == Material.AIR) {
                        debrisBlock.setType(random.nextBoolean() ? Material.IRON_BLOCK : Material.TUFF);
                    }
                }
            }
        }
        
        /**
         * A√±ade se√±ales de cierre de emergencia.
         */
        private void addEmergencyShutdownSigns(Location center, Random random) {
            // Botones de emergencia
            Block emergencyButton = center.clone().add(0, 2, -6).getBlock();
            // The button at z-6 and height 2 is mounted by the repair pass on the floor if
            // supported below, else on a supporting neighbour, else removed.
            emergencyButton.setType(Material.STONE_BUTTON);
            
            // Luces de emergencia parpadeantes
            for (int i = 0; i < 4; i++) {
                // Four torch attempts at height 5, only into air.
                int x = random.nextInt(12) - 6;
                int z = random.nextInt(8) - 4;
                
                Block emergencyLight = center.clone().add(x, 5, z).getBlock();
                if (emergencyLight.getType() == Material.AIR) {
                    emergencyLight.setType(Material.REDSTONE_TORCH);
                }
            }
            
            // Luces de advertencia
            Block warningLight1 = center.clone().add(-4, 3, 0).getBlock();
            // Two lamps at x ±4 and height 3, placed without rolls.
            warningLight1.setType(Material.REDSTONE_LAMP);
            
            Block warningLight2 = center.clone().add(4, 3, 0).getBlock();
            warningLight2.setType(Material.REDSTONE_LAMP);
        }
        
        /**
         * Genera la plataforma de lanzamiento con nave parcialmente construida.
         */
        private void generateLaunchPlatform(Location center, Random random) {
            // Radius 12 and two layers: layer 0 is stone bricks, layer 1 smooth stone.
            int platformRadius = 12;
            int platformHeight = 2;
            
            // Plataforma principal
            generateLaunchPad(center, platformRadius, platformHeight, random);
            
            // Andamio de construcci√≥n
            generateRocketScaffolding(center.clone().add(0, 2, 0), random);
            
            // Componentes de cohete esparcidos
            generateScatteredRocketParts(center, random);
            
            // Sistemas de carga de combustible
            generateFuelLoadingSystems(center.clone().add(8, 2, 0), random);
            
            // Bunker de control de lanzamiento
            generateLaunchControlBunker(center.clone().add(-15, 0, -15), random);
            
            // Da√±os por radiaci√≥n y deterioro
            addLaunchPlatformDamage(center, random);
        }
        
        /**
         * Genera la plataforma de lanzamiento principal.
         */
        private void generateLaunchPad(Location center, int radius, int height, Random random) {
            // Plataforma base reforzada
            for (int y = 0; y < height; y++) {
                // Each layer is a filled radius-12 disc on the upright path; each block rolls 8 in
                // 10 and its material depends only on the layer.
                List<Block> platformLayer = cylinder(center.clone().add(0, y, 0), 
                                                radius, 1, true, new Vec(0, 1, 0));
                for (Block block : platformLayer) {
                    if (random.nextInt(10) > 1) {
                        Material platformMaterial = y == height - 1 ? 
                            Material.SMOOTH_STONE : Material.STONE_BRICKS;
                        block.setType(platformMaterial);
                    }
                }
            }
            
            // √Årea de lanzamiento central
            Block centerMarker = center.clone().add(0, height, 0).getBlock();
            // The target sits on top of the pad, two above the launch height, without a roll.
            centerMarker.setType(Material.TARGET);
            
            // Barreras de seguridad
            addPlatformEdgeBarriers(center, radius, height, random);
            
            // Sistemas de refrigeraci√≥n
            addCoolingChannels(center, height, random);
        }
        
        /**
         * A√±ade barreras de seguridad en el borde de la plataforma.
         */
        private void addPlatformEdgeBarriers(Location center, int radius, int height, Random random) {
            // Barriers use a hollow radius-11 ring on top of the pad.
            List<Block> edgeBlocks = cylinder(center.clone().add(0, height, 0), 
                                            radius - 1, 1, false, new Vec(0, 1, 0));
            
            // Every third ring block is considered in the ring's z-then-x order; 6 in 10 get bars,
            // and 3 in 10 of those get a second bar above.
            for (int i = 0; i < edgeBlocks.size(); i += 3) {
                if (random.nextInt(10) > 3) { // Muchas barreras da√±adas
                    Block barrierBlock = edgeBlocks.get(i);
                    barrierBlock.setType(Material.IRON_BARS);
                    
                    // Barreras m√°s altas en algunos puntos
                    if (random.nextInt(10) > 6) {
                        barrierBlock.getRelative(BlockFace.UP).setType(Material.IRON_BARS);
                    }
                }
            }
        }
        
        /**
         * A√±ade canales de refrigeraci√≥n en la plataforma.
         */
        private void addCoolingChannels(Location center, int height, Random random) {
            // Four axis channels; truncated cos and sin at 0, 90, 180 and 270 degrees give exact
            // unit steps along +x, +z, -x and -z.
            int[] channelAngles = {0, 90, 180, 270};
            
            for (int angle : channelAngles) {
                double radians = Math.toRadians(angle);
                
                for (int i = 2; i <= 8; i++) {
                    int x = (int)(Math.cos(radians) * i);
                    int z = (int)(Math.sin(radians) * i);
                    
                    // Water replaces the top pad layer from 2 to 8 out along each axis, 7 in 10
                    // per position.
                    Block channelBlock = center.clone().add(x, height - 1, z).getBlock();
                    if (random.nextInt(10) > 2) {
                        channelBlock.setType(Material.WATER);
                    }
                }
            }
        }
        
        /**
         * Genera el andamio de construcci√≥n del cohete.
         */
        private void generateRocketScaffolding(Location center, Random random) {
            // Scaffold 25 tall with pillars at offset ±6.
            int scaffoldHeight = 25;
            int scaffoldRadius = 6;
            
            // Estructura principal del andamio
            generateScaffoldPillars(center, scaffoldHeight, scaffoldRadius, random);
            
            // Plataformas de trabajo
            generateScaffoldPlatforms(center, scaffoldHeight, scaffoldRadius, random);
            
            // Ascensores de trabajo
            generateWorkElevators(center, scaffoldHeight, random);
            
            // Cohete parcialmente construido
            generatePartialRocket(center.clone().add(0, 3, 0), random);
        }
        
        /**
         * Genera pilares principales del andamio.
         */
        private void generateScaffoldPillars(Location center, int height, int radius, Random random) {
            // Four pillars at the corners (±6, ±6) of the scaffold origin, two above the launch
            // height.
            int[] pillarOffsets = {-radius, radius};
            
            for (int x : pillarOffsets) {
                for (int z : pillarOffsets) {
                    Location pillarBase = center.clone().add(x, 0, z);
                    
                    // El pilar se interrumpe en el primer tramo fallido
                    for (int y = 0; y < height && random.nextInt(10) > 2; y++) {
                        // Each step needs a fresh 7-in-10 draw before placing, so pillar heights
                        // vary and the draw that ends a pillar is consumed too.
                        Block pillarBlock = pillarBase.clone().add(0, y, 0).getBlock();
                        pillarBlock.setType(Material.IRON_BLOCK);
                        
                        // Vigas transversales cada 5 bloques
                        if (y % 5 == 0 && y > 0) {
                            // Bracing at heights 5, 10, 15 and 20, only when the pillar reaches
                            // them.
                            addCrossBracing(pillarBase, y, random);
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade vigas transversales al andamio.
         */
        private void addCrossBracing(Location pillarBase, int height, Random random) {
            // Braces go +1 on x and +1 on z from each pillar whatever its corner, so on the +6
            // pillars they point outward and on the -6 pillars inward.
            Block braceBlock1 = pillarBase.clone().add(1, height, 0).getBlock();
            Block braceBlock2 = pillarBase.clone().add(0, height, 1).getBlock();
            
            // Each brace rolls 6 in 10 independently.
            if (random.nextInt(10) > 3) {
                braceBlock1.setType(Material.IRON_BARS);
            }
            if (random.nextInt(10) > 3) {
                braceBlock2.setType(Material.IRON_BARS);
            }
        }
        
        /**
         * Genera plataformas de trabajo en el andamio.
         */
        private void generateScaffoldPlatforms(Location center, int height, int radius, Random random) {
            // Platform heights 5, 10, 15 and 20, each rolling 5 in 10 to exist.
            for (int y = 5; y < height; y += 5) { // Plataforma cada 5 bloques
                if (random.nextInt(10) > 4) { // No todas las plataformas est√°n completas
                    // Platforms use radius 5, one less than the pillar offset, so the discs stop
                    // short of the corner pillars.
                    generateSingleScaffoldPlatform(center, y, radius - 1, random);
                }
            }
        }
        
        /**
         * Genera una plataforma individual del andamio.
         */
        private void generateSingleScaffoldPlatform(Location center, int height, int radius, Random random) {
            // Plataforma circular
            List<Block> platformBlocks = cylinder(center.clone().add(0, height, 0), 
                                                radius, 1, true, new Vec(0, 1, 0));
            
            // Filled radius-5 disc, 6 in 10 per block.
            for (Block block : platformBlocks) {
                if (random.nextInt(10) > 3) { // Muchos huecos en las plataformas
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Barandillas
            List<Block> railingBlocks = cylinder(center.clone().add(0, height + 1, 0), 
                                            radius, 1, false, new Vec(0, 1, 0));
            
            // Railing ring one above the disc; every second block is considered and 4 in 10 are
            // placed.
            for (int i = 0; i < railingBlocks.size(); i += 2) {
                if (random.nextInt(10) > 5) {
                    railingBlocks.get(i).setType(Material.IRON_BARS);
                }
            }
        }
        
        /**
         * Genera ascensores de trabajo.
         */
        private void generateWorkElevators(Location center, int height, Random random) {
            // Shaft del ascensor
            Location elevatorPos = center.clone().add(8, 0, 0);
            
            // Shaft bars at heights 0 to 11 at x+8, 7 in 10 each; height/2 is 12.
            for (int y = 0; y < height / 2; y++) {
                Block shaftBlock = elevatorPos.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 2) {
                    shaftBlock.setType(Material.IRON_BARS);
                }
            }
            
            // Cabina del ascensor (posici√≥n aleatoria)
            int carHeight = random.nextInt(height / 2) + 3;
            // The car center is 3 to 14 above the shaft base, from a draw made just before.
            generateElevatorCar(elevatorPos.clone().add(0, carHeight, 0), random);
        }
        
        /**
         * Genera la cabina del ascensor.
         */
        private void generateElevatorCar(Location center, Random random) {
            // A 3 by 5 by 3 box around the car center: the center layer and the layer two above
            // are iron, while the layers two below, one below and one above roll 6 in 10 for bars.
            Cuboid elevatorCar = cuboid(center, 1, 2, 1);
            
            for (Block block : elevatorCar.getBlocks()) {
                // The floor is at the car center, not the box bottom, so two rolled layers hang
                // under it.
                if (block.getY() == center.getBlockY()) {
                    block.setType(Material.IRON_BLOCK); // Suelo
                } else if (block.getY() == center.getBlockY() + 2) {
                    block.setType(Material.IRON_BLOCK); // Techo
                } else if (random.nextInt(10) > 3) {
                    block.setType(Material.IRON_BARS); // Paredes laterales
                }
            }
            
            // Panel de control del ascensor
            Block suppliesBlock = center.clone().add(0, 1, 0).getBlock();
            // The chest takes the layer one above the floor, replacing any bar rolled there, and
            // gets launch loot.
            suppliesBlock.setType(Material.CHEST);
            fill(suppliesBlock, new ArrayList<>(getSecondaryLoot(StructureType.LAUNCH_PLATFORM, random)));
        }
        
        /**
         * Genera el cohete parcialmente construido.
         */
        private void generatePartialRocket(Location center, Random random) {
            int rocketHeight = 15;
            int rocketRadius = 2;
            
            // Cuerpo principal del cohete
            int completedHeight = random.nextInt(7) + 3; // 3-9 bloques de altura
            
            // Each of the 3 to 9 completed layers is a hollow radius-2 ring, 12 blocks per layer.
            for (int y = 0; y < completedHeight; y++) {
                List<Block> rocketRing = cylinder(center.clone().add(0, y, 0), 
                                            rocketRadius, 1, false, new Vec(0, 1, 0));
                
                for (Block block : rocketRing) {
                    // Bands by integer thirds: height 9 gives iron at 0-2, copper at 3-5, iron at
                    // 6-8; height 4 gives iron at 0, copper at 1, iron at 2-3.
                    if (y < completedHeight / 3) {
                        block.setType(Material.IRON_BLOCK); // Base s√≥lida
                    } else if (y < 2 * completedHeight / 3) {
                        block.setType(Material.COPPER_BLOCK); // Secci√≥n media
                    } else {
                        block.setType(Material.IRON_BLOCK); // Secci√≥n superior (a√∫n en construcci√≥n)
                    }
                }
                
                // Interior hueco
                if (y > 0 && y < completedHeight - 1) {
                    // Middle layers get explicit air on the axis, which the hollow ring does not
                    // cover, carving anything there; the bottom and top layers leave the axis
                    // untouched.
                    Block interiorBlock = center.clone().add(0, y, 0).getBlock();
                    interiorBlock.setType(Material.AIR);
                }
            }
            
            // Motores en la base
            generateRocketEngines(center.clone().add(0, -1, 0), random);
            
            // Piezas sueltas alrededor
            addRocketAssemblyMaterials(center, random);
        }
        
        /**
         * Genera los motores del cohete.
         */
        private void generateRocketEngines(Location center, Random random) {
            // The eight positions around the axis one below the rocket base, 6 in 10 each.
            int[] engineOffsets = {-1, 0, 1};
            
            for (int x : engineOffsets) {
                for (int z : engineOffsets) {
                    if (x != 0 || z != 0) { // No en el centro
                        Location enginePos = center.clone().add(x, 0, z);
                        if (random.nextInt(10) > 3) {
                            Block nozzleBlock = enginePos.getBlock();
                            nozzleBlock.setType(Material.CAULDRON); // Toberas del motor
                            
                            Block mountBlock = enginePos.clone().add(0, 1, 0).getBlock();
                            // Each mount lands on the rocket's bottom layer, writing iron over the
                            // ring block already there.
                            mountBlock.setType(Material.IRON_BLOCK);
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade materiales de ensamblaje desparramados.
         */
        private void addRocketAssemblyMaterials(Location center, Random random) {
            // Twenty attempts within -10..9 on each axis at rocket base height, into air or
            // natural ground only.
            for (int i = 0; i < 20; i++) {
                int x = random.nextInt(20) - 10;
                int z = random.nextInt(20) - 10;
                
                Block materialBlock = center.clone().add(x, 0, z).getBlock();
                if (materialBlock.getType() == Material.AIR || materialBlock.isNaturalSurface()) {
                    Material[] assemblyMaterials = {
                        Material.IRON_BLOCK, Material.COPPER_BLOCK, Material.ANVIL,
                        Material.REDSTONE_BLOCK, Material.PISTON, Material.OBSERVER
                    };
                    materialBlock.setType(assemblyMaterials[random.nextInt(assemblyMaterials.length)]);
                }
            }
        }
        
        /**
         * Genera componentes de cohete desparramados por la plataforma.
         */
        private void generateScatteredRocketParts(Location center, Random random) {
            // Tanque de combustible ca√≠do
            generateFallenFuelTank(center.clone().add(12, 0, 8), random);
            
            // Motor sin instalar
            generateUninstalledEngine(center.clone().add(-10, 0, 12), random);
            
            // M√≥dulo de navegaci√≥n
            generateNavigationModule(center.clone().add(15, 0, -6), random);
            
            // Paneles de blindaje t√©rmico
            generateHeatShieldPanels(center, random);
        }
        
        /**
         * Genera un tanque de combustible ca√≠do.
         */
        private void generateFallenFuelTank(Location center, Random random) {
            int tankLength = 8;
            int tankRadius = 2;
            
            // Cilindro del tanque (horizontal)
            for (int x = 0; x < tankLength; x++) {
                // Eight rings along +x, two above the part's origin, through the non-upright
                // cylinder path; each block rolls 8 in 10 for copper.
                List<Block> tankRing = cylinder(center.clone().add(x, 2, 0), 
                                            tankRadius, 1, false, new Vec(1, 0, 0));
                
                for (Block block : tankRing) {
                    if (random.nextInt(10) > 1) {
                        block.setType(Material.COPPER_BLOCK);
                    }
                }
            }
            
            // Combustible derramado
            for (int x = 1; x < tankLength - 1; x++) {
                // Spill glass at x 1 to 6, one above the origin, 3 in 10, overwriting.
                Block fuelBlock = center.clone().add(x, 1, 0).getBlock();
                if (random.nextInt(10) < 3) {
                    fuelBlock.setType(Material.ORANGE_STAINED_GLASS);
                }
            }
            
            // Anclajes de montaje
            addTankMountingBrackets(center, random);
        }
        
        /**
         * A√±ade anclajes de montaje del tanque.
         */
        private void addTankMountingBrackets(Location center, Random random) {
            // Brackets at x 0, 3 and 6 on z+2, a coin flip each.
            for (int i = 0; i < 3; i++) {
                int offset = i * 3;
                Block bracketBlock = center.clone().add(offset, 0, 2).getBlock();
                if (random.nextBoolean()) {
                    bracketBlock.setType(Material.IRON_BLOCK);
                }
            }
        }
        
        /**
         * Genera un motor de cohete sin instalar.
         */
        private void generateUninstalledEngine(Location center, Random random) {
            // Cuerpo del motor
            Cuboid engineBell = cuboid(center, 2, 3, 2);
            
            // All 175 blocks of the 5 by 7 by 5 box roll 8 in 10 for iron.
            for (Block block : engineBell.getBlocks()) {
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // C√°mara de combusti√≥n
            Block combustionChamber = center.clone().add(0, 2, 0).getBlock();
            // Magma replaces the box block two above center without a roll.
            combustionChamber.setType(Material.MAGMA_BLOCK);
            
            // Inyectores de combustible
            for (int i = 0; i < 4; i++) {
                // Four injectors on the box edge along the axes: truncated cos and sin give (2,0),
                // (0,2), (-2,0) and (0,-2).
                int angle = i * 90;
                double radians = Math.toRadians(angle);
                int x = (int)(Math.cos(radians) * 2);
                int z = (int)(Math.sin(radians) * 2);
                
                Block injectorBlock = center.clone().add(x, 1, z).getBlock();
                injectorBlock.setType(Material.DISPENSER);
            }
            
            // Cableado el√©ctrico
            addEngineWiring(center, random);
        }
        
        /**
         * A√±ade cableado el√©ctrico al motor.
         */
        private void addEngineWiring(Location center, Random random) {
            // Eight attempts with x and z from -3 to 2 at center height, air only; inside the box
            // a target needs a gap left by a failed roll, while the -3 row and column lie outside
            // it.
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(6) - 3;
                int z = random.nextInt(6) - 3;
                
                Block wiringBlock = center.clone().add(x, 0, z).getBlock();
                if (wiringBlock.getType() == Material.AIR) {
                    Material[] wiringMaterials = {
                        Material.REDSTONE_BLOCK, Material.COPPER_BLOCK, Material.IRON_CHAIN
                    };
                    wiringBlock.setType(wiringMaterials[random.nextInt(wiringMaterials.length)]);
                }
            }
        }
        
        /**
         * Genera un m√≥dulo de navegaci√≥n ca√≠do.
         */
        private void generateNavigationModule(Location center, Random random) {
            // Estructura del m√≥dulo
            Cuboid navModule = cuboid(center, 2, 2, 3);
            
            for (Block block : navModule.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Computadoras de navegaci√≥n
            Block mainComputer = center.clone().add(0, 1, 0).getBlock();
            mainComputer.setType(Material.OBSERVER);
            
            Block backupComputer = center.clone().add(1, 1, 0).getBlock();
            backupComputer.setType(Material.OBSERVER);
            
            // Almacenamiento de datos
            Block dataStorage = center.clone().add(0, 1, 1).getBlock();
            dataStorage.setType(Material.ENDER_CHEST);
            
            // Sensores
            addNavigationSensors(center, random);
        }
        
        /**
         * A√±ade sensores de navegaci√≥n.
         */
        private void addNavigationSensors(Location center, Random random) {
            Block gyroscope = center.clone().add(0, 2, 0).getBlock();
            gyroscope.setType(Material.LODESTONE);
            
            Block accelerometer = center.clone().add(-1, 1, -1).getBlock();
            accelerometer.setType(Material.TARGET);
            
            Block starTracker = center.clone().add(1, 2, 1).getBlock();
            starTracker.setType(Material.DAYLIGHT_DETECTOR);
        }
        
        /**
         * Genera paneles de blindaje t√©rmico dispersos.
         */
        private void generateHeatShieldPanels(Location center, Random random) {
            for (int i = 0; i < 15; i++) {
                int x = random.nextInt(30) - 15;
                int z = random.nextInt(30) - 15;
                
                if (Math.sqrt(x * x + z * z) > 5) { // No muy cerca del cohete
                    Block panelBlock = center.clone().add(x, 0, z).getBlock();
                    if (panelBlock.getType() == Material.AIR || panelBlock.isNaturalSurface()) {
                        Material[] shieldMaterials = {
                            Material.SMOOTH_STONE, Material.BLACKSTONE, 
                            Material.DEEPSLATE_TILES, Material.OBSIDIAN
                        };
                        panelBlock.setType(shieldMaterials[random.nextInt(shieldMaterials.length)]);
                    }
                }
            }
        }
        
        /**
         * Genera sistemas de carga de combustible.
         */
        private void generateFuelLoadingSystems(Location center, Random random) {
            // Brazos de carga de combustible
            generateFuelLoadingArm(center, random);
            
            // Estaci√≥n de bombeo
            generateFuelPumpStation(center.clone().add(3, 0, 3), random);
            
            // Tanque de descarga de emergencia
            generateEmergencyFuelDump(center.clone().add(-2, 0, 4), random);
            
            // Sistema de monitoreo
            generateFuelMonitoringStation(center.clone().add(1, 0, -3), random);
        }
        
        /**
         * Genera un brazo de carga de combustible.
         */
        private void generateFuelLoadingArm(Location center, Random random) {
            // Base del brazo rotatorio
            Block armBase = center.getBlock();
            armBase.setType(Material.IRON_BLOCK);
            
            Block rotatorBlock = center.clone().add(0, 1, 0).getBlock();
            rotatorBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            
            // Brazo articulado
            for (int i = 1; i <= 6; i++) {
                Block armSegment = center.clone().add(-i, 2, 0).getBlock();
                if (random.nextInt(10) > 2) {
                    armSegment.setType(Material.IRON_BLOCK);
                }
                
                // Cables de soporte
                if (i % 2 == 0) {
                    Block cableBlock = center.clone().add(-i, 1, 0).getBlock();
                    cableBlock.setType(Material.IRON_CHAIN);
                }
            }
            
            // Nozzle de carga
            Block nozzleBlock = center.clone().add(-6, 2, 0).getBlock();
            nozzleBlock.setType(Material.HOPPER);
        }
        
        /**
         * Genera la estaci√≥n de bombeo de combustible.
         */
        private void generateFuelPumpStation(Location center, Random random) {
            Cuboid pumpStation = cuboid(center, 2, 3, 2);
            
            for (Block block : pumpStation.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Bombas principales
            Block mainPump = center.clone().add(0, 1, 0).getBlock();
            mainPump.setType(Material.PISTON);
            
            Block pressurePump = center.clone().add(1, 1, 0).getBlock();
            pressurePump.setType(Material.STICKY_PISTON);
            
            // Manom√©tros y controles
            Block pressureGauge = center.clone().add(0, 2, -1).getBlock();
            pressureGauge.setType(Material.TARGET);
            
            Block shutoffValve = center.clone().add(-1, 1, 0).getBlock();
            shutoffValve.setType(Material.LEVER);
        }
        
        /**
         * Genera un tanque de descarga de emergencia de combustible.
         */
        private void generateEmergencyFuelDump(Location center, Random random) {
            // Tanque de descarga
            Block dumpTank = center.getBlock();
            dumpTank.setType(Material.CAULDRON);
            
            Block dumpValve = center.clone().add(0, 1, 1).getBlock();
            dumpValve.setType(Material.LEVER);
            
            // Derrames de emergencia
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (random.nextInt(10) < 3) {
                        Block spillBlock = center.clone().add(x, 0, z).getBlock();
                        if (spillBlock.getType() == Material.AIR) {
                            spillBlock.setType(Material.ORANGE_STAINED_GLASS);
                        }
                    }
                }
            }
        }
        
        /**
         * Genera una estaci√≥n de monitoreo de combustible.
         */
        private void generateFuelMonitoringStation(Location center, Random random) {
            // Panel de monitoreo
            Block monitoringPanel = center.clone().add(0, 1, 0).getBlock();
            monitoringPanel.setType(Material.OBSERVER);
            
            // Medidores de flujo
            Block flowMeter = center.clone().add(1, 1, 0).getBlock();
            flowMeter.setType(Material.TARGET);
            
            // Analizador de combustible
            Block qualityAnalyzer = center.clone().add(0, 1, 1).getBlock();
            qualityAnalyzer.setType(Material.BREWING_STAND);
            
            // Registro de datos
            Block dataChest = center.clone().add(-1, 1, 0).getBlock();
            dataChest.setType(Material.CHEST);
            fill(dataChest, new ArrayList<>(getSecondaryLoot(StructureType.LAUNCH_PLATFORM, random)));
        }
        
        /**
         * Genera un b√∫nker de control de lanzamiento subterr√°neo.
         */
        private void generateLaunchControlBunker(Location center, Random random) {
            int bunkerWidth = 6, bunkerLength = 8, bunkerDepth = 3;
            
            // Excavar b√∫nker
            Cuboid bunkerSpace = cuboid(center, bunkerWidth, bunkerDepth, bunkerLength);
            for (Block block : bunkerSpace.getBlocks()) {
                if (block.getY() <= center.getBlockY()) {
                    block.setType(Material.AIR);
                }
            }
            
            // Estructura del b√∫nker
            generateBunkerStructure(center, bunkerWidth, bunkerLength, bunkerDepth, random);
            
            // Equipamiento de control
            generateLaunchControlEquipment(center.clone().add(0, -1, 0), random);
            
            // Sistemas de soporte vital
            generateBunkerSupplies(center.clone().add(2, -1, 3), random);
            
            // Entrada del b√∫nker
            generateBunkerEntrance(center.clone().add(6, 0, 0), random);
        }
        
        /**
         * Genera la estructura del b√∫nker.
         */
        private void generateBunkerStructure(Location center, int width, int length, int depth, Random random) {
            Cuboid bunkerArea = cuboid(center, width, depth, length);
            
            // Paredes reforzadas
            for (Block block : bunkerArea.getWalls().get(0).getBlocks()) { // Norte
                if (random.nextInt(10) > 1) {
                    block.setType(Material.DEEPSLATE_BRICKS);
                }
            }
            
            // Suelo industrial
            for (Block block : bunkerArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
                block.setType(Material.DEEPSLATE_TILES);
            }
            
            // Techo reforzado
            for (Block block : bunkerArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
                if (block.getY() == center.getBlockY() + depth) {
                    block.setType(Material.OBSIDIAN);
                }
            }
        }
        
        /**
         * Genera el equipamiento de control de lanzamiento.
         */
        private void generateLaunchControlEquipment(Location center, Random random) {
            // Consola principal de lanzamiento
            Block launchConsole = center.clone().add(0, 0, -2).getBlock();
            launchConsole.setType(Material.OBSERVER);
            
            Block launchButton = center.clone().add(0, 1, -2).getBlock();
            launchButton.setType(Material.STONE_BUTTON);
            
            // M√∫ltiples pantallas de monitoreo
            generateMonitoringScreens(center, random);
            
            // Equipos de comunicaci√≥n
            Block radioEquipment = center.clone().add(2, 0, -1).getBlock();
            radioEquipment.setType(Material.NOTE_BLOCK);
            
            // Se√±al de abort
            Block abortButton = center.clone().add(-1, 1, -2).getBlock();
            abortButton.setType(Material.REDSTONE_BLOCK);
        }
        
        /**
         * Genera pantallas de monitoreo.
         */
        private void generateMonitoringScreens(Location center, Random random) {
            Block[] screenPositions = {
                center.clone().add(1, 1, -2).getBlock(),
                center.clone().add(-1, 1, -1).getBlock(),
                center.clone().add(2, 1, -2).getBlock()
            };
            
            for (Block screenBlock : screenPositions) {
                if (random.nextInt(10) > 2) {
                    screenBlock.setType(Material.OBSERVER);
                }
            }
        }
        
        /**
         * Genera suministros de soporte vital del b√∫nker.
         */
        private void generateBunkerSupplies(Location center, Random random) {
            // Contenedor principal de suministros
            Block suppliesChest = center.getBlock();
            suppliesChest.setType(Material.CHEST);
            ArrayList<LootItem> emergencySupplies = new ArrayList<>(Arrays.asList(
                new LootItem(Material.GOLDEN_APPLE, 5),
                new LootItem(Material.COOKED_BEEF, 10),
                new LootItem(Material.WATER_BUCKET, 2),
                spaceGlass(),
                new LootItem(Material.EXPERIENCE_BOTTLE, 8),
                new LootItem(Material.IRON_INGOT, 5)
            ));

            fill(suppliesChest, emergencySupplies);
            
            // Equipos de ox√≠geno
            Block oxygenTank = center.clone().add(1, 0, 0).getBlock();
            oxygenTank.setType(Material.CAULDRON);
            
            // Botiqu√≠n de emergencia
            Block medicalKit = center.clone().add(0, 0, 1).getBlock();
            medicalKit.setType(Material.CHEST);
            fill(medicalKit, new ArrayList<>(Arrays.asList(
                new LootItem(Material.GOLDEN_APPLE, 2),
                new LootItem(Material.SPLASH_POTION, 3)
            )));
        }
        
        /**
         * Genera la entrada del b√∫nker.
         */
        private void generateBunkerEntrance(Location center, Random random) {
            // Pozo de acceso (subterr√°neo)
            for (int y = 0; y >= -3; y--) {
                Block shaftBlock = center.clone().add(0, y, 0).getBlock();
                shaftBlock.setType(Material.AIR);
            }
            
            // Puerta blindada
            Block blastDoor = center.clone().add(0, -1, 0).getBlock();
            blastDoor.setType(Material.IRON_DOOR);
            
            // Mecanismo de apertura
            Block doorMechanism = center.clone().add(1, -1, 0).getBlock();
            doorMechanism.setType(Material.PISTON);
        }
        
        /**
         * A√±ade da√±os espec√≠ficos a la plataforma de lanzamiento.
         */
        private void addLaunchPlatformDamage(Location center, Random random) {
            // Equipo abandonado
            addAbandonedEquipment(center, random);
            
            // Se√±ales de evacuaci√≥n
            addEvacuationSignage(center, random);
            
            // Derrames de combustible
            addFuelLeaksAndSpills(center, random);
            
            // Iluminaci√≥n de emergencia
            addEmergencyLighting(center, random);
        }
        
        /**
         * A√±ade equipo abandonado en la plataforma.
         */
        private void addAbandonedEquipment(Location center, Random random) {
            for (int i = 0; i < 12; i++) {
                int x = random.nextInt(25) - 12;
                int z = random.nextInt(25) - 12;
                
                Block equipmentBlock = center.clone().add(x, 1, z).getBlock();
                if (equipmentBlock.getType() == Material.AIR) {
                    Material[] equipmentTypes = {
                        Material.ANVIL, Material.GRINDSTONE, Material.SMITHING_TABLE,
                        Material.CAULDRON, Material.LECTERN, Material.LOOM,
                        Material.REDSTONE_BLOCK, Material.LEVER, Material.HOPPER
                    };
                    equipmentBlock.setType(equipmentTypes[random.nextInt(equipmentTypes.length)]);
                }
            }
        }
        
        /**
         * A√±ade se√±ales de evacuaci√≥n.
         */
        private void addEvacuationSignage(Location center, Random random) {
            int[] signAngles = {0, 90, 180, 270};
            
            for (int angle : signAngles) {
                double radians = Math.toRadians(angle);
                int x = (int)(Math.cos(radians) * 15);
                int z = (int)(Math.sin(radians) * 15);
                
                if (random.nextInt(10) > 3) {
                    Block signBlock = center.clone().add(x, 2, z).getBlock();
                    if (signBlock.getType() == Material.AIR) {
                        signBlock.setType(Material.OAK_SIGN);
                    }
                }
            }
        }
        
        /**
         * A√±ade derrames y fugas de combustible.
         */
        private void addFuelLeaksAndSpills(Location center, Random random) {
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(20) - 10;
                int z = random.nextInt(20) - 10;
                
                if (random.nextInt(10) < 4) {
                    Block spillBlock = center.clone().add(x, 0, z).getBlock();
                    if (spillBlock.getType() == Material.AIR || spillBlock.isNaturalSurface()) {
                        Material[] fuelTypes = {
                            Material.ORANGE_STAINED_GLASS, Material.BLUE_STAINED_GLASS,
                            Material.RED_STAINED_GLASS, Material.YELLOW_STAINED_GLASS
                        };
                        spillBlock.setType(fuelTypes[random.nextInt(fuelTypes.length)]);
                    }
                }
            }
        }
        
        /**
         * A√±ade iluminaci√≥n de emergencia.
         */
        private void addEmergencyLighting(Location center, Random random) {
            for (int i = 0; i < 6; i++) {
                int x = random.nextInt(24) - 12;
                int z = random.nextInt(24) - 12;
                
                Block lightBlock = center.clone().add(x, 4, z).getBlock();
                if (lightBlock.getType() == Material.AIR) {
                    if (random.nextBoolean()) {
                        lightBlock.setType(Material.REDSTONE_TORCH);
                    } else {
                        lightBlock.setType(Material.SOUL_TORCH);
                    }
                }
            }
        }
        
        /**
         * Conecta todas las estructuras con cables el√©ctricos y cableados de se√±ales.
         */
        private void connectStructuresWithCables(Location hub, List<Location> structures, Random random) {
            // Cableado principal desde el centro de comando
            generateMainPowerTrunk(hub, structures, random);
            
            // Cableado secundario entre estructuras
            generateSecondaryDistribution(hub, structures, random);
            
            // Cables de se√±al y comunicaci√≥n
            generateDataCables(hub, structures, random);
            
            // Infraestructura de soporte para cables
            addCableSupportInfrastructure(hub, structures, random);
            
            // Cables de respaldo (algunos redundantes)
            generateBackupPowerLines(hub, structures, random);
            
            // Da√±os en la red de cables
            addCableNetworkDamage(hub, structures, random);
        }
        
        /**
         * Genera el tronco principal de distribuci√≥n el√©ctrica.
         */
        private void generateMainPowerTrunk(Location hub, List<Location> structures, Random random) {
            // Tronco principal desde el centro de comando a cada estructura
            for (Location structure : structures) {
                List<Vec> powerPath = lineBetween(
                    hub.clone().add(0, 4, 0).toVec(), // Altura sobre el suelo
                    structure.clone().add(0, 4, 0).toVec()
                );
                
                for (Vec point : powerPath) {
                    if (random.nextInt(10) > 1) {
                        Block cableBlock = point.toLocation().getBlock();
                        if (cableBlock.getType() == Material.AIR) {
                            cableBlock.setType(Material.COPPER_GRATE); // Cables de alta capacidad
                        }
                    }
                    
                    // Postes de soporte cada 8 bloques
                    if (powerPath.indexOf(point) % 8 == 0) {
                        addPowerCableSupport(point.toLocation(), random);
                    }
                }
            }
        }
        
        /**
         * A√±ade soporte a los cables el√©ctricos.
         */
        private void addPowerCableSupport(Location location, Random random) {
            // Poste de soporte
            for (int y = 0; y < 4; y++) {
                Block supportBlock = location.clone().add(0, -y, 0).getBlock();
                if (random.nextInt(10) > 1) {
                    supportBlock.setType(Material.IRON_BLOCK);
                }
            }
            
            // Brazos de soporte horizontales
            Block crossArm = location.clone().add(1, 0, 0).getBlock();
            if (random.nextInt(10) > 2) {
                crossArm.setType(Material.IRON_BARS);
            }
            
            Block crossArm2 = location.clone().add(-1, 0, 0).getBlock();
            if (random.nextInt(10) > 2) {
                crossArm2.setType(Material.IRON_BARS);
            }
        }
        
        /**
         * Genera distribuci√≥n secundaria entre estructuras.
         */
        private void generateSecondaryDistribution(Location hub, List<Location> structures, Random random) {
            // Conexiones entre cada par de estructuras
            for (int i = 0; i < structures.size(); i++) {
                for (int j = i + 1; j < structures.size(); j++) {
                    Location struct1 = structures.get(i);
                    Location struct2 = structures.get(j);
                    
                    List<Vec> secondaryPath = lineBetween(
                        struct1.clone().add(0, 2, 0).toVec(),
                        struct2.clone().add(0, 2, 0).toVec()
                    );
                    
                    for (Vec point : secondaryPath) {
                        if (random.nextInt(10) > 2) { // Menos confiables
                            Block cableBlock = point.toLocation().getBlock();
                            if (cableBlock.getType() == Material.AIR) {
                                cableBlock.setType(Material.IRON_BARS); // Cables secundarios
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Genera cables de datos y se√±ales.
         */
        private void generateDataCables(Location hub, List<Location> structures, Random random) {
            // Cables de fibra √≥ptica desde el centro de comando
            for (Location structure : structures) {
                List<Vec> dataPath = lineBetween(
                    hub.clone().add(0, 1, 0).toVec(), // Altura menor que los cables de potencia
                    structure.clone().add(0, 1, 0).toVec()
                );
                
                for (Vec point : dataPath) {
                    if (random.nextInt(10) > 1) {
                        Block cableBlock = point.toLocation().getBlock();
                        if (cableBlock.getType() == Material.AIR) {
                            cableBlock.setType(Material.IRON_CHAIN); // Cables de datos
                        }
                    }
                }
                
                // Cajas de uni√≥n de datos
                addDataJunctionBoxes(dataPath, random);
            }
        }
        
        /**
         * A√±ade cajas de uni√≥n para cables de datos.
         */
        private void addDataJunctionBoxes(List<Vec> dataPath, Random random) {
            for (int i = 0; i < dataPath.size(); i += 12) { // Cada 12 bloques
                if (random.nextInt(10) > 3) {
                    Location junctionPos = dataPath.get(i).toLocation();
                    
                    // Caja de uni√≥n
                    Block junctionBox = junctionPos.clone().add(0, 1, 0).getBlock();
                    junctionBox.setType(Material.OBSERVER); // Caja de conexiones
                    
                    // Montaje
                    Block mountBlock = junctionPos.getBlock();
                    mountBlock.setType(Material.IRON_BLOCK);
                }
            }
        }
        
        /**
         * A√±ade infraestructura de soporte para los cables.
         */
        private void addCableSupportInfrastructure(Location hub, List<Location> structures, Random random) {
            // Punto de recolecci√≥n central
            generateCableCollectionPoint(hub, random);
            
            // Terminales en cada estructura
            for (Location structure : structures) {
                generateStructureCableTerminal(structure, random);
            }
            
            // Estaciones de repetici√≥n para largas distancias
            addIntermediateCableStations(hub, structures, random);
        }
        
        /**
         * Genera el punto central de recolecci√≥n de cables.
         */
        private void generateCableCollectionPoint(Location hub, Random random) {
            // Panel de distribuci√≥n principal
            Block distributionPanel = hub.clone().add(0, 3, 2).getBlock();
            distributionPanel.setType(Material.OBSERVER);
            
            // Paneles de monitoreo del sistema el√©ctrico
            Block electricalPanel = hub.clone().add(1, 3, 2).getBlock();
            electricalPanel.setType(Material.REDSTONE_LAMP);
            
            // Rack de conexiones
            for (int y = 0; y < 3; y++) {
                Block rackBlock = hub.clone().add(0, y + 1, 3).getBlock();
                if (random.nextInt(10) > 1) {
                    rackBlock.setType(Material.IRON_BARS);
                }
            }
            
            // Interruptores de emergencia
            Block emergencyDisconnect = hub.clone().add(-1, 3, 2).getBlock();
            emergencyDisconnect.setType(Material.LEVER);
        }
        
        /**
         * Genera terminales de cable en cada estructura.
         */
        private void generateStructureCableTerminal(Location structure, Random random) {
            // Caja de terminales
            Block terminalBox = structure.clone().add(2, 2, 0).getBlock();
            terminalBox.setType(Material.OBSERVER);
            
            // Panel de control local
            Block localPanel = structure.clone().add(2, 1, 0).getBlock();
            localPanel.setType(Material.REDSTONE_LAMP);
            
            // Pararrayos
            Block groundingRod = structure.clone().add(2, 0, 0).getBlock();
            groundingRod.setType(Material.IRON_BARS);
        }
        
        /**
         * A√±ade estaciones intermedias de cables.
         */
        private void addIntermediateCableStations(Location hub, List<Location> structures, Random random) {
            // Para estructuras muy distantes, a√±adir estaciones de repetici√≥n
            for (Location structure : structures) {
                double distance = hub.distance(structure);
                
                if (distance > 30) { // Umbral de distancia
                    // Estaci√≥n de repetici√≥n en el punto medio
                    Location midpoint = hub.clone().add(
                        (structure.getX() - hub.getX()) / 2,
                        0,
                        (structure.getZ() - hub.getZ()) / 2
                    );
                    
                    generateCableRepeaterStation(midpoint, random);
                }
            }
        }
        
        /**
         * Genera una estaci√≥n repetidora de cables.
         */
        private void generateCableRepeaterStation(Location center, Random random) {
            // Caja de equipos de repetici√≥n
            Block repeaterBase = center.getBlock();
            repeaterBase.setType(Material.TUFF_BRICKS);
            
            Block repeaterUnit = center.clone().add(0, 1, 0).getBlock();
            repeaterUnit.setType(Material.OBSERVER);
            
            // Amplificadores de se√±al
            Block powerBooster = center.clone().add(0, 2, 0).getBlock();
            powerBooster.setType(Material.REDSTONE_LAMP);
            
            // Antena de repetici√≥n (peque√±a)
            Block antenna = center.clone().add(0, 3, 0).getBlock();
            if (random.nextInt(10) > 2) {
                antenna.setType(Material.IRON_BARS);
            }
        }
        
        /**
         * Genera l√≠neas de respaldo el√©ctrico.
         */
        private void generateBackupPowerLines(Location hub, List<Location> structures, Random random) {
            // L√≠neas de respaldo (algunas redundantes)
            for (Location structure : structures) {
                List<Vec> backupPath = lineBetween(
                    hub.clone().add(2, 0, 2).toVec(), // Ruta diferente
                    structure.clone().add(2, 0, 2).toVec()
                );
                
                for (Vec point : backupPath) {
                    if (random.nextInt(10) > 3) {
                        Block backupCable = point.toLocation().getBlock();
                        if (backupCable.getType() == Material.AIR) {
                            backupCable.setType(Material.COPPER_BLOCK); // Cables de respaldo
                        }
                    }
                }
            }
            
            // Fuentes de energ√≠a de respaldo
            addBackupPowerSources(hub, structures, random);
        }
        
        /**
         * A√±ade fuentes de energ√≠a de respaldo.
         */
        private void addBackupPowerSources(Location hub, List<Location> structures, Random random) {
            // Generadores de respaldo para estructuras cr√≠ticas
            for (Location structure : structures) {
                if (random.nextInt(10) > 6) { // 30% tienen generador de respaldo
                    Location backupPos = structure.clone().add(4, 0, 4);
                    
                    // Generador de combusti√≥n
                    Block generator = backupPos.getBlock();
                    generator.setType(Material.FURNACE);
                    
                    // Tanque de combustible
                    Block fuelTank = backupPos.clone().add(1, 0, 0).getBlock();
                    fuelTank.setType(Material.CAULDRON);
                    
                    // Bater√≠a de respaldo
                    Block batteryBank = backupPos.clone().add(0, 0, 1).getBlock();
                    batteryBank.setType(Material.REDSTONE_BLOCK);
                }
            }
        }
        
        /**
         * A√±ade da√±os espec√≠ficos a la red de cables.
         */
        private void addCableNetworkDamage(Location hub, List<Location> structures, Random random) {
            // Cortes principales de cables
            addMajorCableBreaks(hub, structures, random);
            
            // Equipos de conmutaci√≥n da√±ados
            addEquipmentFailures(hub, structures, random);
            
            // Da√±os por condiciones ambientales
            addEnvironmentalDamage(hub, structures, random);
        }
        
        /**
         * A√±ade cortes principales en cables.
         */
        private void addMajorCableBreaks(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                if (random.nextInt(10) < 3) { // 30% tienen cortes
                    // Punto de corte en el tronco principal
                    Location midpoint = hub.clone().add(
                        (structure.getX() - hub.getX()) / 2,
                        2,
                        (structure.getZ() - hub.getZ()) / 2
                    );
                    
                    // Generar corte
                    for (int x = -2; x <= 2; x++) {
                        for (int z = -2; z <= 2; z++) {
                            Block cableBlock = midpoint.clone().add(x, 0, z).getBlock();
                            if (cableBlock.getType() == Material.COPPER_GRATE || 
                                cableBlock.getType() == Material.IRON_BARS ||
                                cableBlock.getType() == Material.IRON_CHAIN) {
                                cableBlock.setType(Material.AIR);
                            }
                        }
                    }
                    
                    // Escombros cerca del corte
                    addCableDebris(midpoint, random);
                }
            }
        }
        
        /**
         * A√±ade escombros cerca de cortes de cable.
         */
        private void addCableDebris(Location center, Random random) {
            for (int i = 0; i < 6; i++) {
                int x = random.nextInt(8) - 4;
                int z = random.nextInt(8) - 4;
                
                Block debrisBlock = center.clone().add(x, -1, z).getBlock();
                if (debrisBlock.getType() == Material.AIR) {
                    Material[] debrisMaterials = {
                        Material.COPPER_BLOCK, Material.IRON_BLOCK,
                        Material.REDSTONE_BLOCK, Material.IRON_CHAIN
                    };
                    debrisBlock.setType(debrisMaterials[random.nextInt(debrisMaterials.length)]);
                }
            }
        }
        
        /**
         * A√±ade fallos de equipos en la red.
         */
        private void addEquipmentFailures(Location hub, List<Location> structures, Random random) {
            // Paneles de distribuci√≥n da√±ados
            if (random.nextInt(10) < 4) { // 40% del centro de comando
                Block failedPanel = hub.clone().add(0, 3, 2).getBlock();
                if (failedPanel.getType() == Material.OBSERVER) {
                    failedPanel.setType(Material.AIR);
                }
            }
            
            // Terminales individuales da√±ados
            for (Location structure : structures) {
                if (random.nextInt(10) < 3) { // 30% de estructuras
                    Block failedTerminal = structure.clone().add(2, 2, 0).getBlock();
                    if (failedTerminal.getType() == Material.OBSERVER) {
                        failedTerminal.setType(Material.AIR);
                    }
                }
            }
        }
        
        /**
         * A√±ade da√±os por condiciones ambientales.
         */
        private void addEnvironmentalDamage(Location hub, List<Location> structures, Random random) {
            // Acumulaci√≥n de polvo en equipos
            addDustAccumulation(hub, structures, random);
            
            // Da√±os por temperatura
            addThermalDamage(hub, structures, random);
            
            // Cables rotos por impactos
            addPhysicalDamage(hub, structures, random);
        }
        
        /**
         * A√±ade acumulaci√≥n de polvo lunar.
         */
        private void addDustAccumulation(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                for (int i = 0; i < 3; i++) {
                    int x = random.nextInt(6) - 3;
                    int z = random.nextInt(6) - 3;
                    
                    Block dustBlock = structure.clone().add(x, 0, z).getBlock();
                    if (dustBlock.getType() == Material.AIR) {
                        dustBlock.setType(Material.WHITE_CONCRETE_POWDER); // Polvo lunar
                    }
                }
            }
        }
        
        /**
         * A√±ade da√±os t√©rmicos por las variaciones extremas de temperatura en la Luna.
         */
        private void addThermalDamage(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                if (random.nextInt(10) < 2) { // 20% de estructuras
                    Block thermalDamage = structure.clone().add(1, 1, 1).getBlock();
                    thermalDamage.setType(Material.BLACKSTONE);
                }
            }
        }
        
        /**
         * A√±ade da√±os f√≠sicos por impactos y desastres.
         */
        private void addPhysicalDamage(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                if (random.nextInt(10) < 2) { // 20% de estructuras
                    // Cable roto y exposto
                    int x = random.nextInt(4) - 2;
                    int z = random.nextInt(4) - 2;
                    
                    Block damageBlock = structure.clone().add(x, 2, z).getBlock();
                    if (damageBlock.getType() == Material.IRON_BARS || damageBlock.getType() == Material.IRON_CHAIN) {
                        damageBlock.setType(Material.AIR);
                    }
                }
            }
        }
        
        /**
         * Construye caminos de acceso entre estructuras con materiales lunares.
         */
        private void buildAccessRoads(Location hub, List<Location> structures, Random random) {
            // Red de caminos principales
            for (Location structure : structures) {
                buildMainRoad(hub, structure, random);
            }
            
            // Caminos secundarios entre estructuras
            buildConnectingRoads(structures, random);
            
            // Puntos de referencia y se√±alizacion
            addRoadInfrastructure(hub, structures, random);
            
            // Da√±os en la superficie lunar
            addRoadDamage(hub, structures, random);
        }
        
        /**
         * Construye un camino principal desde el centro de comando a una estructura.
         */
        private void buildMainRoad(Location start, Location end, Random random) {
            int roadWidth = 3;
            List<Vec> roadPath = lineBetween(start.toVec(), end.toVec());
            
            for (Vec pathPoint : roadPath) {
                // Crear el ancho del camino
                for (int offset = -1; offset <= 1; offset++) {
                    Vec direction = end.toVec().subtract(start.toVec()).normalize();
                    Vec perpendicular = new Vec(-direction.getZ(), 0, direction.getX());
                    
                    Location roadBlock = pathPoint.toLocation().add(perpendicular.multiply(offset));
                    Block block = roadBlock.getBlock();
                    
                    if (random.nextInt(10) > 1) {
                        block.setType(Material.TUFF); // Regolito lunar procesado
                    }
                }
            }
        }
        
        /**
         * Construye caminos conectores entre estructuras cercanas.
         */
        private void buildConnectingRoads(List<Location> structures, Random random) {
            int secondaryRoadWidth = 2;
            
            for (int i = 0; i < structures.size(); i++) {
                for (int j = i + 1; j < structures.size(); j++) {
                    if (random.nextInt(10) > 5) { // Solo algunos caminos secundarios
                        Location struct1 = structures.get(i);
                        Location struct2 = structures.get(j);
                        
                        List<Vec> roadPath = lineBetween(struct1.toVec(), struct2.toVec());
                        
                        for (Vec pathPoint : roadPath) {
                            for (int offset = -1; offset <= 1; offset++) {
                                Vec direction = struct2.toVec().subtract(struct1.toVec()).normalize();
                                Vec perpendicular = new Vec(-direction.getZ(), 0, direction.getX());
                                
                                Location roadBlock = pathPoint.toLocation().add(perpendicular.multiply(offset));
                                Block block = roadBlock.getBlock();
                                
                                if (random.nextInt(10) > 2) {
                                    block.setType(Material.COBBLESTONE); // Camino m√°s simple
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade se√±alizaci√≥n y marcadores de camino.
         */
        private void addRoadInfrastructure(Location hub, List<Location> structures, Random random) {
            // Se√±ales direccionales
            addDirectionalSigns(hub, structures, random);
            
            // Luces de camino
            addRoadLighting(hub, structures, random);
            
            // Barreras de seguridad
            addRoadSafety(hub, structures, random);
        }
        
        /**
         * A√±ade se√±ales direccionales.
         */
        private void addDirectionalSigns(Location hub, List<Location> structures, Random random) {
            int signCount = 0;
            
            for (Location structure : structures) {
                if (random.nextInt(10) > 3) { // 60% de estructuras tienen se√±ales
                    Vec direction = structure.toVec().subtract(hub.toVec()).normalize();
                    Location signPos = hub.clone().add(direction.multiply(5)); // 5 bloques del hub
                    
                    Block signBlock = signPos.clone().add(0, 2, 0).getBlock();
                    signBlock.setType(Material.OAK_SIGN);
                    
                    // Poste de la se√±al
                    Block postBlock = signPos.clone().add(0, 1, 0).getBlock();
                    postBlock.setType(Material.IRON_BARS);
                    
                    signCount++;
                }
            }
        }
        
        /**
         * A√±ade iluminaci√≥n a lo largo de los caminos.
         */
        private void addRoadLighting(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                List<Vec> roadPath = lineBetween(hub.toVec(), structure.toVec());
                
                for (int i = 0; i < roadPath.size(); i += 15) { // Cada 15 bloques
                    if (random.nextInt(10) > 3) { // No todas las luces funcionan
                        Location lightPos = roadPath.get(i).toLocation();
                        
                        // Poste de luz
                        for (int y = 0; y < 4; y++) {
                            Block poleBlock = lightPos.clone().add(2, y, 0).getBlock();
                            if (random.nextInt(10) > 1) {
                                poleBlock.setType(Material.IRON_BARS);
                            }
                        }
                        
                        // Luz al tope
                        Block lightBlock = lightPos.clone().add(2, 4, 0).getBlock();
                        if (random.nextBoolean()) {
                            lightBlock.setType(Material.SOUL_LANTERN); // Algunas a√∫n funcionan
                        } else {
                            lightBlock.setType(Material.REDSTONE_TORCH);
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade elementos de seguridad vial.
         */
        private void addRoadSafety(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                // Barreras de protecci√≥n
                if (random.nextInt(10) > 4) {
                    Block barrier1 = structure.clone().add(-2, 1, -2).getBlock();
                    barrier1.setType(Material.IRON_BARS);
                    
                    Block barrier2 = structure.clone().add(2, 1, -2).getBlock();
                    barrier2.setType(Material.IRON_BARS);
                }
                
                // Cajas de emergencia
                if (random.nextInt(10) > 6) {
                    Block emergencyBox = structure.clone().add(0, 1, -4).getBlock();
                    emergencyBox.setType(Material.CHEST);
                    fill(emergencyBox,
                            new ArrayList<>(Arrays.asList(
                                new LootItem(Material.FIRE_CHARGE, 3),
                                new LootItem(Material.WATER_BUCKET, 1),
                                spaceGlass()
                            )));
                }
            }
        }
        
        /**
         * A√±ade da√±os espec√≠ficos al terreno lunar.
         */
        private void addRoadDamage(Location hub, List<Location> structures, Random random) {
            // Grietas en la superficie
            addDamagedRoadSections(hub, structures, random);
            
            // Veh√≠culos abandonados
            addAbandonedVehicles(hub, structures, random);
            
            // Escombros en la carretera
            addRoadDebris(hub, structures, random);
        }
        
        /**
         * A√±ade secciones da√±adas en los caminos.
         */
        private void addDamagedRoadSections(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                List<Vec> roadPath = lineBetween(hub.toVec(), structure.toVec());
                
                for (int i = 0; i < roadPath.size(); i += 20) {
                    if (random.nextInt(10) < 3) { // 30% tienen da√±os
                        // Zona da√±ada
                        for (int j = 0; j < 5 && (i + j) < roadPath.size(); j++) {
                            Location damagePos = roadPath.get(i + j).toLocation();
                            
                            for (int offset = -1; offset <= 1; offset++) {
                                Block roadBlock = damagePos.clone().add(offset, 0, 0).getBlock();
                                if (roadBlock.getType() == Material.TUFF || roadBlock.getType() == Material.COBBLESTONE) {
                                    roadBlock.setType(Material.WHITE_CONCRETE_POWDER); // Polvo lunar
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade veh√≠culos lunares abandonados.
         */
        private void addAbandonedVehicles(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                if (random.nextInt(10) < 2) { // 20% tienen veh√≠culo abandonado
                    int x = random.nextInt(10) - 5;
                    int z = random.nextInt(10) - 5;
                    
                    Location vehiclePos = structure.clone().add(x, 0, z);
                    generateAbandonedVehicle(vehiclePos, random);
                }
            }
        }
        
        /**
         * Genera un veh√≠culo lunar abandonado.
         */
        private void generateAbandonedVehicle(Location center, Random random) {
            // Base del veh√≠culo lunar
            Cuboid vehicleArea = cuboid(center, 2, 1, 3);
            
            for (Block block : vehicleArea.getBlocks()) {
                if (random.nextInt(10) > 3) { // Veh√≠culo muy da√±ado
                    block.setType(Material.IRON_BLOCK);
                }
            }
            
            // Contenido del veh√≠culo
            Block contentsBlock = center.clone().add(0, 1, 0).getBlock();
            contentsBlock.setType(Material.CHEST);
            fill(contentsBlock,
                    new ArrayList<>(Arrays.asList(
                        new LootItem(Material.COOKED_BEEF, 3),
                        new LootItem(Material.WATER_BUCKET, 1),
                        new LootItem(Material.IRON_INGOT, 2),
                        new LootItem(Material.COMPASS, 1)
                    )));
        }
        
        /**
         * A√±ade escombros en los caminos.
         */
        private void addRoadDebris(Location hub, List<Location> structures, Random random) {
            for (Location structure : structures) {
                List<Vec> roadPath = lineBetween(hub.toVec(), structure.toVec());
                
                for (int i = 0; i < roadPath.size(); i += 8) { // Cada 8 bloques
                    if (random.nextInt(10) < 3) {
                        Location debrisPos = roadPath.get(i).toLocation();
                        
                        // Escombros aleatorios
                        int offset = random.nextInt(4) - 2;
                        Block debrisBlock = debrisPos.clone().add(offset, 1, offset).getBlock();
                        if (debrisBlock.getType() == Material.AIR) {
                            Material[] debrisTypes = {
                                Material.IRON_BLOCK, Material.COPPER_BLOCK,
                                Material.CAULDRON, Material.LEVER,
                                Material.REDSTONE_BLOCK, Material.COAL_BLOCK
                            };
                            debrisBlock.setType(debrisTypes[random.nextInt(debrisTypes.length)]);
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade detalles ambientales y elementos narrativos.
         */
        private void addEnvironmentalDetails(Location center, Random random) {
            // Restos de actividad humana
            addPersonalBelongings(center, random);
            
            // Marcas de trabajo
            addWorkAreas(center, random);
            
            // Evidencias de plan de evacuaci√≥n
            addEmergencyEquipmentCaches(center, random);
            
            // Marcas de contacto con Earth
            addCommunicationAttempts(center, random);
            
            // Evidencias de prognosis de supervivencia
            addEvacuationEvidence(center, random);
            
            // Restos de actividad de emergencia
            addEnvironmentalHazards(center, random);
        }
        
        /**
         * A√±ade pertenencias personales abandonadas.
         */
        private void addPersonalBelongings(Location center, Random random) {
            for (int i = 0; i < 15; i++) {
                int x = random.nextInt(60) - 30;
                int z = random.nextInt(60) - 30;
                
                if (Math.sqrt(x * x + z * z) > 10) { // No muy cerca del centro
                    Block belongingBlock = center.clone().add(x, 1, z).getBlock();
                    if (belongingBlock.getType() == Material.AIR && random.nextInt(3) == 0) {
                        belongingBlock.setType(Material.CHEST);
                        
                        ArrayList<LootItem> personalItems = new ArrayList<>();
                        personalItems.add(new LootItem(Material.LEATHER_BOOTS));
                        personalItems.add(new LootItem(Material.IRON_HELMET));
                        personalItems.add(new LootItem(Material.BOOK));
                        personalItems.add(new LootItem(Material.CLOCK));
                        personalItems.add(new LootItem(Material.COMPASS));
                        personalItems.add(new LootItem(Material.MAP));
                        personalItems.add(new LootItem(Material.COOKED_BEEF, random.nextInt(3) + 1));
                        personalItems.add(new LootItem(Material.WATER_BUCKET));
                        personalItems.add(new LootItem(Material.TORCH, random.nextInt(8) + 1));
                        
                        ArrayList<LootItem> selectedItems = new ArrayList<>();
                        for (int j = 0; j < random.nextInt(2) + 2; j++) {
                            selectedItems.add(personalItems.get(random.nextInt(personalItems.size())));
                        }
                        
                        fill(belongingBlock, selectedItems);
                    }
                }
            }
        }
        
        /**
         * A√±ade √°reas de trabajo y evidencias de labor.
         */
        private void addWorkAreas(Location center, Random random) {
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(40) - 20;
                int z = random.nextInt(40) - 20;
                
                Location workAreaPos = center.clone().add(x, 0, z);
                generateWorkStation(workAreaPos, random);
            }
        }
        
        /**
         * Genera una estaci√≥n de trabajo.
         */
        private void generateWorkStation(Location center, Random random) {
            // Mesa de trabajo
            Block workTable = center.clone().add(0, 1, 0).getBlock();
            workTable.setType(Material.CRAFTING_TABLE);
            
            // Herramientas
            Block toolChest = center.clone().add(1, 1, 0).getBlock();
            toolChest.setType(Material.CHEST);
            fill(toolChest,
                    new ArrayList<>(Arrays.asList(
                        new LootItem(Material.IRON_PICKAXE, 1),
                        new LootItem(Material.IRON_SHOVEL, 1),
                        new LootItem(Material.SHEARS, 1),
                        new LootItem(Material.FLINT_AND_STEEL, 1),
                        new LootItem(Material.REDSTONE, 5)
                    )));
            
            // Equipo espec√≠fico de la estaci√≥n
            for (int i = 0; i < 3; i++) {
                int offsetX = random.nextInt(3) - 1;
                int offsetZ = random.nextInt(3) - 1;
                
                Block toolBlock = center.clone().add(offsetX, 1, offsetZ).getBlock();
                if (toolBlock.getType() == Material.AIR) {
                    Material[] tools = {
                        Material.LEVER, Material.HOPPER, Material.REDSTONE_BLOCK,
                        Material.IRON_BLOCK, Material.COPPER_BLOCK
                    };
                    toolBlock.setType(tools[random.nextInt(tools.length)]);
                }
            }
        }
        
        /**
         * A√±ade cach√©s de equipamiento de emergencia.
         */
        private void addEmergencyEquipmentCaches(Location center, Random random) {
            for (int i = 0; i < 5; i++) {
                int angle = i * 72; // Distribuidos equitativamente
                double radians = Math.toRadians(angle);
                int x = (int)(Math.cos(radians) * 25);
                int z = (int)(Math.sin(radians) * 25);
                
                if (random.nextInt(10) > 3) {
                    Location cachePos = center.clone().add(x, 0, z);
                    generateEmergencyCache(cachePos, random);
                }
            }
        }
        
        /**
         * Genera una cach√© de emergencia.
         */
        private void generateEmergencyCache(Location center, Random random) {
            // Contenedor principal de la cach√©
            Block cacheContainer = center.clone().add(0, 1, 0).getBlock();
            cacheContainer.setType(Material.ENDER_CHEST);
            
            // Marcador de ubicaci√≥n
            Block markerBlock = center.clone().add(0, 2, 0).getBlock();
            markerBlock.setType(Material.REDSTONE_TORCH);
            
            // Protecci√≥n b√°sica
            Block barrierBlock = center.clone().add(1, 1, 0).getBlock();
            barrierBlock.setType(Material.IRON_BARS);
        }
        
        /**
         * A√±ade evidencias de intentos de comunicaci√≥n con Earth.
         */
        private void addCommunicationAttempts(Location center, Random random) {
            for (int i = 0; i < 4; i++) {
                int x = random.nextInt(50) - 25;
                int z = random.nextInt(50) - 25;
                
                if (random.nextInt(10) > 6) {
                    Location commPos = center.clone().add(x, 0, z);
                    generateCommunicationEvidence(commPos, random);
                }
            }
        }
        
        /**
         * Genera evidencias de comunicaci√≥n.
         */
        private void generateCommunicationEvidence(Location center, Random random) {
            // Equipo de comunicaciones abandonado
            Block commDevice = center.clone().add(0, 1, 0).getBlock();
            commDevice.setType(Material.NOTE_BLOCK);
            
            // Antena improvisada
            for (int y = 2; y <= 4; y++) {
                Block antennaBlock = center.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 2) {
                    antennaBlock.setType(Material.IRON_BARS);
                }
            }
            
            // Fuente de energ√≠a
            Block powerBlock = center.clone().add(1, 1, 0).getBlock();
            powerBlock.setType(Material.REDSTONE_BLOCK);
        }
        
        /**
         * A√±ade evidencias del plan de evacuaci√≥n.
         */
        private void addEvacuationEvidence(Location center, Random random) {
            // Equipo de supervivencia empacado
            addPackedSupplies(center, random);
            
            // Marcadores de ruta de evacuaci√≥n
            addEvacuationRouteMarkers(center, random);
            
            // Equipo abandonado en v√≠a de escape
            addAbandonedEvacuationEquipment(center, random);
        }
        
        /**
         * A√±ade suministros empacados para evacuaci√≥n.
         */
        private void addPackedSupplies(Location center, Random random) {
            for (int i = 0; i < 6; i++) {
                int x = random.nextInt(30) - 15;
                int z = random.nextInt(30) - 15;
                
                if (random.nextInt(10) > 5) {
                    Block suppliesBlock = center.clone().add(x, 1, z).getBlock();
                    if (suppliesBlock.getType() == Material.AIR) {
                        suppliesBlock.setType(Material.CHEST);
                        fill(suppliesBlock,
                                new ArrayList<>(Arrays.asList(
                                    new LootItem(Material.COOKED_BEEF, 8),
                                    new LootItem(Material.WATER_BUCKET, 2),
                                    new LootItem(Material.GOLDEN_APPLE, 1),
                                    spaceGlass(),
                                    new LootItem(Material.IRON_INGOT, 3)
                                )));
                    }
                }
            }
        }
        
        /**
         * A√±ade marcadores de ruta de evacuaci√≥n.
         */
        private void addEvacuationRouteMarkers(Location center, Random random) {
            int[] routeAngles = {45, 135, 225, 315}; // Rutas diagonales
            
            for (int angle : routeAngles) {
                double radians = Math.toRadians(angle);
                
                for (int distance = 10; distance <= 30; distance += 10) {
                    int x = (int)(Math.cos(radians) * distance);
                    int z = (int)(Math.sin(radians) * distance);
                    
                    if (random.nextInt(10) > 4) {
                        Block markerBlock = center.clone().add(x, 2, z).getBlock();
                        if (markerBlock.getType() == Material.AIR) {
                            markerBlock.setType(Material.REDSTONE_TORCH);
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade equipo de evacuaci√≥n abandonado.
         */
        private void addAbandonedEvacuationEquipment(Location center, Random random) {
            for (int i = 0; i < 8; i++) {
                int x = random.nextInt(40) - 20;
                int z = random.nextInt(40) - 20;
                
                if (random.nextInt(10) > 6) {
                    Block equipmentBlock = center.clone().add(x, 1, z).getBlock();
                    if (equipmentBlock.getType() == Material.AIR) {
                        equipmentBlock.setType(Material.CHEST);
                        
                        ArrayList<LootItem> evacuationEquipment = new ArrayList<>();
                        evacuationEquipment.add(new LootItem(Material.LEATHER_CHESTPLATE));
                        evacuationEquipment.add(new LootItem(Material.IRON_HELMET));
                        evacuationEquipment.add(new LootItem(Material.ENDER_PEARL, random.nextInt(3) + 1));
                        evacuationEquipment.add(new LootItem(Material.COMPASS));
                        evacuationEquipment.add(new LootItem(Material.SPYGLASS));
                        evacuationEquipment.add(new LootItem(Material.FIREWORK_ROCKET, random.nextInt(5) + 1));
                        
                        ArrayList<LootItem> selectedItems = new ArrayList<>();
                        for (int j = 0; j < random.nextInt(2) + 1; j++) {
                            selectedItems.add(evacuationEquipment.get(random.nextInt(evacuationEquipment.size())));
                        }
                        
                        fill(equipmentBlock, selectedItems);
                    }
                }
            }
        }
        
        /**
         * A√±ade indicadores de peligros ambientales.
         */
        private void addEnvironmentalHazards(Location center, Random random) {
            // Marcadores de radiaci√≥n
            addRadiationWarnings(center, random);
            
            // Indicadores de inestabilidad estructural
            addStructuralInstabilityIndicators(center, random);
            
            // Se√±ales de peligros atmosf√©ricos
            addAtmosphericHazardMarkers(center, random);
        }
        
        /**
         * A√±ade advertencias de radiaci√≥n.
         */
        private void addRadiationWarnings(Location center, Random random) {
            for (int i = 0; i < 6; i++) {
                int x = random.nextInt(50) - 25;
                int z = random.nextInt(50) - 25;
                
                if (random.nextInt(10) > 7) {
                    Location warningPos = center.clone().add(x, 0, z);
                    
                    // Se√±al de advertencia
                    Block warningBlock = warningPos.clone().add(0, 1, 0).getBlock();
                    warningBlock.setType(Material.OAK_SIGN);
                    
                    // Poste de la se√±al
                    Block postBlock = warningPos.getBlock();
                    postBlock.setType(Material.IRON_BARS);
                    
                    // Marcas de contaminaci√≥n
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            if (random.nextInt(10) < 3) {
                                Block contamBlock = warningPos.clone().add(dx, 0, dz).getBlock();
                                if (contamBlock.isNaturalSurface()) {
                                    contamBlock.setType(Material.YELLOW_STAINED_GLASS);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A√±ade indicadores de inestabilidad estructural.
         */
        private void addStructuralInstabilityIndicators(Location center, Random random) {
            for (int i = 0; i < 10; i++) {
                int x = random.nextInt(60) - 30;
                int z = random.nextInt(60) - 30;
                
                if (random.nextInt(10) > 6) {
                    Location instabilityPos = center.clone().add(x, 0, z);
                    
                    // Grietas en el terreno
                    Block crackBlock = instabilityPos.getBlock();
                    if (crackBlock.isNaturalSurface()) {
                        crackBlock.setType(Material.COBBLESTONE);
                    }
                    
                    // Se√±alizaci√≥n de peligro
                    if (random.nextBoolean()) {
                        Block supportBlock = instabilityPos.clone().add(0, 1, 0).getBlock();
                        supportBlock.setType(Material.IRON_BARS);
                    }
                }
            }
        }
        
        /**
         * A√±ade marcadores de peligros atmosf√©ricos.
         */
        private void addAtmosphericHazardMarkers(Location center, Random random) {
            for (int i = 0; i < 4; i++) {
                int x = random.nextInt(40) - 20;
                int z = random.nextInt(40) - 20;
                
                if (random.nextInt(10) > 7) {
                    Location monitorPos = center.clone().add(x, 0, z);
                    
                    // Monitor atmosf√©rico
                    Block monitorBlock = monitorPos.clone().add(0, 1, 0).getBlock();
                    monitorBlock.setType(Material.OBSERVER);
                    
                    // Luz de alerta
                    Block beaconBlock = monitorPos.clone().add(0, 3, 0).getBlock();
                    beaconBlock.setType(Material.REDSTONE_LAMP);
                    
                    // Sensores de aire
                    for (int y = 2; y < 3; y++) {
                        Block sensorBlock = monitorPos.clone().add(1, y, 0).getBlock();
                        sensorBlock.setType(Material.TARGET);
                    }
                }
            }
        }
        
        /**
         * Obtiene el bot√≠n principal del tesoro del centro de comando.
         */
        private List<LootItem> getMainTreasureLoot(Random random) {
            List<LootItem> loot = new ArrayList<>();
            
            // Materiales raros y recursos
            if (chance(lootRandom, 60)) {
                loot.add(new LootItem(Material.DIAMOND,
                    GenerationRandom.betweenInclusive(lootRandom, 2, 5)));
            }
            
            if (chance(lootRandom, 40)) {
                loot.add(new LootItem(Material.EMERALD,
                    GenerationRandom.betweenInclusive(lootRandom, 1, 3)));
            }
            
            if (chance(lootRandom, 80)) {
                loot.add(new LootItem(Material.COPPER_INGOT,
                    GenerationRandom.betweenInclusive(lootRandom, 8, 16)));
            }
            
            if (chance(lootRandom, 60)) {
                loot.add(new LootItem(Material.RAW_COPPER,
                    GenerationRandom.betweenInclusive(lootRandom, 5, 12)));
            }
            
            // Equipamiento avanzado
            if (chance(lootRandom, 30)) {
                loot.add(new LootItem(Material.IRON_INGOT,
                    GenerationRandom.betweenInclusive(lootRandom, 6, 10)));
            }
            
            // Elementos especiales y tecnol√≥gicos
            if (chance(lootRandom, 50)) {
                LootItem energyCore = new LootItem(Material.REDSTONE_BLOCK);
                energyCore = nameAndLore(energyCore,
                        ChatColor.AQUA + "Portable Energy Core",
                        ChatColor.GRAY + "Emergency power source",
                        ChatColor.GRAY + "for escape vehicles");
                loot.add(energyCore);
            }
            
            if (chance(lootRandom, 40)) {
                LootItem commDevice = new LootItem(Material.RECOVERY_COMPASS);
                commDevice = nameAndLore(commDevice,
                        ChatColor.YELLOW + "Long-Range Communicator",
                        ChatColor.GRAY + "For contacting Earth stations",
                        ChatColor.GRAY + "Found in command center");
                loot.add(commDevice);
            }
            
            // Objetos especiales y arcos
            if (chance(lootRandom, 15))
                loot.add(specialItem(3));
            
            if (chance(lootRandom, 25)) {
                loot.add(bowItem());
            }
            
            // Suministros de supervivencia
            if (chance(lootRandom, 70)) {
                loot.add(new LootItem(Material.GOLDEN_APPLE,
                    GenerationRandom.betweenInclusive(lootRandom, 2, 4)));
            }
            
            if (chance(lootRandom, 50)) {
                loot.add(new LootItem(Material.EXPERIENCE_BOTTLE,
                    GenerationRandom.betweenInclusive(lootRandom, 5, 10)));
            }
            
            return loot;
        }
        
        /**
         * Obtiene bot√≠n secundario espec√≠fico por estructura.
         */
        private List<LootItem> getSecondaryLoot(StructureType structureType, Random random) {
            List<LootItem> loot = new ArrayList<>();
            
            switch (structureType) {
                case BATTERY_COMPLEX -> {
                    // Materiales de reparaci√≥n de bater√≠as de cobre
                    if (chance(lootRandom, 60)) {
                        loot.add(new LootItem(Material.COPPER_BLOCK,
                            GenerationRandom.betweenInclusive(lootRandom, 2, 4)));
                    }
                    
                    if (chance(lootRandom, 40)) {
                        loot.add(new LootItem(Material.REDSTONE,
                            GenerationRandom.betweenInclusive(lootRandom, 8, 15)));
                    }
                    
                }
                case PROCESSING_PLANT -> {
                    if (chance(lootRandom, 50)) {
                        loot.add(new LootItem(Material.IRON_INGOT,
                            GenerationRandom.betweenInclusive(lootRandom, 3, 6)));
                    }
                    
                    if (chance(lootRandom, 30)) {
                        loot.add(new LootItem(Material.COAL,
                            GenerationRandom.betweenInclusive(lootRandom, 5, 10)));
                    }
                }
                
                case LAUNCH_PLATFORM -> {
                    if (chance(lootRandom, 40)) {
                        loot.add(new LootItem(Material.IRON_BLOCK,
                            GenerationRandom.betweenInclusive(lootRandom, 1, 3)));
                    }
                    
                    // Herramientas de emergencia
                    if (chance(lootRandom, 20)) {
                        loot.add(new LootItem(Material.DIAMOND_PICKAXE));
                    }
                }
                default -> {
                }
            }
            
            // Bot√≠n com√∫n a todas las estructuras
            if (chance(lootRandom, 30)) {
                loot.add(new LootItem(Material.IRON_INGOT,
                    GenerationRandom.betweenInclusive(lootRandom, 1, 3)));
            }
            
            if (chance(lootRandom, 20)) {
                loot.add(new LootItem(Material.COAL,
                    GenerationRandom.betweenInclusive(lootRandom, 3, 6)));
            }
            
            return loot;
        }
        
        /**
         * Crea libros interactivos con la historia del base y opciones de escape.
         */
        private List<LootItem> createStoryBooks(Random random) {
            List<LootItem> books = new ArrayList<>();
            
            // Libro principal con instrucciones de escape
            books.add(createEvacuationProtocolBook());
            
            // Libros adicionales con el plot story
            if (chance(lootRandom, 80)) {
                books.add(createPersonalDiaryBook(random));
            }
            
            if (chance(lootRandom, 60)) {
                books.add(createTechnicalManualBook());
            }
            
            if (chance(lootRandom, 70)) {
                books.add(createFinalTransmissionBook());
            }
            
            return books;
        }
        
        /**
         * Crea el libro principal con el protocolo de evacuaci√≥n.
         */
        private LootItem createEvacuationProtocolBook() {
            LootItem book = new LootItem(Material.WRITTEN_BOOK);
            BookDraft meta = book.book();
            
            meta.setTitle(ChatColor.RED + "Emergency Evacuation Protocol");
            meta.setAuthor(ChatColor.GRAY + "Commander Sarah Chen");
            
            String page1 = ChatColor.DARK_RED + "EMERGENCY PROTOCOL\n" +
                        ChatColor.DARK_RED + "Classification: URGENT\n\n" +
                        ChatColor.BLACK + "All personnel report to assigned stations immediately.\n\n" +
                        ChatColor.DARK_BLUE + "Phase 1: Power Generation\n" +
                        ChatColor.BLACK + "- Activate all battery units\n" +
                        "- Redirect power from life support\n" +
                        "- Target: 50,000 energy units minimum";
            
            String page2 = ChatColor.DARK_BLUE + "Phase 2: Communication\n" +
                        ChatColor.BLACK + "- Align parabolic antenna to Earth\n" +
                        "- Send distress beacon on all frequencies\n" +
                        "- Coordinate: 34.0522\u00b0N, 118.2437\u00b0W\n\n" +
                        ChatColor.DARK_BLUE + "Phase 3: Fuel Processing\n" +
                        ChatColor.BLACK + "- Convert all available moon ore\n" +
                        "- Priority: Liquid oxygen production\n" +
                        "- Estimated yield: 2,400 liters";
            
            String page3 = ChatColor.DARK_BLUE + "Phase 4: Launch Preparation\n" +
                        ChatColor.BLACK + "- Complete platform assembly\n" +
                        "- Load essential personnel only\n" +
                        "- Maximum capacity: 12 people\n\n" +
                        ChatColor.DARK_RED + "WARNING:\n" +
                        ChatColor.BLACK + "Earth communication lost for 47 days. " +
                        "Oxygen reserves critically low. This may be our only chance.";
            
            String page4 = ChatColor.DARK_BLUE + "Emergency Contacts:\n" +
                        ChatColor.BLACK + "Houston Control: 144.525 MHz\n" +
                        "ESA Backup: 145.800 MHz\n" +
                        "Emergency Beacon: 406.025 MHz\n\n" +
                        ChatColor.GOLD + "\"We came here as explorers.\n" +
                        "We leave as survivors.\"\n\n" +
                        ChatColor.GRAY + "- Commander Chen\n" +
                        "Sol Date 2157.034";
            
            meta.addPage(page1, page2, page3, page4);
            book.book(meta);
            
            return nameAndLore(book,
                    ChatColor.RED + "Emergency Evacuation Protocol",
                    ChatColor.GRAY + "Official command documentation",
                    ChatColor.GRAY + "for lunar base evacuation", "",
                    ChatColor.YELLOW + "Contains critical procedures");
        }
        
        /**
         * Crea un diario personal con informaci√≥n sobre la colonia.
         */
        private LootItem createPersonalDiaryBook(Random random) {
            LootItem book = new LootItem(Material.WRITTEN_BOOK);
            BookDraft meta = book.book();
            
            String[] names = {"Dr. Alex Morgan", "Engineer Li Wei", "Botanist Maria Santos", "Pilot Jake Rodriguez"};
            String author = names[random.nextInt(names.length)];
            
            meta.setTitle(ChatColor.BLUE + "Personal Log - Day 847");
            meta.setAuthor(ChatColor.GRAY + author);
            
            String page1 = ChatColor.DARK_BLUE + "Personal Log Entry\n" +
                        ChatColor.DARK_BLUE + "Sol Date 2157.032\n\n" +
                        ChatColor.BLACK + "It's been three weeks since we lost contact with Earth. " +
                        "The communication array keeps showing the same empty static.\n\n" +
                        "Commander Chen called another emergency meeting today. " +
                        "I can see the worry in everyone's eyes, though we try to stay positive.";
            
            String page2 = ChatColor.BLACK + "The battery complex is running at maximum capacity, " +
                        "but we're burning through power faster than anticipated. " +
                        "The processing plant is working overtime to convert moon ore into fuel.\n\n" +
                        "Dr. Kim thinks we can make enough for a single launch attempt. " +
                        ChatColor.DARK_RED + "Just one chance" + ChatColor.BLACK + " to get home.";
            
            String page3 = ChatColor.BLACK + "I keep thinking about Earth. The blue skies, the feeling of rain, " +
                        "the sound of birds singing. Here, there's only the endless gray landscape " +
                        "and the haunting silence.\n\n" +
                        "The launch platform construction is behind schedule. " +
                        "Marcus injured his hand working on the gantry supports. " +
                        "We can't afford any more delays.";
            
            String page4 = ChatColor.BLACK + "If anyone finds this log, know that we never gave up hope. " +
                        "We built something incredible here - a testament to human ingenuity " +
                        "and determination.\n\n" +
                        ChatColor.DARK_BLUE + "The stars may have brought us here,\n" +
                        "but Earth calls us home.\n\n" +
                        ChatColor.GRAY + "- " + author + "\n" +
                        "Luna Base Alpha";
            
            meta.addPage(page1, page2, page3, page4);
            book.book(meta);
            
            return nameAndLore(book,
                    ChatColor.BLUE + "Personal Diary - Day 847",
                    ChatColor.GRAY + "Personal account of " + author,
                    ChatColor.GRAY + "during the evacuation crisis", "",
                    ChatColor.YELLOW + "Intimate perspective on events");
        }
        
        /**
         * Crea un manual t√©cnico con informaci√≥n cient√≠fica.
         */
        private LootItem createTechnicalManualBook() {
            LootItem book = new LootItem(Material.WRITTEN_BOOK);
            BookDraft meta = book.book();
            
            meta.setTitle(ChatColor.GREEN + "Deep Space Communication Manual");
            meta.setAuthor(ChatColor.GRAY + "Dr. Elena Vasquez");
            
            String page1 = ChatColor.DARK_GREEN + "COMMUNICATION SYSTEMS\n" +
                        ChatColor.DARK_GREEN + "Technical Manual v3.7\n\n" +
                        ChatColor.BLACK + "The parabolic antenna array is our primary link to Earth-based " +
                        "stations. Proper alignment is critical for signal integrity.\n\n" +
                        ChatColor.DARK_BLUE + "Antenna Specifications:\n" +
                        ChatColor.BLACK + "- Diameter: 25 meters\n" +
                        "- Frequency: 2.4-8.4 GHz\n" +
                        "- Max Range: 384,400 km";
            
            String page2 = ChatColor.DARK_BLUE + "Alignment Procedure:\n" +
                        ChatColor.BLACK + "1. Calculate Earth position using lunar ephemeris tables\n" +
                        "2. Adjust azimuth motors to target coordinates\n" +
                        "3. Fine-tune elevation using signal strength\n" +
                        "4. Lock tracking motors once signal acquired\n\n" +
                        ChatColor.DARK_RED + "Warning: " + ChatColor.BLACK + 
                        "Antenna requires 2,400W minimum power for Earth communication.";
            
            String page3 = ChatColor.DARK_BLUE + "Emergency Frequencies:\n" +
                        ChatColor.BLACK + "- Primary: 144.525 MHz\n" +
                        "- Backup: 145.800 MHz  \n" +
                        "- Distress: 406.025 MHz\n\n" +
                        ChatColor.DARK_BLUE + "Signal Boosting:\n" +
                        ChatColor.BLACK + "In low-power situations, focus transmission in " +
                        "15-minute bursts during optimal Earth-Moon alignment windows.";
            
            String page4 = ChatColor.DARK_BLUE + "Troubleshooting:\n" +
                        ChatColor.BLACK + "- No signal: Check power connections\n" +
                        "- Weak signal: Verify antenna alignment\n" +
                        "- Static only: Atmospheric interference\n\n" +
                        ChatColor.GOLD + "\"In the vastness of space,\n" +
                        "communication is our lifeline.\"\n\n" +
                        ChatColor.GRAY + "Remember: Earth is always listening.";
            
            meta.addPage(page1, page2, page3, page4);
            book.book(meta);
            
            return nameAndLore(book,
                    ChatColor.GREEN + "Communication Systems Manual",
                    ChatColor.GRAY + "Technical guide for operating",
                    ChatColor.GRAY + "deep space communication array", "",
                    ChatColor.YELLOW + "Contains operational procedures");
        }
        
        /**
         * Crea un libro con transmisiones finales del base.
         */
        private LootItem createFinalTransmissionBook() {
            LootItem book = new LootItem(Material.WRITTEN_BOOK);
            BookDraft meta = book.book();
            
            meta.setTitle(ChatColor.DARK_RED + "Final Transmission Log");
            meta.setAuthor(ChatColor.GRAY + "Auto-Generated");
            
            String page1 = ChatColor.DARK_RED + "TRANSMISSION LOG\n" +
                        ChatColor.DARK_RED + "AUTOMATED RECORDING\n\n" +
                        ChatColor.GRAY + "[2157.034 - 14:23:07]\n" +
                        ChatColor.BLACK + "Houston Control, this is Luna Base Alpha. " +
                        "Emergency beacon active. Attempting evacuation protocol Zulu-Seven.\n\n" +
                        ChatColor.GRAY + "[2157.034 - 14:23:45]\n" +
                        ChatColor.BLACK + "Power at 78% and dropping. Launch window closing in 6 hours.";
            
            String page2 = ChatColor.GRAY + "[2157.034 - 15:41:22]\n" +
                        ChatColor.BLACK + "Battery complex showing critical failures. " +
                        "Attempting manual override of power distribution systems.\n\n" +
                        ChatColor.GRAY + "[2157.034 - 16:15:33]\n" +
                        ChatColor.BLACK + "Processing plant offline. Fuel production at 67% of " +
                        "minimum requirements. Launch may not be possible.";
            
            String page3 = ChatColor.GRAY + "[2157.034 - 17:02:18]\n" +
                        ChatColor.BLACK + "Antenna array damaged by debris storm. " +
                        "Signal strength at 12%. This may be our last transmission.\n\n" +
                        ChatColor.GRAY + "[2157.034 - 17:45:09]\n" +
                        ChatColor.BLACK + "To our families: we tried everything. " +
                        "The technology worked, but time ran out.";
            
            String page4 = ChatColor.GRAY + "[2157.034 - 18:12:44]\n" +
                        ChatColor.BLACK + "If anyone finds this base, the research data " +
                        "is in the command center. Our discoveries about lunar resources " +
                        "could help future missions.\n\n" +
                        ChatColor.GRAY + "[2157.034 - 18:30:15]\n" +
                        ChatColor.DARK_RED + "POWER CRITICAL. SYSTEMS FAILING.\n" +
                        ChatColor.DARK_RED + "END TRANSMISSION.\n\n" +
                        ChatColor.GRAY + "[SIGNAL LOST]";
            
            meta.addPage(page1, page2, page3, page4);
            book.book(meta);
            
            return nameAndLore(book,
                    ChatColor.DARK_RED + "Final Transmission Log",
                    ChatColor.GRAY + "Automatic recording of last", 
                    ChatColor.GRAY + "communications with Earth", "",
                    ChatColor.YELLOW + "Final moments documented");
        }
    }
}
