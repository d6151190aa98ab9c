// Stand-in of Minecraft: the vanilla blocks the mod names (and those the flat world and redstone need).
package net.minecraft.world.level.block;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private Blocks() {
    }

    public static final Block AIR = register("air", p -> new Shaped(p, Shapes.empty()), Properties.of().noCollision().noLootTable().air().replaceable());
    public static final Block STONE = register("stone", Block::new, stone(1.5F, 6.0F));
    public static final Block GRANITE = register("granite", Block::new, stone(1.5F, 6.0F));
    public static final Block DIORITE = register("diorite", Block::new, stone(1.5F, 6.0F));
    public static final Block ANDESITE = register("andesite", Block::new, stone(1.5F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new,
            stone(3.0F, 6.0F).mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new,
            stone(3.5F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, stone(3.5F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new,
            stone(3.5F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, stone(3.5F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", Block::new,
            stone(3.5F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block CALCITE = register("calcite", Block::new, stone(0.75F, 0.75F));
    /**
     * This is a plain block with one state, unlike vanilla GrassBlock, which has a snowy property
     * and spreads onto dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new,
            Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block PODZOL = register("podzol", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block MYCELIUM = register("mycelium", Block::new, Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.GRASS));
    public static final Block CLAY = register("clay", Block::new, Properties.of().mapColor(MapColor.CLAY).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, stone(2.0F, 6.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, stone(2.0F, 6.0F));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, stone(2.0F, 6.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, stone(1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, stone(1.5F, 6.0F));
    public static final Block BRICKS = register("bricks", Block::new, stone(2.0F, 6.0F).mapColor(MapColor.COLOR_RED));
    public static final Block BEDROCK = register("bedrock", Block::new, stone(-1.0F, 3600000.0F).noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, Fluids.FLOWING_WATER, p),
            Properties.of().mapColor(MapColor.WATER).strength(100.0F).noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, Fluids.FLOWING_LAVA, p),
            Properties.of().mapColor(MapColor.FIRE).strength(100.0F).noLootTable().lightLevel(state -> 15));
    /**
     * Sand, and gravel below, never fall here, while vanilla registers both as falling blocks.
     */
    public static final Block SAND = register("sand", Block::new, Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND));
    public static final Block GRAVEL = register("gravel", Block::new, Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block SANDSTONE = register("sandstone", Block::new, stone(0.8F, 0.8F).mapColor(MapColor.SAND));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, stone(3.0F, 3.0F));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new,
            Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * This is a plain one-state block, unlike vanilla LeavesBlock, which has distance, persistent
     * and waterlogged properties and decays when far from logs.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new,
            Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion().ignitedByLava()
                    .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, d) -> false)
                    .isRedstoneConductor((s, l, p) -> false));
    /**
     * Saplings, flowers and grasses here need no block beneath and never grow, while vanilla plant
     * blocks break when unsupported and saplings grow into trees.
     */
    public static final Block OAK_SAPLING = register("oak_sapling", Block::new, plant());
    public static final Block BIRCH_SAPLING = register("birch_sapling", Block::new, plant());
    public static final Block SHORT_GRASS = register("short_grass", Block::new, plant().replaceable());
    public static final Block FERN = register("fern", Block::new, plant().replaceable());
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, plant().replaceable());
    public static final Block DANDELION = register("dandelion", Block::new, plant());
    public static final Block POPPY = register("poppy", Block::new, plant());
    public static final Block CORNFLOWER = register("cornflower", Block::new, plant());
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Block::new, plant());
    /**
     * Entities inside are not slowed, as vanilla WebBlock slows them.
     */
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().mapColor(MapColor.WOOL).noCollision().strength(4.0F));
    public static final Block GLASS = register("glass", Block::new, glass());
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new, glass());
    /**
     * Vanilla Blocks has one field per colour, such as RED_STAINED_GLASS, instead of these grouped
     * sets.
     */
    public static final ColorSet STAINED_GLASS = new ColorSet(c -> register(name(c, "stained_glass"), Block::new, glass()));
    public static final ColorSet WOOL = new ColorSet(c -> register(name(c, "wool"), Block::new,
            Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final ColorSet CONCRETE = new ColorSet(c -> register(name(c, "concrete"), Block::new, stone(1.8F, 1.8F)));
    /**
     * This powder neither falls nor hardens in water, unlike vanilla ConcretePowderBlock.
     */
    public static final ColorSet CONCRETE_POWDER = new ColorSet(c -> register(name(c, "concrete_powder"), Block::new,
            Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final ColorSet DYED_TERRACOTTA = new ColorSet(c -> register(name(c, "terracotta"), Block::new, stone(1.25F, 4.2F)));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, metal(5.0F, 6.0F));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", Block::new, stone(5.0F, 6.0F));
    /**
     * The bars keep a fixed centre post, while vanilla IronBarsBlock joins neighbours through four
     * side properties and a waterlogged one.
     */
    public static final Block IRON_BARS = register("iron_bars", p -> new Shaped(p, Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625)),
            metal(5.0F, 6.0F).noOcclusion());
    /**
     * The chain is always vertical, while vanilla chains carry an axis and a waterlogged property.
     */
    public static final Block IRON_CHAIN = register("iron_chain", p -> new Shaped(p, Shapes.box(0.40625, 0, 0.40625, 0.59375, 1, 0.59375)),
            metal(5.0F, 6.0F).noOcclusion());
    /**
     * The rod is always upright, while vanilla end rods have a facing property.
     */
    public static final Block END_ROD = register("end_rod", p -> new Shaped(p, Shapes.box(0.375, 0, 0.375, 0.625, 1, 0.625)),
            Properties.of().instabreak().lightLevel(state -> 14).noOcclusion());
    public static final Block OBSIDIAN = register("obsidian", Block::new, stone(50.0F, 1200.0F).mapColor(MapColor.COLOR_BLACK));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new,
            stone(50.0F, 1200.0F).mapColor(MapColor.COLOR_BLACK).lightLevel(state -> 10));
    /**
     * This Fire class only returns an empty shape, while vanilla fire also has age and side
     * properties, spreads, burns out and sets entities alight.
     */
    public static final Block FIRE = register("fire", Fire::new,
            Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(state -> 15).noLootTable());
    public static final Block SOUL_FIRE = register("soul_fire", Fire::new,
            Properties.of().replaceable().noCollision().instabreak().lightLevel(state -> 10).noLootTable());
    public static final Block LIGHT = register("light", LightBlock::new,
            Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion());
    public static final Block REDSTONE_WIRE = register("redstone_wire", RedStoneWireBlock::new, Properties.of().instabreak().noOcclusion());
    public static final Block REDSTONE_TORCH = register("redstone_torch", RedstoneTorchBlock::new, Properties.of().instabreak());
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, metal(5.0F, 6.0F).mapColor(MapColor.FIRE));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new,
            Properties.of().strength(0.3F).sound(SoundType.GLASS));
    public static final Block REPEATER = register("repeater", RepeaterBlock::new, Properties.of().instabreak());
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, Properties.of().instabreak());
    public static final Block IRON_DOOR = register("iron_door", p -> new DoorBlock(BlockSetType.IRON, p),
            metal(5.0F, 5.0F).noOcclusion());
    public static final Block NETHERRACK = register("netherrack", Block::new,
            stone(0.4F, 0.4F).mapColor(MapColor.NETHER).sound(SoundType.NETHERRACK));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", Block::new,
            stone(0.4F, 0.4F).mapColor(MapColor.NETHER).sound(SoundType.NETHERRACK));
    public static final Block NETHER_BRICKS = register("nether_bricks", Block::new, stone(2.0F, 6.0F).mapColor(MapColor.NETHER));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", Block::new, stone(2.0F, 6.0F).mapColor(MapColor.NETHER));
    /**
     * This fixed 14/16-high shape differs from vanilla soul sand, which lowers only its collision
     * box and keeps a full outline.
     */
    public static final Block SOUL_SAND = register("soul_sand", p -> new Shaped(p, Shapes.box(0, 0, 0, 1, 0.875, 1)),
            Properties.of().strength(0.5F).sound(SoundType.SOUL_SAND));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().strength(0.5F).sound(SoundType.SOUL_SOIL));
    /**
     * Entities standing on it take no damage, unlike with vanilla MagmaBlock.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, stone(0.5F, 0.5F).lightLevel(state -> 3));
    public static final Block BASALT = register("basalt", RotatedPillarBlock::new, stone(1.25F, 4.2F).sound(SoundType.BASALT));
    public static final Block BLACKSTONE = register("blackstone", Block::new, stone(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new,
            stone(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", Block::new,
            stone(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Block::new, stone(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK));
    public static final Block BONE_BLOCK = register("bone_block", RotatedPillarBlock::new, stone(2.0F, 2.0F).mapColor(MapColor.SAND));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, stone(0.8F, 0.8F).mapColor(MapColor.QUARTZ));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new,
            stone(1.5F, 1.5F).mapColor(MapColor.COLOR_PURPLE).sound(SoundType.AMETHYST));
    /**
     * This plain block neither melts near light nor turns to water when broken, as vanilla
     * IceBlock does.
     */
    public static final Block ICE = register("ice", Block::new, Properties.of().mapColor(MapColor.ICE).strength(0.5F).sound(SoundType.GLASS).noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().mapColor(MapColor.ICE).strength(0.5F).sound(SoundType.GLASS));
    public static final Block BLUE_ICE = register("blue_ice", Block::new, Properties.of().mapColor(MapColor.ICE).strength(2.8F).sound(SoundType.GLASS));
    /**
     * The snow has a single fixed layer, unlike vanilla SnowLayerBlock with its eight layer
     * heights.
     */
    public static final Block SNOW = register("snow", p -> new Shaped(p, Shapes.box(0, 0, 0, 1, 0.125, 1)),
            Properties.of().mapColor(MapColor.SNOW).replaceable().strength(0.1F).sound(SoundType.SNOW));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW));
    /**
     * This is a full plain block with one state, while vanilla LayeredCauldronBlock has a hollow
     * shape and a level property.
     */
    public static final Block WATER_CAULDRON = register("water_cauldron", Block::new, metal(2.0F, 2.0F).noOcclusion());

    static {
        // Tags hold only the blocks listed in this static block and are bound at class load, while
        // vanilla reads tag members from data pack files, so its dirt and stone tags hold more
        // blocks.
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MYCELIUM);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.LOGS, OAK_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.DOORS, IRON_DOOR);
        for (net.minecraft.world.item.DyeColor color : net.minecraft.world.item.DyeColor.values()) {
            tag(BlockTags.WOOL, WOOL.pick(color));
            tag(BlockTags.TERRACOTTA, DYED_TERRACOTTA.pick(color));
        }
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) {
            block.addTag(tag);
        }
    }

    private static String name(net.minecraft.world.item.DyeColor color, String suffix) {
        return color.name().toLowerCase(Locale.ROOT) + "_" + suffix;
    }

    private static Properties stone(float hardness, float resistance) {
        return Properties.of().mapColor(MapColor.STONE).strength(hardness, resistance).sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    private static Properties metal(float hardness, float resistance) {
        return Properties.of().mapColor(MapColor.METAL).strength(hardness, resistance).sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    private static Properties glass() {
        return Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()
                .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p, d) -> false);
    }

    private static Properties plant() {
        return Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        Registry.registerForHolder(BuiltInRegistries.BLOCK, id, block);
        return block;
    }

    /** A plain block with a fixed shape. */
    private static final class Shaped extends Block {
        private final VoxelShape shape;

        Shaped(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** Fire: sets entities inside it alight and hurts them. */
    private static final class Fire extends Block {
        Fire(Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
    }
}
