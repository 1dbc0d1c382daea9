/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentIteratorType;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * An online player. What the server sends it (chat, action bar, sounds, particles) is kept as
 * plain text for reading, and the host-side methods act for it (click, dig, place, move).
 */
public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PersistentDataContainer data;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBar = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<Particle> particles = new CopyOnWriteArrayList<>();
    private final List<String> buttons = new CopyOnWriteArrayList<>();
    private InventoryView view = new InventoryView(null);
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking, online = true, op;
    private String locale = "en_us";
    private int experience;

    public Player(Server server, String name, Location location, PersistentDataContainer data) {
        super(location);
        this.server = server; this.name = name; this.data = data;
        // Each name always maps to the same UUID here, a name-based one made from "player:" and
        // the name, whereas the server takes the account's UUID.
        this.uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes());
    }

    @Override public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public void setOp(boolean op) { this.op = op; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /**
     * Always false in this stub; the server reports true once the player has died.
     */
    public boolean isDead() { return false; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public String getLocale() { return locale; }

    public void setLocale(String locale) { this.locale = locale; }

    public PlayerInventory getInventory() { return inventory; }

    /**
     * A fixed standing eye height; sneaking does not lower it here as it does on the server.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override public boolean teleport(Location to) {
        World from = getWorld();
        // Only a world change is announced, after the move; the server first fires a cancellable
        // PlayerTeleportEvent, which this stub never fires.
        super.teleport(to);
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    public void giveExp(int amount) { experience += amount; }

    public int getTotalExperience() { return experience; }

    @Override public void sendMessage(String message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
        message.iterable(ComponentIteratorType.DEPTH_FIRST).forEach(part -> {
            if (part.clickEvent() != null && part.clickEvent().action() == ClickEvent.Action.RUN_COMMAND) buttons.add(part.clickEvent().value());
        });
    }

    /** Clicks the last chat button received: runs its command as this player. */
    public boolean clickButton() { return performCommand(buttons.getLast().replaceFirst("^/", "")); }

    public void sendActionBar(Component message) { actionBar.add(PlainTextComponentSerializer.plainText().serialize(message)); }

    public Spigot spigot() { return new Spigot(); }

    /** The BungeeCord chat side of a player. */
    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            (type == ChatMessageType.ACTION_BAR ? actionBar : messages).add(text);
        }
    }

    public void playSound(Location at, String sound, float volume, float pitch) { sounds.add(sound + "@" + pitch); }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
        particles.add(particle);
    }

    /** Chat lines received, as plain text. */
    public List<String> messages() { return messages; }

    /** Action-bar lines received, as plain text. */
    public List<String> actionBar() { return actionBar; }

    /** Sounds played, as "name@pitch". */
    public List<String> sounds() { return sounds; }

    public List<Particle> particles() { return particles; }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    public InventoryView getOpenInventory() { return view; }

    /**
     * No InventoryOpenEvent or InventoryCloseEvent is fired on opening or closing here, unlike the
     * server.
     */
    public InventoryView openInventory(Inventory inventory) { view = new InventoryView(inventory); return view; }

    public void closeInventory() { view = new InventoryView(null); }

    /** Clicks a slot of the open chest. */
    public InventoryClickEvent click(int slot, ClickType type) {
        return server.getPluginManager().callEvent(new InventoryClickEvent(this, view.getTopInventory(), slot, type));
    }

    /** The first non-air block along the look direction, within the distance. */
    public Block getTargetBlockExact(int distance) {
        Location eye = getEyeLocation();
        var direction = eye.getDirection();
        // Fluids stop this march because they are not air, whereas the server's
        // getTargetBlockExact passes through them by default.
        for (double step = 0; step <= distance; step += 0.05) {
            Location at = eye.clone().add(direction.clone().multiply(step));
            Block block = at.getBlock();
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /** Right click with the item in hand, on a block or into the air; returns the event after its handlers. */
    public PlayerInteractEvent rightClick(Block block) {
        ItemStack item = inventory.getItemInMainHand();
        return server.getPluginManager().callEvent(new PlayerInteractEvent(this,
                block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item.getType() == Material.AIR ? null : item, block, EquipmentSlot.HAND));
    }

    /** Starts digging a block: the damage event. */
    public BlockDamageEvent damage(Block block) {
        return server.getPluginManager().callEvent(new BlockDamageEvent(this, block, inventory.getItemInMainHand()));
    }

    /** Digs a block out as the player would: damage first, then the break. */
    public boolean dig(Block block) {
        return !damage(block).isCancelled() && breakBlock(block);
    }

    /**
     * Breaks the block with the tool in hand: the break event with the block's experience, the
     * block turned to air, its drops through BlockDropItemEvent, the experience as an orb and
     * the tool worn by one.
     */
    public boolean breakBlock(Block block) {
        ItemStack tool = inventory.getItemInMainHand();
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        boolean survival = gameMode == GameMode.SURVIVAL;
        if (survival && block.isPreferredTool(tool)) event.setExpToDrop(block.experience());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        BlockState state = block.getState();
        List<ItemStack> drops = survival ? block.getDrops(tool) : List.of();
        block.setType(Material.AIR);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        if (!drops.isEmpty()) {
            List<Item> items = new ArrayList<>(drops.stream().map(drop -> block.getWorld().dropItem(center, drop)).toList());
            BlockDropItemEvent dropped = server.getPluginManager().callEvent(new BlockDropItemEvent(block, state, this, items));
            if (dropped.isCancelled()) items.forEach(Entity::remove);
        }
        if (event.getExpToDrop() > 0) {
            block.getWorld().spawn(center, ExperienceOrb.class, orb -> orb.setExperience(event.getExpToDrop()));
        }
        ItemMeta meta = tool.getItemMeta();
        if (survival && meta instanceof Damageable worn) {
            // Always exactly one point, with no Unbreaking roll and no breaking at full wear,
            // unlike the server.
            worn.setDamage(worn.getDamage() + 1);
            tool.setItemMeta(meta);
        }
        return true;
    }

    /** Places a block of the given type, unless a handler cancels it. */
    public BlockPlaceEvent place(Block block, Material type) {
        Material before = block.getType();
        // The item in hand is not used up here, unlike a survival placement on the server.
        block.setType(type);
        BlockPlaceEvent event = server.getPluginManager().callEvent(new BlockPlaceEvent(block, this));
        if (event.isCancelled()) block.setType(before);
        return event;
    }

    @Override public String toString() { return "Player{" + name + "}"; }
}
