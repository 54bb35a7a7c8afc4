/*
 * Plans a multi-level tower as a deterministic blueprint: candidate decides which chunks host a
 * tower and where, reservation claims its square footprint, and resolve runs a builder that writes
 * block names into an in-memory map and records chests, brewing stands and spawners as tiles. The
 * builder reseeds a Random from the candidate's seed and consumes it in a fixed order, so the same
 * candidate, floor height and catalogue always yield the same cells, tiles and room types. Any
 * change to the number or order of draws changes every tower. Levels are built bottom-up: each
 * gets a cleared disc, a floor, a wall ring, a room type, chests, decorations and spawners. A
 * final pass turns chests toward the centre, and the result is packaged under a name-based UUID.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.NetherStructures.NetherHutLootPlan;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class ElectricTowerPlan {
    /**
     * MAX_RADIUS equals the largest reservation half-width: 9 levels give 9+8 = 17, the wall ring
     * radius of the widest, bottom level (room radius 7+9, plus 1). VERSION is hashed into each
     * tower's instance id and written into its blueprint.
     */
    public static final int VERSION = 1, MAX_RADIUS = 17, MAX_SLICE = 11522;
    /**
     * Passed with the world seed and chunk coordinates to featureSeed; the resulting value seeds
     * the candidate draws and is replayed later by the builder.
     */
    public static final long SALT = 4993442242326835249L;
    public record Candidate(long seed,int chunkX,int chunkZ,int x,int z,int levels){
        /**
         * Rejects levels outside 7..9 and any centre on its chunk's edge (local offset 0 or 15);
         * candidate itself only yields offsets 1..14. chunkX<<4 is the chunk's first block x for
         * negative chunks too, e.g. chunk -2 starts at -32.
         */
        public Candidate{ if(levels<7||levels>9||x-(chunkX<<4)<1||x-(chunkX<<4)>14||z-(chunkZ<<4)<1||z-(chunkZ<<4)>14)throw new IllegalArgumentException("Invalid tower source envelope"); }
        /**
         * The half-width levels+8 equals the bottom level's wall ring radius, so the whole tower
         * fits: 9 levels reserve x-17..x+17, 35 blocks wide. The reservation seed is the candidate
         * seed passed through mix64.
         */
        public GenerationReservations.Reservation reservation(){ int r=levels+8; return new GenerationReservations.Reservation(new GenerationReservations.Instance(GenerationReservations.Feature.ELECTRIC_BOSS,1,chunkX,chunkZ,"tower"),GenerationRandom.mix64(seed),List.of(new GenerationReservations.Rectangle(x-r,z-r,x+r,z+r))); }
    }
    /**
     * A block that carries extra data: slots for chests and brewing stands, spawnedType only for
     * spawners. material is the cell's block at the time the tile was recorded, and role tags it
     * with the room index.
     */
    public record Tile(ChunkBlueprint.Position position,String material,String role,String type,List<ElectricTowerLootPlan.Slot> slots,String spawnedType){ public Tile{slots=List.copyOf(slots);} }
    /**
     * rooms holds one type per level in build order, bottom level first.
     */
    public record Plan(ChunkBlueprint blueprint,List<Tile> tiles,List<ElectricBossPopulator.LevelType> rooms){public Plan{tiles=List.copyOf(tiles);rooms=List.copyOf(rooms);}}
    /**
     * Only chunks whose x and z are both multiples of 5 (negatives like -5 included) are tried,
     * and the roll keeps 2 of its 19 outcomes (0 or 1). forced skips both tests but still consumes
     * the same draws, so a forced tower in a chunk that would have had one anyway is identical.
     */
    public static Optional<Candidate> candidate(long seed,int chunkX,int chunkZ,boolean forced){ if(!forced&&(chunkX%5!=0||chunkZ%5!=0))return Optional.empty(); long s=GenerationRandom.featureSeed(seed,SALT,chunkX,chunkZ); Random r=new Random(s); int roll=r.nextInt(19); if(!forced&&roll>1)return Optional.empty(); int levels=GenerationRandom.betweenInclusive(r,7,9); return Optional.of(new Candidate(s,chunkX,chunkZ,(chunkX<<4)+1+r.nextInt(14),(chunkZ<<4)+1+r.nextInt(14),levels)); }
    /**
     * Each call gets a fresh Builder, so no cells, tiles or retry count carry over between calls.
     */
    public static Plan resolve(Candidate c,int floorY,NetherHutLootPlan.Catalogue catalogue){ return new Builder(c,floorY,catalogue).build(); }
    // BONUS and MAGIC rooms get a chance to be redrawn to make them rarer
    public static ElectricBossPopulator.LevelType levelType(Random rng){ ElectricBossPopulator.LevelType[] all=ElectricBossPopulator.LevelType.values(); ElectricBossPopulator.LevelType type=all[rng.nextInt(all.length)]; if(type==ElectricBossPopulator.LevelType.BONUS&&ElectricTowerLootPlan.chance(rng,30))type=all[rng.nextInt(all.length)]; if(type==ElectricBossPopulator.LevelType.MAGIC&&ElectricTowerLootPlan.chance(rng,20))type=all[rng.nextInt(all.length)]; return type; }
    /**
     * Holds all mutable state of one build: cells maps positions to block names with optional
     * state, tiles keeps block data keyed by the same positions, and roomTypes grows by one per
     * level.
     */
    private static final class Builder{
        /**
         * cells is a TreeMap, so the blueprint lists placements in key order whatever the write
         * order; tiles keeps insertion order. retries counts rejected draws across the whole
         * build, not per loop.
         */
        final Candidate c; final int y; final NetherHutLootPlan.Catalogue catalogue; final Map<ChunkBlueprint.Position,String> cells=new TreeMap<>(); final Map<ChunkBlueprint.Position,Tile> tiles=new LinkedHashMap<>(); final List<ElectricBossPopulator.LevelType> roomTypes=new ArrayList<>(); int retries;
        Builder(Candidate c,int y,NetherHutLootPlan.Catalogue catalogue){this.c=c;this.y=y;this.catalogue=catalogue;}
        
        
        
        /**
         * Every block the builder writes. Block.getType maps stored names back through valueOf, so
         * any name stored in cells must have a constant here or reading it throws.
         */
        enum Material{AIR, BEDROCK, BIRCH_FENCE, BIRCH_FENCE_GATE, BIRCH_PLANKS, BOOKSHELF, BREWING_STAND, CAULDRON, CHEST, COBBLESTONE, COBWEB, CRAFTING_TABLE, FARMLAND, FLOWER_POT, HEAVY_WEIGHTED_PRESSURE_PLATE, ICE, IRON_BARS, LIGHT_WEIGHTED_PRESSURE_PLATE, NETHERRACK, OAK_FENCE, PACKED_ICE, REDSTONE_LAMP, SLIME_BLOCK, SPAWNER, SPONGE, WHEAT, }
        
        /**
         * Immutable coordinates: add and clone return new instances, which is why callers reassign
         * the result. getBlock only creates a view on cells; nothing is stored until setType.
         */
        final class Location{ final int x,y,z; Location(int x,int y,int z){this.x=x;this.y=y;this.z=z;} @Override public Location clone(){return new Location(x,y,z);} Location add(int dx,int dy,int dz){return new Location(x+dx,y+dy,z+dz);} Block getBlock(){return new Block(new ChunkBlueprint.Position(x,y,z));} }
        /**
         * getType strips the 10-character "minecraft:" prefix and any "[...]" state, so a facing
         * chest still reads as CHEST, and unset cells read as AIR. setType writes the lower-case
         * name and drops any tile at that position, so tiles never outlive their block; callers
         * must set the type before recording a tile.
         */
        final class Block{ final ChunkBlueprint.Position p; Block(ChunkBlueprint.Position p){this.p=p;} Material getType(){return Material.valueOf(cells.getOrDefault(p,"minecraft:air").substring(10).split("\\[")[0].toUpperCase(Locale.ROOT));} Location getLocation(){return new Location(p.x(),p.y(),p.z());} Block getRelative(BlockFace f){return getLocation().add(f.x,f.y,f.z).getBlock();} boolean isEmpty(){return getType()==Material.AIR;} boolean isSolid(){return !Set.of(Material.AIR,Material.LIGHT_WEIGHTED_PRESSURE_PLATE,Material.HEAVY_WEIGHTED_PRESSURE_PLATE,Material.BREWING_STAND,Material.COBWEB,Material.WHEAT).contains(getType());} void setType(Material material){ cells.put(p,"minecraft:"+material.name().toLowerCase(Locale.ROOT));tiles.remove(p);} }
        enum SpawnerType{SKELETON,ZOMBIE,BLAZE,MAGMA_CUBE,ZOMBIFIED_PIGLIN,WITCH,SILVERFISH,SPIDER,CAVE_SPIDER}
        /**
         * Unit offsets; the four diagonals move one block on both x and z and serve only the
         * four-spawner layout.
         */
        enum BlockFace{NORTH(0,0,-1),SOUTH(0,0,1),EAST(1,0,0),WEST(-1,0,0),UP(0,1,0),DOWN(0,-1,0),NORTH_WEST(-1,0,-1),NORTH_EAST(1,0,-1),SOUTH_WEST(-1,0,1),SOUTH_EAST(1,0,1);final int x,y,z;BlockFace(int x,int y,int z){this.x=x;this.y=y;this.z=z;}}
        
        
        /**
         * Collects blocks within Euclidean distance radius of the centre column, layer by layer
         * from the bottom, then z and x ascending. Callers rely on that order: sponges go on the
         * first floor blocks, and a block placed on a lower layer can support one above in the
         * same pass. With full false only distances of at least radius-1 are kept. Example: radius
         * 8 includes (8,0) but not (6,6), at about 8.49.
         */
        ArrayList<Block> cylinder(Location center,int radius,int height,boolean full){ArrayList<Block> result=new ArrayList<>();for(int h=0;h<height;h++)for(int z=-radius;z<=radius;z++)for(int x=-radius;x<=radius;x++){double distance=Math.sqrt(x*x+z*z);if(distance<=radius&&(full||distance>=radius-1))result.add(center.add(x,h,z).getBlock());}return result;}
        /**
         * Keeps only distances in (radius-1, radius], a one-block ring. Example, radius 17: (17,0)
         * stays, (16,0) is dropped, (12,12) at about 16.97 stays.
         */
        ArrayList<Block> outerCylinder(Location center,int radius,int height,boolean unused){ArrayList<Block> rim=cylinder(center,radius,height,true);rim.removeIf(block->{int x=block.p.x()-center.x,z=block.p.z()-center.z;return Math.sqrt(x*x+z*z)<=radius-1;});return rim;}
        /**
         * retry returns its argument unchanged and counts each true toward a limit shared by the
         * whole build; past 100000 the tower is abandoned with an exception instead of looping
         * forever. Loops written as while(retry(...)) count every pass, including successful ones.
         */
        boolean chance(Random rng,int percent){return ElectricTowerLootPlan.chance(rng,percent);}    boolean retry(boolean reject){if(reject&&++retries>100000)throw new IllegalArgumentException("Whole tower rejected: excessive retry draws");return reject;}
        ElectricBossPopulator.LevelType getLevelType(Random rng){return ElectricTowerPlan.levelType(rng);}
        /**
         * Slot contents come from the same generator, so the number of slot draws shifts every
         * later draw.
         */
        void fill(Block block,List<ElectricTowerLootPlan.Entry> entries,Random rng){tile(block,"CONTAINER",ElectricTowerLootPlan.slots(entries,rng),null);}
        void spawner(Block block,SpawnerType type){tile(block,"SPAWNER",List.of(),type.name());}
        /**
         * role embeds roomTypes.size(), which already includes the current level, so rooms are
         * numbered from 1: a chest in the bottom room gets "room-1-container".
         */
        void tile(Block block,String type,List<ElectricTowerLootPlan.Slot> slots,String spawnedType){tiles.put(block.p,new Tile(block.p,block.getType().name(),"room-"+roomTypes.size()+"-"+type.toLowerCase(Locale.ROOT),type,slots,spawnedType));}
        
        Plan build()
        {
            // Reseeds from the candidate seed, so the layout is tied to the same stream candidate
            // used.
            Random rNew = new Random(c.seed);
            // Advances the generator by five draws before any layout draw; adding, removing or
            // reordering these, like any draw below, changes every tower built from an existing
            // seed.
            rNew.nextInt(19);
            rNew.nextInt(3);
            rNew.nextInt(14);
            rNew.nextInt(14);
            rNew.nextInt(4);
            // A level is its floor plus four open layers; the next level's floor, 5 blocks up, is
            // this level's ceiling.
            int BLOCKS_PER_LEVEL = 5;
            int MAX_LEVELS = c.levels;
            int LEVELS = c.levels;
            // Room radius is 7 plus the levels still to build, shrinking by one per level: with 9
            // levels the bottom room has radius 16 and the top room radius 8.
            int TOP_LEVEL_RADIUS = 7;

            
            // The fence column covers floorY..floorY+2, but the first floor at floorY+2 replaces
            // the top post, leaving two fences below the tower.
            for (int yTmp = y; yTmp < y + 3; yTmp++) {
                Location lTmp = new Location(c.x, yTmp, c.z);
                Block bTmp = lTmp.getBlock();
                bTmp.setType(Material.OAK_FENCE);
            }
            
            
            // Type of the level just built; null while the bottom level is chosen.
            ElectricBossPopulator.LevelType lastLevelType = null;

            // Floor height of the level being built, starting on top of the fence column.
            Location prLoc = new Location(c.x, y + 2, c.z);
            // LEVELS counts down, so the first pass builds the bottom level.
            while (LEVELS > 0)
            {
                int CURRENT_LEVEL_RADIUS = TOP_LEVEL_RADIUS + LEVELS;

                // Drawn before the geometry so the type draw sits at a fixed point in the stream;
                // the checks below may redraw it.
                ElectricBossPopulator.LevelType t = getLevelType(rNew);
                
                // Clears all five layers of the disc, so the blueprint carries air placements for
                // the whole room volume.
                ArrayList<Block> empty = cylinder(prLoc,
                                                  CURRENT_LEVEL_RADIUS,
                                                  BLOCKS_PER_LEVEL,
                                                  true);
                
                for (Block b : empty)
                {
                    b.setType(Material.AIR);
                }
                
                ArrayList<Block> floor = cylinder(prLoc,
                                                  CURRENT_LEVEL_RADIUS,
                                                  1,
                                                  true);
                
                // lastLevel holds on the first pass, the bottom level, while LEVELS still equals
                // the total; topLevel holds on the final pass.
                boolean lastLevel = LEVELS == MAX_LEVELS;
                boolean topLevel = LEVELS == 1;
                
                // Drawn on every level but used only on the bottom one.
                int sponges = GenerationRandom.betweenInclusive(rNew, 1, 3);
                
                for (Block b : floor)
                {
                    b.setType(Material.BIRCH_PLANKS);
                    
                    // On the bottom level each plank is at once replaced by bedrock, and the first
                    // 1 to 3 floor blocks in cylinder order get a sponge above. Example, radius
                    // 16: those are (0,-16), (-5,-15) and (-4,-15) from the centre, on the north
                    // rim.
                    if (lastLevel)
                    {
                        b.setType(Material.BEDROCK);
                        
                        if (sponges > 0)
                        {
                            Block sb = b.getRelative(BlockFace.UP);
                            sb.setType(Material.SPONGE);
                            
                            sponges = sponges - 1;
                        }
                    }
                }
                
                
                // Ring at distance (R, R+1] around the room disc, over all five layers.
                ArrayList<Block> walls = outerCylinder(prLoc,
                                                       CURRENT_LEVEL_RADIUS + 1,
                                                       BLOCKS_PER_LEVEL,
                                                       false);
                
                for (Block b : walls)
                {
                    b.setType(Material.BEDROCK);
                }
                
                //lastLevel
                
                while (true)
                {
                    // The bottom room may be neither BONUS nor ICY; each rejection redraws and
                    // counts toward the retry limit.
                    if (lastLevel && retry(t == ElectricBossPopulator.LevelType.BONUS || t == ElectricBossPopulator.LevelType.ICY))
                    {
                        t = getLevelType(rNew);
                        continue;
                    }
                    break;
                }

                //topLevel
                
                while (true)
                {
                    // The top room may not be BONUS.
                    if (topLevel && retry(t == ElectricBossPopulator.LevelType.BONUS))
                    {
                        t = getLevelType(rNew);
                        continue;
                    }
                    break;
                }
                
                // anti-repeat: redraw until the type differs from the previous level
                while (true)
                {
                    // On the bottom level lastLevelType is null, so this never redraws there and
                    // cannot undo the BONUS/ICY check. Higher levels may redraw to any type but
                    // the previous one; the top level still never keeps BONUS.
                    if (retry(t == lastLevelType || topLevel && t == ElectricBossPopulator.LevelType.BONUS))
                    {
                        t = getLevelType(rNew);
                        continue;
                    }
                    break;
                }
                // Recorded only after every check passes, so roomTypes.size() is this level's
                // 1-based index for the tiles created below.
                lastLevelType = t;
                roomTypes.add(t);

                Location aLoc = prLoc.clone();
                // Decorations start one block above the floor.
                aLoc = aLoc.add(0, 1, 0);
                
                SpawnerType st = SpawnerType.SKELETON;
                SpawnerType st2 = SpawnerType.SKELETON;
                
                int prob = 0;
                
                
                // The full room disc over the four layers above the floor.
                ArrayList<Block> internalZone = cylinder(aLoc.clone(),
                                                           CURRENT_LEVEL_RADIUS,
                                                           BLOCKS_PER_LEVEL - 1,
                                                           true);
                
                
                // A one-block ring against the inside of the wall on the first layer above the
                // floor; chests and wall-side furniture go here.
                ArrayList<Block> bonusZone = outerCylinder(aLoc.clone(),
                                                             CURRENT_LEVEL_RADIUS,
                                                             1,
                                                             false);

                 
                // Two or three chests at independently drawn ring positions; two draws can pick
                // one block, and then the second chest's tile replaces the first. A chest may also
                // replace a bottom-level sponge, which lies on this ring.
                int chests = GenerationRandom.betweenInclusive(rNew, 2, 3);
                
                while (chests > 0)
                {
                    Block b = bonusZone.get(GenerationRandom.betweenInclusive(rNew,
                                                                                               0,
                                                                                               bonusZone.size() - 1));
                    
                    b.setType(Material.CHEST);
                    // Loot is drawn by room type from the catalogue with the same generator, so
                    // its draw count shifts all later room draws.
                    fill(b,
                         ElectricTowerLootPlan.draw(t,
                                                    rNew,
                                                    catalogue),
                         rNew);
                    
                    chests = chests - 1;
                }

                // Each case sets the main spawner type st, the alternate st2 and prob, the chance
                // a spawner uses st2, then decorates. Every condition evaluates chance before
                // isEmpty, so each loop consumes a draw for every block whether or not it is free.
                switch (t)
                {
                    case ABYSS:
                        st = SpawnerType.BLAZE;
                        st2 = SpawnerType.MAGMA_CUBE;
                        prob = 25;

                        // Netherrack needs a non-empty block below; since internalZone runs bottom
                        // layer first, a block placed here can support another above it in the
                        // same pass, forming small columns.
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       20)
                                && b.isEmpty()
                                && !b.getRelative(BlockFace.DOWN)
                                     .isEmpty())
                            {
                                b.setType(Material.NETHERRACK);
                            }
                        }
                        
                        break;
                    case BONUS:
                        st = SpawnerType.ZOMBIFIED_PIGLIN;
                        st2 = SpawnerType.ZOMBIE;
                        prob = 20;

                        // A hit places a bookshelf topped by another bookshelf or, on the 40 draw,
                        // a crafting table; the topper is drawn even when the ring block is taken
                        // and nothing is placed.
                        for (Block b : bonusZone)
                        {
                            if (chance(rNew,
                                       2))
                            {
                                Material topmat = Material.BOOKSHELF;
                                
                                if (chance(rNew,
                                           40))
                                {
                                    topmat = Material.CRAFTING_TABLE;
                                }
                                
                                
                                if (b.isEmpty())
                                {
                                    b.setType(Material.BOOKSHELF);
                                    b.getLocation()
                                     .add(0, 1, 0)
                                     .getBlock()
                                     .setType(topmat);
                                }
                            }

                            // The crafting table and lamp checks skip blocks already filled
                            // earlier in this pass.
                            if (chance(rNew,
                                       10)
                                && b.isEmpty())
                            {
                                b.setType(Material.CRAFTING_TABLE);
                            }
                            
                            if (chance(rNew,
                                       10)
                                    && b.isEmpty())
                            {
                                b.setType(Material.REDSTONE_LAMP);
                            }
                        }
                        
                        // Plates need a solid block beneath; plates count as non-solid, so they
                        // never stack, and the heavy-plate pass skips blocks the light-plate pass
                        // filled.
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       10)
                                    && b.isEmpty())
                            {
                                if (b.getRelative(BlockFace.DOWN)
                                     .isSolid())
                                b.setType(Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
                            }
                        }
                        
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       10)
                                    && b.isEmpty())
                            {
                                if (b.getRelative(BlockFace.DOWN)
                                     .isSolid())
                                b.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
                            }
                        }
                        
                        
                        break;
                    case ICY:
                        // st2 also stays SKELETON, so whatever the prob draw picks, ICY spawners
                        // are skeletons; ICY spawners are also always boxed in planks below.
                        st = SpawnerType.SKELETON;
                        
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       20)
                                    && b.isEmpty())
                            {
                                
                                b.setType(Material.PACKED_ICE);
                            }
                        }
                        break;
                    case MAGIC:
                        // st2 is ZOMBIE, or SKELETON on a 20 draw; prob 15 then decides per
                        // spawner.
                        st = SpawnerType.WITCH;
                        st2 = SpawnerType.ZOMBIE;
                        
                        if (
                            chance(rNew,
                                20)
                        )
                        {
                             st2 = SpawnerType.SKELETON;
                        }
                        
                        prob = 15;

                        for (Block b : bonusZone)
                        {
                            if (chance(rNew,
                                       20))
                            {
                                Material topmat = Material.BOOKSHELF;

                                if (chance(rNew,
                                           40))
                                {
                                    topmat = Material.FLOWER_POT;
                                }
                                
                                
                                if (b.isEmpty())
                                {
                                    b.setType(Material.BOOKSHELF);
                                    b.getLocation()
                                     .add(0, 1, 0)
                                     .getBlock()
                                     .setType(topmat);
                                }
                            }
                        }
                        
                        for (Block b : bonusZone)
                        {
                            if (chance(rNew,
                                    8)
                                    && b.isEmpty())
                            {
                                // Slot 3 gets one random ingredient and slots 2, 1 and 0 each get
                                // a potion, the usual brewing stand layout of three bottle slots
                                // and one ingredient slot.
                                b.setType(Material.BREWING_STAND);
                                List<ElectricTowerLootPlan.Slot> slots = new ArrayList<>();
                                String ingredient = BREWING_INGREDIENTS.get(rNew.nextInt(BREWING_INGREDIENTS.size()));
                                slots.add(new ElectricTowerLootPlan.Slot(3, new ElectricTowerLootPlan.Stack(ingredient, 1)));
                                int sl = 2;
                                // A pass that hits the 38 chance fills nothing and keeps sl, so
                                // all three potion slots always end up filled while the number of
                                // draws varies; every pass counts toward the retry limit.
                                while (retry(sl >= 0)) {
                                    if (chance(rNew, 38)) continue;
                                    slots.add(new ElectricTowerLootPlan.Slot(sl, ElectricTowerLootPlan.potion(rNew, catalogue)));
                                    sl--;
                                }
                                // Recorded after setType so the tile's material is BREWING_STAND.
                                tile(b, "BREWING", slots, null);
                            }
                        }
                        
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       3)
                                    && b.isEmpty())
                            {
                                // No support check here, so a cauldron can land on any free block
                                // of the four layers.
                                b.setType(Material.CAULDRON);
                            }
                        }
                    
                        break;
                    case SILVERFISH:
                        st = SpawnerType.SILVERFISH;
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                       11)
                                    && b.isEmpty())
                            {
                                
                                b.setType(Material.COBBLESTONE);
                            }
                        }
                        break;
                    case SKELETON:
                        st = SpawnerType.SKELETON;
                        
                        
                        for (Block b : bonusZone)
                        {
                            if (chance(rNew,
                                       20)
                                    && b.isEmpty())
                            {
                                // The wheat goes on the second layer and overwrites whatever is
                                // there.
                                b.setType(Material.FARMLAND);
                                b.getLocation()
                                 .add(0, 1, 0)
                                 .getBlock()
                                 .setType(Material.WHEAT);
                            }
                        }
                        
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                    20)
                                    && b.isEmpty())
                            {
                                // Fences need planks below, so they stand only on the first layer
                                // of an upper room; on the bottom room, whose floor is bedrock,
                                // none are placed.
                                if (b.getRelative(BlockFace.DOWN)
                                        .getType() == Material.BIRCH_PLANKS)
                                b.setType(Material.BIRCH_FENCE);
                            }
                            
                            if (chance(rNew,
                                    1)
                                    && b.isEmpty())
                            {
                                // Gates accept any non-empty block below, including a fence or
                                // gate placed under them earlier in this pass.
                                if (!(b.getRelative(BlockFace.DOWN)
                                      .isEmpty()))
                                    b.setType(Material.BIRCH_FENCE_GATE);
                            }
                        }
                        
                        break;
                        
                    case ZOMBIE:
                        st = SpawnerType.ZOMBIE;


                        // Crafting tables on a 5 draw, then lamps on a 2 draw for blocks still
                        // free.
                        for (Block b : bonusZone)
                        {
                            if (chance(rNew,
                                    5)
                                    && b.isEmpty())
                            {
                                b.setType(Material.CRAFTING_TABLE);
                            }
                            if (chance(rNew,
                                    2)
                                    && b.isEmpty())
                            {
                                b.setType(Material.REDSTONE_LAMP);
                            }
                        }
                        
                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                    14)
                                    && b.isEmpty())
                            {
                                b.setType(Material.IRON_BARS);
                            }
                        }
                        break;
                    case SPIDER:
                        st = SpawnerType.SPIDER;
                        st2 = SpawnerType.CAVE_SPIDER;
                        // prob 60 is the highest alternate chance of any room.
                        prob = 60;

                        for (Block b : internalZone)
                        {
                            if (chance(rNew,
                                    12)
                                    && b.isEmpty())
                            {
                                
                                b.setType(Material.COBWEB);
                            }
                        }
                        break;
                    
                    
                    // Other types get no decoration, and st and st2 both stay SKELETON, so every
                    // spawner is a skeleton.
                    default:
                        break; 
                }

                
                
                ArrayList<Location> spLocs = new ArrayList<>();


                // Tries layouts until one is accepted: a single spawner at the centre on 18; else
                // a north-south or east-west pair on 32 (split by a 50 draw); else four diagonals
                // on 30; otherwise it draws again. A room thus holds 1, 2 or 4 spawners, and each
                // pass counts toward the retry limit.
                while (retry(true))
                {
                    if (chance(rNew, 18))
                    {
                        Location onesLoc = aLoc.clone();
                        spLocs.add(onesLoc);
                        break;
                    }
                    else
                    {
                        if (chance(rNew, 32))
                        {
                            Location onesLoc = aLoc.clone();
                            
                            if (chance(rNew, 50))
                            {
                                spLocs.add(onesLoc.getBlock().getRelative(BlockFace.NORTH).getLocation());
                                spLocs.add(onesLoc.getBlock().getRelative(BlockFace.SOUTH).getLocation());
                            }
                            else
                            {
                                spLocs.add(onesLoc.getBlock().getRelative(BlockFace.EAST).getLocation());
                                spLocs.add(onesLoc.getBlock().getRelative(BlockFace.WEST).getLocation());
                            }
                            break;
                        }
                        else
                        {
                             if (chance(rNew, 30))
                             {
                                 Location onesLoc = aLoc.clone();
                                 spLocs.add(onesLoc.getBlock().getRelative(BlockFace.NORTH_WEST).getLocation());
                                 spLocs.add(onesLoc.getBlock().getRelative(BlockFace.NORTH_EAST).getLocation());
                                 spLocs.add(onesLoc.getBlock().getRelative(BlockFace.SOUTH_WEST).getLocation());
                                 spLocs.add(onesLoc.getBlock().getRelative(BlockFace.SOUTH_EAST).getLocation());
                                 break;
                             }
                        }
                    }
                }
                
                // Spawners overwrite any decoration, and setType drops the old tile before
                // spawner() records a new one.
                for (Location l : spLocs)
                {
                    Block b = l.getBlock();
                    b.setType(Material.SPAWNER);
                    SpawnerType spawnedType = st;
                    
                    // This draw is taken even when st and st2 are equal.
                    if (chance(rNew,
                               prob))
                    {
                        spawnedType = st2;
                    }
                    spawner(b,
                            spawnedType);

                    // ICY short-circuits the 10 draw, so ICY levels use one draw fewer per
                    // spawner. No layout puts one spawner beside another's side, so the four sides
                    // and top covered here never hit a spawner of the same room.
                    if (t == ElectricBossPopulator.LevelType.ICY || chance(rNew, 10))
                    {
                        ArrayList<BlockFace> faces = new ArrayList<>();
                        faces.add(BlockFace.NORTH);
                        faces.add(BlockFace.SOUTH);
                        faces.add(BlockFace.EAST);
                        faces.add(BlockFace.WEST);
                        faces.add(BlockFace.UP);
                        
                        for (BlockFace f : faces)
                        {
                            Block relB = b.getRelative(f);
                            relB.setType(Material.BIRCH_PLANKS);
                        }
                    }
                    
                    // Set after the box, so on the bottom level the block above a boxed spawner
                    // ends as slime, not planks.
                    if (lastLevel)
                    {
                        Block sb = b.getRelative(BlockFace.UP);
                        sb.setType(Material.SLIME_BLOCK);
                    }
                }
                
                LEVELS = LEVELS - 1;
                
                prLoc = prLoc.clone()
                             .add(0, BLOCKS_PER_LEVEL, 0);
            }

            // directional chests: face toward the tower center
            for (Map.Entry<ChunkBlueprint.Position, String> entry : new ArrayList<>(cells.entrySet())) {
                // Walking a copy lets the loop rewrite values in cells; only plain
                // "minecraft:chest" values match, so each chest is handled once.
                if (entry.getValue().equals("minecraft:chest")) {
                    ChunkBlueprint.Position cp = entry.getKey();
                    int dx = cp.x() - c.x;
                    int dz = cp.z() - c.z;
                    // chest's front points along the dominant axis back toward the center
                    String facing;
                    // Ties (|dx| == |dz|) use the z axis. Example: dx=-10, dz=3 gives east; dx=5,
                    // dz=-5 gives south.
                    if (Math.abs(dx) > Math.abs(dz))
                        facing = cp.x() < c.x ? "east" : "west";
                    else
                        facing = cp.z() < c.z ? "south" : "north";
                    cells.put(cp, entry.getValue() + "[facing=" + facing + "]");
                }
            }

            // A name-based UUID from version, seed and chunk, so rebuilding the same tower gives
            // the same instance id, and a VERSION change gives a new one.
            UUID instance=UUID.nameUUIDFromBytes(("electric-boss:"+VERSION+":"+c.seed+":"+c.chunkX+":"+c.chunkZ).getBytes(StandardCharsets.UTF_8));
            // Placements follow cells' key order and include the air written to clear rooms. Tiles
            // keep insertion order; since setType removes a tile before it is re-recorded, a reset
            // position moves to the end.
            return new Plan(new ChunkBlueprint(instance,"electric-boss",VERSION,cells.entrySet().stream().map(entry->new ChunkBlueprint.Placement(entry.getKey(),entry.getValue())).toList()),new ArrayList<>(tiles.values()),roomTypes);
        }

        
        /**
         * Stored upper-case as listed, unlike the lower-case namespaced block names in cells.
         */
        static final List<String> BREWING_INGREDIENTS = List.of(
        	"NETHER_WART", "GLOWSTONE", "REDSTONE", "SPIDER_EYE",
        	"MAGMA_CREAM", "BLAZE_POWDER", "SUGAR", "GHAST_TEAR", "GOLDEN_CARROT");
    }
}
