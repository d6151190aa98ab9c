package com.alletia.gametest;

import com.alletia.Nbt;
import com.alletia.block.BombBlock;
import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.crafting.AssemblyCost;
import com.alletia.item.CustomBombs;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModDataComponents;
import com.alletia.system.CustomFuses;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Bombs you forge at the table, and the table that forges them: designs and their ids, custom
 * stacks, the assembly table's whole job, and the remote and airburst fuses.
 */
public final class ArmoryTests {

    /**
     * Holds only static game tests, so it is never instantiated.
     */
    private ArmoryTests() {
    }

    /**
     * Every test here runs on this one structure template, so the name must match a template the
     * game-test framework can load.
     */
    private static final String BUNKER = "bunker";

    /** Total item count of an assembly cost. */
    private static int total(List<AssemblyCost.Line> cost) {
        // Sums the counts of every line, so two lines of the same item both count; an empty cost
        // gives 0.
        int n = 0;
        for (AssemblyCost.Line line : cost) n += line.count();
        return n;
    }

    /** A forged design is a real warhead, keeps its identity across ids, and gets heavier as you turn it up. */
    @GameTest(template = BUNKER, batch = "armory")
    public static void designsSurviveTheirIdAndScaleWithPower(GameTestHelper helper) {
        // Power 7 sits strictly between the withPower(1) and withPower(10) copies below, so both
        // strict radius comparisons have room to hold.
        CustomDesign design = new CustomDesign(
                CustomDesign.Casing.HEAVY, CustomDesign.Payload.NUCLEAR, CustomDesign.Payload.INCENDIARY,
                7, CustomDesign.Fuse.AIRBURST, 3, CustomDesign.Marking.TEXT, 4, "Big Red 2");

        // The id is all the world knows it by.
        String id = design.encode();
        helper.assertTrue(CustomDesign.isCustom(id), "A design id carries the custom prefix");
        // This compares with equals, so parse must rebuild every field from the id, the name
        // included.
        helper.assertTrue(design.equals(CustomDesign.parse(id)), "A design reads back from its id: " + id);

        Warhead warhead = Warheads.byId(id);
        // assertTrue throws on failure, so this null guard stops the test before the next
        // assertion dereferences the warhead.
        helper.assertTrue(warhead != null && warhead.radius() == design.radius(),
                "Warheads.byId builds the design's warhead");
        helper.assertTrue(warhead.is(Warhead.Trait.INCENDIARY) && warhead.fallout() > 0,
                "The payloads become traits (incendiary) and fallout (nuclear)");
        helper.assertTrue(warhead.category() == Warhead.Category.MASSIVE,
                "A heavy casing is a massive bomb");

        // There are two rejections: a custom-prefixed id with an unreadable body, and a plain
        // table id with no prefix. Both must come back null rather than throw.
        helper.assertTrue(CustomDesign.parse("custom~zz") == null && CustomDesign.parse("fat_man") == null,
                "Malformed and table ids are not designs");
        // The expected value shows the rule: angle brackets, the slash, the semicolon and the
        // exclamation mark are dropped, and the letters keep their order.
        helper.assertTrue(CustomDesign.cleanName("<b>Bad;Name!</b>").equals("bBadNameb"),
                "Names are cleaned");

        // More power means a wider blast, and it costs more material.
        CustomDesign weak = design.withPower(1);
        CustomDesign strong = design.withPower(10);
        // Power 1, 7 and 10 must give strictly increasing radii. Equal radii at two powers fail
        // this.
        helper.assertTrue(strong.radius() > design.radius() && design.radius() > weak.radius(),
                "Power widens the blast");
        helper.assertTrue(total(AssemblyCost.of(strong)) > total(AssemblyCost.of(weak)),
                "More power costs more material");

        // One of each payload, no more.
        helper.assertTrue(design.withPrimary(CustomDesign.Payload.INCENDIARY).secondary() == null,
                "The same payload cannot be picked twice");

        // Fallout is the price of nuclear material, not of being big.
        CustomDesign clean = design
                .withPrimary(CustomDesign.Payload.HIGH_EXPLOSIVE).withSecondary(CustomDesign.Payload.EMP);
        // This is still the heavy casing at power 7. Swapping out the nuclear payload alone must
        // bring radiation and fallout to zero.
        helper.assertTrue(clean.radiation() == 0 && clean.toWarhead().fallout() == 0,
                "A conventional design is clean");

        // And a missile casing flies, from a launcher or an open pad.
        CustomDesign missile = design.withCasing(CustomDesign.Casing.MISSILE);
        helper.assertTrue(missile.toWarhead().isMissile() && missile.toWarhead().is(Warhead.Trait.MOBILE),
                "A missile casing flies, from a TEL or an open pad");

        // The fuse decides when it goes off.
        helper.assertTrue(design.withFuse(CustomDesign.Fuse.TIMER).toWarhead().countdownTicks() == 200,
                "The timer fuse sets the countdown");
        helper.succeed();
    }

