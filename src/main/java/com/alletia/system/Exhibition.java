package com.alletia.system;

import com.mojang.math.Transformation;
import com.alletia.Compat;
import com.alletia.block.BombBlock;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;
import com.alletia.warhead.Warheads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A labelled exhibition hall of every warhead and vehicle, laid out from the
 * live warhead registry.
 *
 * <p>{@link #plan()} lays the hall out without touching a level, and
 * {@link #locate} answers positions in the same frame {@link #build} uses.
 * Every entity spawned carries {@link #TAG}.
 */
public final class Exhibition {
    /** Tag on every spawned entity: the handle by which the hall is cleared. */
    public static final String TAG = "alletia_exhibit";

    /** Longest a gallery's row runs before the row breaks. */
    public static final int ROW_MAX = 96;
    /**
     * Blocks from a row's trim line to its stand; also the smallest bomb slot.
     */
    public static final int AISLE = 4;
    /**
     * Depth of a plinth row.
     */
    public static final int PLINTH = 3;
    /**
     * Space between one row's stand and the next row's trim line; also added to the hall width.
     */
    public static final int GAP = 2;
    /** Vehicles face the aisle, so their gallery is deeper than a plinth row. */
    public static final int HANGAR = 28;
    /**
     * Margin at each side and behind the last row; also the slot width of each missile.
     */
    public static final int SIDE = 5;
    /**
     * Depth of the lobby; the first aisle starts at LOBBY + 1.
     */
    public static final int LOBBY = 10;
    /**
     * The interior runs from y = 1 to HEIGHT - 1, with the roof at HEIGHT.
     */
    public static final int HEIGHT = 18;
    /**
     * Height of the low lamps, the doorway lintel and the gallery titles.
     */
    public static final int LAMP_HEIGHT = 6;
    /** Half-width, in blocks, of the door. */
    public static final int DOOR = 2;

    private Exhibition() {
    }

    /**
     * One gallery per warhead category, plus the missiles and the vehicles.
     */
    public enum Gallery {
        /**
         * Declaration order is the order galleries stand from the door back, and plan indexes its
         * per-gallery lists by ordinal.
         */
        TACTICAL(Blocks.CONCRETE.pick(DyeColor.LIME), ChatFormatting.GREEN),
        STRATEGIC(Blocks.CONCRETE.pick(DyeColor.YELLOW), ChatFormatting.YELLOW),
        MASSIVE(Blocks.CONCRETE.pick(DyeColor.ORANGE), ChatFormatting.GOLD),
        CATACLYSM(Blocks.CONCRETE.pick(DyeColor.PURPLE), ChatFormatting.LIGHT_PURPLE),
        ICBM(Blocks.CONCRETE.pick(DyeColor.RED), ChatFormatting.RED),
        VEHICLES(Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE), ChatFormatting.AQUA);

        /** The gallery's trim block. */
        final Block trim;
        final ChatFormatting colour;

        Gallery(Block trim, ChatFormatting colour) {
            this.trim = trim;
            this.colour = colour;
        }

        /** Translation key of the gallery's title. */
        public String titleKey() {
            // For example exhibit.alletia.hall.tactical; header passes the gallery's exhibit
            // count as its argument.
            return "exhibit.alletia.hall." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Kind { BOMB, MISSILE, VEHICLE }

    /**
     * One stocked plinth or vehicle mount. A bomb and a missile carry a
     * {@link #warhead}; a vehicle carries a {@link #vehicle} id.
     */
    public record Exhibit(Kind kind, Gallery gallery, @Nullable Warhead warhead, String vehicle, int x, int z,
                          int width) {
        /** Centre of the exhibit's span along the row. */
        public int centreX() {
            // A 5-wide slot at x = 20 centres on 22.
            return x + width / 2;
        }

        /** What to name this exhibit: a warhead id, or a vehicle id. */
        public String id() {
            return warhead != null ? warhead.id() : vehicle;
        }

        @Nullable
        public Warhead warhead() {
            return warhead;
        }
    }

    /**
     * One row of stock backed on to its aisle. Galleries are packed in order
     * and a row never runs past {@link #ROW_MAX}.
     */
    public record Row(Gallery gallery, int x0, int x1, int aisleZ, int standZ, int standDepth, boolean first) {
        /** The line the exhibits of this row are centred on. */
        public int line() {
            // A plinth row of depth 3 centres on standZ + 1; the 28-deep hangar on standZ + 14.
            return standZ + standDepth / 2;
        }
    }

    /** The laid-out hall: dimensions, galleries and every object to place. */
    public record Plan(int width, int depth, List<Row> rows, List<Exhibit> exhibits) {
        /** How many exhibits of a kind stand in the hall. */
        public int count(Kind kind) {
            return (int) exhibits.stream().filter(e -> e.kind() == kind).count();
        }
    }

    /** One thing to stand in a row: a warhead to stock or a vehicle to mount. */
    private record Piece(Kind kind, @Nullable Warhead warhead, String vehicle, int width) {
        @Nullable
        public Warhead warhead() {
            return warhead;
        }
    }

    /** Mounts, in the order they stand. */
    private static final String[] VEHICLES = {"bomber", "tel_truck", "tank", "artillery"};
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * Lay the hall out without touching a level.
     */
    public static Plan plan() {
        List<List<Piece>> galleries = new ArrayList<>();
        for (Gallery gallery : Gallery.values()) {
            galleries.add(pieces(gallery));
        }
        // Pack galleries into rows no longer than ROW_MAX: a row breaks where
        // the next piece would overrun it, and where a gallery has used its
        // share of the rows it was given.
        record Pending(Gallery gallery, List<Piece> pieces, int length, boolean first) {
        }
        List<Pending> pending = new ArrayList<>();
        int widest = 0;
        for (Gallery gallery : Gallery.values()) {
            // The lists were filled in values() order, so the ordinal indexes the right gallery.
            List<Piece> pieces = galleries.get(gallery.ordinal());
            int total = pieces.stream().mapToInt(Piece::width).sum();
            // Rows the gallery gets if packed full, at least one so an empty gallery still runs
            // the loop; 150 blocks of stock gives (150 + 95) / 96 = 2 rows.
            int rows = Math.max(1, (total + ROW_MAX - 1) / ROW_MAX);
            // Each row aims at an even share, rounded up: 150 over 2 rows targets 75.
            int target = (total + rows - 1) / rows;
            List<Piece> row = new ArrayList<>();
            int rowLength = 0;
            int made = 0;
            for (Piece piece : pieces) {
                // A row breaks when the next piece would overrun ROW_MAX, or once it has reached
                // its share; the last allotted row breaks only on overrun, so overruns can still
                // give more rows than allotted.
                boolean atMark = rowLength + piece.width() > ROW_MAX
                        || (rowLength >= target && made < rows - 1);
                // An empty row never breaks, so a piece wider than ROW_MAX stands alone in its own
                // row.
                if (atMark && !row.isEmpty()) {
                    // Made == 0 marks a gallery's first row, which alone gets a header.
                    pending.add(new Pending(gallery, row, rowLength, made == 0));
                    widest = Math.max(widest, rowLength);
                    row = new ArrayList<>();
                    rowLength = 0;
                    made++;
                }
                row.add(piece);
                rowLength += piece.width();
            }
            // A gallery with no stock adds no row and so no header.
            if (!row.isEmpty()) {
                pending.add(new Pending(gallery, row, rowLength, made == 0));
                widest = Math.max(widest, rowLength);
            }
        }
        // The widest row plus a SIDE margin each way and a GAP; a widest row of 90 gives 90 + 10 +
        // 2 = 102.
        int width = widest + SIDE * 2 + GAP;
        List<Row> rows = new ArrayList<>();
        List<Exhibit> exhibits = new ArrayList<>();
        // The lobby runs from the front wall to LOBBY; the first aisle starts just past it.
        int z = LOBBY + 1;
        for (Pending p : pending) {
            int depth = p.gallery() == Gallery.VEHICLES ? HANGAR : PLINTH;
            // Each row is centred across the hall; half a block left over from an odd difference
            // falls on the far side.
            int x0 = (width - p.length()) / 2;
            Row row = new Row(p.gallery(), x0, x0 + p.length() - 1, z, z + AISLE, depth, p.first());
            rows.add(row);
            int x = x0;
            for (Piece piece : p.pieces()) {
                exhibits.add(new Exhibit(piece.kind(), p.gallery(), piece.warhead(), piece.vehicle(), x, row.line(),
                        piece.width()));
                x += piece.width();
            }
            // The next aisle starts GAP blocks past the back of this row's stand.
            z = row.standZ() + depth + GAP;
        }
        // Leaves SIDE floor blocks between the last stand and the back wall.
        int depth = z + SIDE - GAP + 1;
        return new Plan(width, depth, rows, exhibits);
    }

    /** The gallery's stock, in the order it stands. */
    private static List<Piece> pieces(Gallery gallery) {
        List<Piece> pieces = new ArrayList<>();
        if (gallery == Gallery.VEHICLES) {
            for (String vehicle : VEHICLES) {
                pieces.add(new Piece(Kind.VEHICLE, null, vehicle, vehicleSlot(vehicle)));
            }
            return pieces;
        }
        if (gallery == Gallery.ICBM) {
            for (Warhead warhead : Warheads.all()) {
                if (warhead.isMissile()) {
                    // Every missile takes a fixed SIDE-wide slot.
                    pieces.add(new Piece(Kind.MISSILE, warhead, "", SIDE));
                }
            }
            // The world breaker stands last in the missile gallery.
            pieces.add(new Piece(Kind.MISSILE, Warheads.WORLD_BREAKER, "", SIDE));
            return pieces;
        }
        // ICBM and VEHICLES have returned above; every other gallery must share its name with a
        // Warhead.Category constant, or valueOf throws IllegalArgumentException.
        Warhead.Category category = Warhead.Category.valueOf(gallery.name());
        for (Warhead warhead : Warheads.all()) {
            if (!warhead.isMissile() && warhead.category() == category) {
                pieces.add(new Piece(Kind.BOMB, warhead, "", bombSlot(warhead)));
            }
        }
        return pieces;
    }

    /**
     * How wide a bomb's slot is: its displayed hull length plus room either
     * side, never under four blocks.
     */
    static int bombSlot(Warhead warhead) {
        // AISLE serves as the four-block minimum; a hull displayed 3.2 blocks long takes ceil(3.2)
        // + 2 = 6.
        return Math.max(AISLE,
                (int) Math.ceil(WarheadShape.displayLength(warhead)) + 2);
    }

    /**
     * How wide a vehicle's mount is.
     */
    static int vehicleSlot(String vehicle) {
        return switch (vehicle) {
            case "bomber" -> 30;
            case "tank" -> 10;
            // Covers tel_truck and artillery.
            default -> 12;
        };
    }

    // === Placement ========================================================

    /** Maps hall-local coordinates to the world. */
    private record Frame(BlockPos origin, Direction forward, Direction right) {
        BlockPos at(int x, int y, int z) {
            return origin.relative(right, x).relative(forward, z).above(y);
        }

        /** Centre of a block column, {@code y} blocks above the block's base. */
        Vec3 centre(int x, double y, int z) {
            BlockPos block = at(x, 0, z);
            return new Vec3(block.getX() + 0.5, block.getY() + y, block.getZ() + 0.5);
        }
    }

    /** What was built and the volume it covers. */
    public record Built(Plan plan, BlockPos corner, BlockPos farCorner, int blocks) {
    }

    /** The hall's frame, the same one {@link #build} uses. */
    private static Frame frame(Plan plan, BlockPos entrance, Direction forward) {
        Direction right = forward.getClockWise();
        // The origin is the block under the entrance, moved left by half the width, so x = width /
        // 2 is the entrance column, the same column shell and lobby take as the door, and y = 0 is
        // the floor layer.
        return new Frame(entrance.below().relative(right, -plan.width() / 2), forward, right);
    }

    /**
     * Where a hall-local position stands in the world, for an entrance and a
     * heading. {@code x} and {@code z} are {@link Exhibit#x} and {@link Exhibit#z}.
     */
    public static BlockPos locate(Plan plan, BlockPos entrance, Direction forward, int x, int y, int z) {
        return frame(plan, entrance, forward).at(x, y, z);
    }

    /**
     * Build the hall, replacing a previous one from the same entrance.
     *
     * @param entrance the block the door opens at.
     * @param forward  the direction walking into the hall.
     */
    public static Built build(ServerLevel level, BlockPos entrance, Direction forward) {
        Plan plan = plan();
        Frame frame = frame(plan, entrance, forward);
        BlockPos a = frame.at(0, -1, 0);
        BlockPos b = frame.at(plan.width() - 1, HEIGHT + 1, plan.depth() - 1);
        // Both corners are lower corners, so the far block would fall outside the box; inflating
        // by one block takes it back in, with a block's margin all round.
        AABB box = new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(b)).inflate(1.0);

        // Clear old exhibit entities and any monsters inside the hall.
        for (Entity old : level.getEntities((Entity) null, box,
                e -> e.entityTags().contains(TAG) || e instanceof Enemy)) {
            // Discarding every tagged entity first lets a rebuild from the same entrance replace
            // labels and vehicles rather than stack them.
            old.discard();
        }

        int placed = shell(level, frame, plan);
        // Floors must follow shell, which clears the interior from y = 1 up, since plinth steps
        // stand at y = 1.
        placed += floors(level, frame, plan);
        for (Row row : plan.rows()) {
            if (row.first()) {
                header(level, frame, plan, row);
            }
        }
        // Exhibits go in after shell, whose interior pass would set y = 2 back to air, and on top
        // of the plinth step that floors raises at y = 1.
        for (Exhibit exhibit : plan.exhibits()) {
            place(level, frame, exhibit);
        }
        // Lobby repaints floor blocks that floors laid and front-wall blocks that shell laid, so
        // it must come after both.
        lobby(level, frame, plan);
        // The count covers only changes made by shell and floors, not exhibits, headers or lobby.
        return new Built(plan, a, b, placed);
    }

    private static int set(ServerLevel level, BlockPos pos, BlockState state) {
        // Block states are shared instances, so an identity test finds an unchanged block;
        // rebuilding over an intact hall counts only what changed.
        if (level.getBlockState(pos) == state) {
            return 0;
        }
        // FLAGS sends the change to clients without notifying neighbours and, with
        // UPDATE_KNOWN_SHAPE, without shape updates.
        level.setBlock(pos, state, FLAGS);
        return 1;
    }

    /**
     * Walls, roof, base and lamps: reinforced concrete walls with lead glass
     * windows between pilasters, and a ribbed glass skylight.
     */
    private static int shell(ServerLevel level, Frame frame, Plan plan) {
        BlockState concrete = ModBlocks.REINFORCED_CONCRETE.get().defaultBlockState();
        BlockState glass = ModBlocks.LEAD_GLASS.get().defaultBlockState();
        BlockState skylight = Blocks.GLASS.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState light = Blocks.LIGHT.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();

        int w = plan.width();
        int d = plan.depth();
        int door = w / 2;
        int count = 0;

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                boolean wall = x == 0 || z == 0 || x == w - 1 || z == d - 1;
                // A pilaster every eight blocks along each wall.
                boolean endWall = z == 0 || z == d - 1;
                // End walls run along x, so their pilasters fall on x, with the far corner column
                // forced to one; side walls run along z.
                boolean pillar = endWall ? x % 8 == 0 || x == w - 1 : z % 8 == 0;
                // Stone under the floor.
                count += set(level, frame.at(x, -1, z), stone);
                for (int y = 1; y < HEIGHT; y++) {
                    BlockState state;
                    if (wall) {
                        // The opening is 2 * DOOR + 1 = 5 blocks wide and DOOR + 3 = 5 blocks
                        // high, in the front wall only.
                        boolean doorway = z == 0 && Math.abs(x - door) <= DOOR && y <= DOOR + 3;
                        // Glass only in the middle band of the wall, between pilasters.
                        boolean window = y >= 4 && y <= LAMP_HEIGHT + 8 && !pillar;
                        state = doorway ? air : window ? glass : concrete;
                    } else {
                        // Ceiling lights at y = 17 on a 6-block grid offset 3, low lights at y = 6
                        // on a 5-block grid offset 2; the rest of the interior is cleared to air.
                        boolean lamp = (y == HEIGHT - 1 && x % 6 == SIDE - 2 && z % 6 == SIDE - 2)
                                || (y == LAMP_HEIGHT && x % SIDE == 2 && z % SIDE == 2);
                        state = lamp ? light : air;
                    }
                    count += set(level, frame.at(x, y, z), state);
                }
                // Roof: concrete ribs with skylight glass between them.
                boolean rib = wall || x % 8 == 0 || z % 8 == 0;
                // The roof sits at y = HEIGHT, just above the interior pass that stops at HEIGHT -
                // 1.
                count += set(level, frame.at(x, HEIGHT, z), rib ? concrete : skylight);
            }
        }
        return count;
    }

    /** The aisle, the plinth surfaces and the vehicle hangar floor. */
    private static int floors(ServerLevel level, Frame frame, Plan plan) {
        BlockState aisle = Blocks.SMOOTH_STONE.defaultBlockState();
        BlockState plinth = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState tarmac = Blocks.CONCRETE.pick(DyeColor.GRAY).defaultBlockState();
        BlockState marking = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();

        int count = 0;
        // Smooth stone over the whole interior floor.
        for (int x = 1; x < plan.width() - 1; x++) {
            for (int z = 1; z < plan.depth() - 1; z++) {
                count += set(level, frame.at(x, 0, z), aisle);
            }
        }
        for (Row row : plan.rows()) {
            BlockState trim = row.gallery().trim.defaultBlockState();
            // The trim runs the full length of the row, one block past each end.
            for (int x = row.x0() - 1; x <= row.x1() + 1; x++) {
                count += set(level, frame.at(x, 0, row.aisleZ()), trim);
                // The stand spans standZ to standZ + standDepth - 1; the blocks between the trim
                // line and the stand stay smooth stone as the walkway.
                for (int z = row.standZ(); z < row.standZ() + row.standDepth(); z++) {
                    if (row.gallery() == Gallery.VEHICLES) {
                        // A tarmac apron with a marked border.
                        boolean edge = z == row.standZ() || z == row.standZ() + row.standDepth() - 1
                                || x == row.x0() - 1 || x == row.x1() + 1;
                        count += set(level, frame.at(x, 0, z), edge ? marking : tarmac);
                    } else {
                        // A plinth is the floor plus one raised layer; its bomb or pad goes at y =
                        // 2.
                        count += set(level, frame.at(x, 0, z), plinth);
                        // A trim-coloured step at the front edge.
                        count += set(level, frame.at(x, 1, z),
                                z == row.standZ() ? trim : plinth);
                    }
                }
            }
        }
        return count;
    }

    /** Stock one plinth or seat one vehicle. */
    private static void place(ServerLevel level, Frame frame, Exhibit exhibit) {
        int cx = exhibit.centreX();
        // Labels and vehicles face back toward the door.
        Direction towardDoor = frame.forward().getOpposite();
        switch (exhibit.kind()) {
            case BOMB -> {
                Warhead warhead = exhibit.warhead();
                // Facing the frame's right lays the bomb along its row.
                BlockState state = ModArsenal.BOMB_BLOCKS.get(warhead.form()).get().defaultBlockState()
                        .setValue(BombBlock.FACING, frame.right());
                BlockPos pos = frame.at(cx, 2, exhibit.z());
                level.setBlock(pos, state, Block.UPDATE_ALL);
                // The exhibit flag and warhead are set only if the placed block carries the
                // expected entity.
                if (level.getBlockEntity(pos) instanceof BombBlockEntity bomb) {
                    bomb.setExhibit(true);
                    bomb.setWarhead(warhead);
                }
                placard(level, frame, exhibit, warheadText(exhibit));
            }
            case MISSILE -> {
                Warhead warhead = exhibit.warhead();
                BlockPos pos = frame.at(cx, 2, exhibit.z());
                level.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState(), Block.UPDATE_ALL);
                if (level.getBlockEntity(pos) instanceof LaunchPadBlockEntity pad) {
                    pad.setExhibit(true);
                    pad.loadMissile(null, warhead);
                }
                placard(level, frame, exhibit, warheadText(exhibit));
            }
            case VEHICLE -> {
                // 1.05 sets the vehicle just above the apron's top face at y = 1.
                Vec3 at = frame.centre(cx, 1.05, exhibit.z());
                float yaw = towardDoor.toYRot();
                Entity vehicle = switch (exhibit.vehicle()) {
                    case "bomber" -> BomberEntity.create(level, at.x, at.y, at.z, yaw);
                    case "tel_truck" -> TelTruckEntity.create(level, at, yaw);
                    case "tank" -> TankEntity.create(level, at, yaw);
                    default -> ArtilleryEntity.create(level, at, yaw);
                };
                vehicle.addTag(TAG);
                level.addFreshEntity(vehicle);
                MutableComponent text = Component.translatable("item.alletia." + exhibit.vehicle())
                        .withStyle(exhibit.gallery().colour, ChatFormatting.BOLD)
                        .append(Component.literal("\n"))
                        .append(Component.translatable("tooltip.alletia." + exhibit.vehicle()).withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\n"))
                        .append(Component.translatable("exhibit.alletia.drive").withStyle(ChatFormatting.DARK_AQUA));
                // At the front edge of the hangar apron.
                Vec3 pos = frame.centre(cx, 2.1, exhibit.z() - HANGAR / 2).add(Compat.normal(towardDoor).scale(0.45));
                // Exhibit.z() is standZ + HANGAR / 2, so subtracting HANGAR / 2 lands on standZ,
                // the apron's front row; 0.45 toward the door keeps the label within that column.
                label(level, pos, towardDoor, text, 0.8f, 220);
            }
        }
    }

    /** Name, radius and traits of an exhibit's warhead. */
    private static MutableComponent warheadText(Exhibit exhibit) {
        Warhead warhead = exhibit.warhead();
        MutableComponent text = Component.translatable("item.alletia." + warhead.id()).withStyle(exhibit.gallery().colour, ChatFormatting.BOLD)
                .append(Component.literal("\n"))
                .append(Component.translatable("exhibit.alletia.radius", warhead.radius()).withStyle(ChatFormatting.WHITE));
        for (Warhead.Trait trait : warhead.traits()) {
            text.append(Component.literal("\n"))
                    .append(Component.translatable("trait.alletia." + trait.name().toLowerCase(Locale.ROOT))
                            .withStyle(ChatFormatting.GRAY));
        }
        return text;
    }

    /** A label on the front face of the exhibit's stand. */
    private static void placard(ServerLevel level, Frame frame, Exhibit exhibit, Component text) {
        Direction towardDoor = frame.forward().getOpposite();
        // Exhibit.z() - 1 is standZ, the plinth's trim step; 0.52 toward the door sets the text
        // just in front of that block's face, which lies 0.5 from its centre.
        Vec3 pos = frame.centre(exhibit.centreX(), 1.12, exhibit.z() - 1).add(Compat.normal(towardDoor).scale(0.52));
        // 32 per block of slot, at least 80: a 5-wide slot wraps at 160.
        int lineWidth = Math.max(80, exhibit.width() * 32);
        label(level, pos, towardDoor, text, 0.6f, lineWidth);
    }

    /**
     * A gallery's title and exhibit count, over its first row.
     */
    private static void header(ServerLevel level, Frame frame, Plan plan, Row row) {
        // Counts the whole gallery across all its rows, not just this one.
        long count = plan.exhibits().stream().filter(e -> e.gallery() == row.gallery()).count();
        Component text = Component.translatable(row.gallery().titleKey(), count)
                .withStyle(row.gallery().colour, ChatFormatting.BOLD);
        // AisleZ + 2 hangs the title over the aisle in front of the gallery's first row.
        Vec3 pos = frame.centre(plan.width() / 2, (double) LAMP_HEIGHT + 0.5, row.aisleZ() + 2);
        label(level, pos, frame.forward().getOpposite(), text, 2.4f, 400);
    }

    /**
     * The lobby: a hazard-striped floor and archway, with the hall's title
     * and subtitle.
     */
    private static void lobby(ServerLevel level, Frame frame, Plan plan) {
        BlockState black = Blocks.CONCRETE.pick(DyeColor.BLACK).defaultBlockState();
        BlockState yellow = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
        int door = plan.width() / 2;
        for (int x = 1; x < plan.width() - 1; x++) {
            for (int z = 1; z <= LOBBY - 2; z++) {
                // Stripes run two on, two off along the diagonal, only on the lobby's front and
                // back floor rows and the two columns in line with the door posts.
                boolean stripe = (x + z) % 4 < 2 && (z == 1 || z == LOBBY - 2 || Math.abs(x - door) == DOOR + 1);
                set(level, frame.at(x, 0, z), stripe ? yellow : black);
            }
        }
        // Hazard-striped posts either side of the doorway, with a striped
        // lintel across them.
        for (int y = 1; y <= LAMP_HEIGHT; y++) {
            // Posts stand one block outside the doorway, at door plus or minus DOOR + 1, reaching
            // the lintel at LAMP_HEIGHT just above the 5-high opening.
            for (int side = -1; side <= 1; side += 2) {
                set(level, frame.at(door + side * (DOOR + 1), y, 0), y % 2 == 0 ? yellow : black);
            }
        }
        for (int x = door - DOOR - 1; x <= door + DOOR + 1; x++) {
            set(level, frame.at(x, LAMP_HEIGHT, 0), x % 2 == 0 ? yellow : black);
        }
        // Title and subtitle inside the lobby.
        Direction towardDoor = frame.forward().getOpposite();
        Component title = Component.translatable("exhibit.alletia.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        label(level, frame.centre(door, 8.0, LOBBY - 1), towardDoor, title, 3.2f, 500);
        // The first argument counts bombs and missiles together, the second vehicles.
        Component subtitle = Component.translatable("exhibit.alletia.subtitle",
                plan.count(Kind.BOMB) + plan.count(Kind.MISSILE), plan.count(Kind.VEHICLE))
                .withStyle(ChatFormatting.GRAY);
        label(level, frame.centre(door, LAMP_HEIGHT + 0.6, LOBBY - 1), towardDoor, subtitle, 1.4f, 600);
        // The title again, outside over the entrance.
        label(level, frame.centre(door, 7.3, 0)
                .add(Compat.normal(towardDoor).scale(0.55)), towardDoor, title, 1.6f, 500);
    }

    /**
     * Spawn a text display at {@code pos}, facing the given direction.
     */
    static void label(ServerLevel level, Vec3 pos, Direction facing, Component text, float scale, int lineWidth) {
        var display = Compat.create(EntityTypes.TEXT_DISPLAY, level);
        // Without a display entity the label is skipped silently.
        if (display == null) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("text", Compat.componentTag(text, level));
        tag.putInt("line_width", lineWidth);
        tag.putInt("background", 0xB0101418); // translucent dark background
        tag.putString("billboard", "fixed");  // faces the given direction only
        tag.putString("alignment", "center");
        tag.putFloat("view_range", 1.5f);
        // Explicit brightness, so the text is lit regardless of surroundings.
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("sky", 15);
        brightness.putInt("block", 15);
        tag.put("brightness", brightness);
        // Scale goes in through the transformation.
        Vector3f scale3 = new Vector3f(scale);
        // If the transformation fails to encode, the tag carries none and the display keeps its
        // default scale.
        Transformation.EXTENDED_CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE,
                        new Transformation(null, null, scale3, null))
                .result().ifPresent(pairs -> tag.put("transformation", pairs));

        Compat.loadEntity(display, tag, level);
        Compat.moveTo(display, pos.x, pos.y, pos.z, facing.toYRot(), 0.0f);
        display.addTag(TAG);
        // Load the label's chunk before spawning into it.
        level.getChunkAt(BlockPos.containing(pos));
        level.addFreshEntity(display);
    }
}