    /** A forged bomb or missile stack carries the design, and reads its stats and warhead back off it. */
    @GameTest(template = BUNKER, batch = "armory")
    public static void customStacksCarryTheirDesignAndStats(GameTestHelper helper) {
        // The name set here is what ModArsenal.name must hand back further down.
        CustomDesign design = CustomDesign.starter().withName("Test Shot").withMarking(CustomDesign.Marking.SKULL);

        // A bomb casing comes back a custom bomb carrying the design.
        ItemStack bomb = CustomBombs.create(design.encode());
        helper.assertTrue(bomb.is(ModArsenal.CUSTOM_BOMB.get()), "A bomb casing makes a custom bomb");
        helper.assertTrue(design.encode().equals(ModDataComponents.DESIGN.get(bomb)), "The design is on the stack");

        // STATS can be absent, so the null check comes before any Nbt read.
        CompoundTag stats = ModDataComponents.STATS.get(bomb);
        helper.assertTrue(stats != null
                        && Nbt.getInt(stats, "Radius") == design.radius()
                        && Nbt.getInt(stats, "Damage") == design.damage(),
                "The stats are stamped on the stack");

        // The item reads the warhead off the stack.
        Warhead warhead = ModArsenal.CUSTOM_BOMB.get().warhead(bomb);
        helper.assertTrue(warhead.id().equals(design.encode()), "The item reads its warhead off the stack");

        // A custom warhead maps back to a custom stack and keeps its name.
        helper.assertTrue(ModArsenal.stack(warhead).is(ModArsenal.CUSTOM_BOMB.get()),
                "A custom warhead hands back a custom stack");
        helper.assertTrue(ModArsenal.name(warhead.id()).getString().equals("Test Shot"),
                "A custom warhead keeps its own name");

        // A missile casing comes back a missile.
        ItemStack missile = CustomBombs.create(design.withCasing(CustomDesign.Casing.MISSILE).encode());
        helper.assertTrue(missile.is(ModArsenal.CUSTOM_MISSILE.get()), "A missile casing makes a custom missile");

        // And a blueprint keeps the design too.
        ItemStack plan = CustomBombs.blueprint(design.encode());
        helper.assertTrue(plan.is(ModArsenal.BLUEPRINT.get())
                        && design.equals(CustomBombs.design(plan)),
                "A blueprint keeps the design");
        helper.succeed();
    }

    /**
     * The whole job, on the bench: no material means the red lamp, which clears after a while; with
     * the material the job starts and uses it up, and after the build the bomb waits on the bench
     * until the player takes it into the inventory.
     */
    @GameTest(template = BUNKER, batch = "assembly", timeoutTicks = 900)
    public static void theAssemblyTableBuildsAndHoldsTheBomb(GameTestHelper helper) {
        // This position is relative to the template; helper.setBlock turns it into a world
        // position.
        BlockPos at = new BlockPos(4, 1, 4);
        helper.setBlock(at, ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState());
        AssemblyTableBlockEntity table = (AssemblyTableBlockEntity) GameTestCompat.blockEntity(helper, at);
        Player player = GameTestCompat.survivalPlayer(helper);

        CustomDesign design = CustomDesign.starter().withPower(2).withName("Bench Test");
        // The first start comes before the player holds any material, so it must report MISSING
        // instead of starting.
        table.start(player, design.encode());
        helper.assertTrue(table.state() == AssemblyTableBlockEntity.State.MISSING,
                "No material: red lamp");

        // Give it exactly what it asks for.
        List<AssemblyCost.Line> cost = AssemblyCost.of(design);
        // The player gets exact counts and nothing extra, so the zero counts checked later prove
        // each line was taken in full.
        for (AssemblyCost.Line line : cost) {
            player.getInventory().add(new ItemStack(line.item(), line.count()));
        }

        // A red lamp clears after a while.
        helper.runAfterDelay(90L, () -> {
            // The 90-tick wait must outlast how long the table holds MISSING; if that hold grows
            // past 90, this assertion fails.
            helper.assertTrue(table.state() == AssemblyTableBlockEntity.State.IDLE,
                    "The red lamp clears after a while");

            // The same player starts again, now carrying the material added after the first start.
            table.start(player, design.encode());
            helper.assertTrue(table.state() == AssemblyTableBlockEntity.State.WORKING,
                    "With the material it starts");
            for (AssemblyCost.Line line : cost) {
                helper.assertTrue(AssemblyCost.count(player.getInventory(), line.item()) == 0,
                        "The material is used up");
            }

            // Wait out the build.
            helper.runAfterDelay(AssemblyTableBlockEntity.buildTicks(design.toWarhead()) + 5, () -> {
                // The wait is the build time plus 5 ticks of slack, so the finishing tick has
                // passed. The test's 900-tick timeout must cover 90 + build time + 5.
                helper.assertTrue(table.state() == AssemblyTableBlockEntity.State.DONE,
                        "The job finishes");
                helper.assertTrue(table.job() != null && table.job().id().equals(design.encode()),
                        "The bomb waits on the bench");

                // collect must return true when it hands the bomb over.
                helper.assertTrue(table.collect(player), "The player takes it");
                boolean found = false;
                // Every slot is scanned, because the inventory may place the stack in any of them.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (stack.is(ModArsenal.CUSTOM_BOMB.get()) && design.equals(CustomBombs.design(stack))) {
                        found = true;
                    }
                }
                helper.assertTrue(found, "The finished bomb is in the inventory with its design");
                // After collect the job leaves the bench, so the table must be back to IDLE.
                helper.assertTrue(table.state() == AssemblyTableBlockEntity.State.IDLE,
                        "The bench is free again");
                helper.succeed();
            });
        });
    }

    /** Remote and airburst fuses fire on their own terms — on the detonator, and low over the ground. */
    @GameTest(template = BUNKER, batch = "fuses", timeoutTicks = 200)
    public static void remoteAndAirburstFuses(GameTestHelper helper) {
        Player player = GameTestCompat.survivalPlayer(helper);

        // A remote bomb waits for the detonator.
        CustomDesign remote = CustomDesign.starter().withCasing(CustomDesign.Casing.SMALL)
                .withPower(1).withFuse(CustomDesign.Fuse.REMOTE).withName("Remote Test");
        BlockPos at = new BlockPos(4, 1, 4);
        // The block is placed first, then its warhead is replaced with the remote design's.
        helper.setBlock(at, ModArsenal.BOMB_BLOCKS.get(Warhead.Form.GRAVITY).get().defaultBlockState());
        BombBlockEntity bomb = (BombBlockEntity) GameTestCompat.blockEntity(helper, at);
        bomb.setWarhead(remote.toWarhead());
        bomb.arm(player);

        // The player stands 3 blocks east of the bomb's centre when triggerRemote is later called
        // with that player.
        Vec3 near = Vec3.atCenterOf(helper.absolutePos(at)).add(3.0, 0.0, 0.0);
        player.setPos(near.x, near.y, near.z);

        // After 60 ticks a remote fuse must not have fired on its own, so the block is still a
        // bomb.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(helper.getBlockState(at).getBlock() instanceof BombBlock,
                    "A remote bomb waits for the detonator");

            // This returns how many bombs it set off; >= 1 leaves room for other armed bombs in
            // the level.
            helper.assertTrue(CustomFuses.triggerRemote(helper.getLevel(), player) >= 1,
                    "The detonator finds it");

            // Airburst fires a few blocks over the ground, not forty blocks up.
            Warhead air = CustomDesign.starter().withFuse(CustomDesign.Fuse.AIRBURST).toWarhead();
            // These two points are 40 and 3 blocks straight above the bomb's centre. Airburst must
            // refuse the first and fire at the second.
            Vec3 high = Vec3.atCenterOf(helper.absolutePos(at)).add(0.0, 40.0, 0.0);
            Vec3 low = Vec3.atCenterOf(helper.absolutePos(at)).add(0.0, 3.0, 0.0);
            helper.assertTrue(!CustomFuses.airburst(helper.getLevel(), air, high)
                            && CustomFuses.airburst(helper.getLevel(), air, low),
                    "Airburst fires low over the ground, not high up");

            // Another 40 ticks lets the triggered bomb go off; 60 + 40 stays under the 200-tick
            // timeout.
            helper.runAfterDelay(40L, () -> {
                helper.assertTrue(!(helper.getBlockState(at).getBlock() instanceof BombBlock),
                        "Triggered, it goes off");
                helper.succeed();
            });
        });
    }
}
