package sylazo;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import sylazo.maintenance.Backups;
import sylazo.maintenance.Updater;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;

import io.papermc.paper.entity.TeleportFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    private static Sylazo instance;
    public Set<UUID> dominuses;
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();
    // Keys are "<viewerUuid>:<playerUuid>". Presence = suppress that player's
    // PLAYER_INFO_REMOVE towards that viewer.
    private final ConcurrentHashMap<String, Boolean> suppressTabRemoveFor = new ConcurrentHashMap<>();

    private Random random;
    private Map<UUID, org.bukkit.entity.Entity> heldEntities;
    private SuperMobs superMobs;
    private Backups backups;
    private Updater updater;
    private BukkitTask entityHolderTask;
    private BukkitTask modeBarTask;
    // Per-Sylazo BossBar summarising active world-control modes.
    private final Map<UUID, BossBar> modeBars = new HashMap<>();
    // Vehicle riders currently carried by the entity-holder. Their VEHICLE_MOVE packets
    // are cancelled so they don't override the holder-issued teleports.
    private volatile Set<UUID> heldVehiclePassengers = Collections.emptySet();

    @Override
    public void onEnable() {
        instance = this;

        // Apply any staged restore before the default config is written
        final String restored = Backups.applyPendingRestore( this );

        saveDefaultConfig();
        verifyConfigYml();
        reloadLanguages();

        // The restore message is sent only after languages are loaded, so Lang can resolve the
        // key.
        if (restored != null) {
            Bukkit.getConsoleSender().sendMessage( Lang.get( Bukkit.getConsoleSender(), "cmd.backup.restored", restored ) );
        }

        // A copy-on-write set lets the packet listeners iterate dominuses from other threads while
        // the main thread changes it.
        dominuses = new CopyOnWriteArraySet<>();
        random = new Random();
        heldEntities = new HashMap<>();
        superMobs = new SuperMobs();

        getServer().getPluginManager().registerEvents( this, this );

        getCommand( "sylazo" ).setExecutor( this );
        getCommand( "sylazo" ).setTabCompleter( this );

        entityHolderTask = Bukkit.getScheduler().runTaskTimer( this, () -> {
            // Rebuild the vehicle-passenger set every tick; listeners read the volatile
            // reference, so no lock is needed for the holder state.
            final Set<UUID> vehiclePassengers = new HashSet<>();
            for ( Iterator<Map.Entry<UUID, Entity>> iterator = heldEntities.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry<UUID, Entity> entry = iterator.next();
                // Held entities that were removed or died are dropped first, before their owner is
                // looked up.
                if ( !entry.getValue().isValid() ) {
                    iterator.remove();
                    continue;
                }

                final Player player = Bukkit.getPlayer( entry.getKey() );
                // An offline holder keeps its entry but the entity is not moved, and it is left
                // out of this tick's passenger set.
                if ( player != null ) {
                    // The entity_holder is bound to the main hand; release the held
                    // entity once it is no longer held there.
                    final ItemStack currentMain = player.getInventory().getItem( player.getInventory().getHeldItemSlot() );
                    if ( !"entity_holder".equals( ItemUtils.getItemId( currentMain ) ) ) {
                        iterator.remove();
                        // A negative fall distance means the released entity takes no fall damage
                        // when it lands.
                        entry.getValue().setFallDistance( -10f );
                        continue;
                    }

                    // Resetting ticks lived keeps held items and falling blocks from despawning
                    // while they are carried.
                    if ( entry.getValue() instanceof Item || entry.getValue() instanceof FallingBlock ) entry.getValue().setTicksLived( 1 );

                    // Keeps the entity 3 blocks out along the eye direction, measured from the
                    // feet location and not the eyes.
                    final Location loc = player.getLocation().add( player.getEyeLocation().getDirection().normalize().multiply( 3 ) );
                    final Entity held = entry.getValue();
                    // RETAIN_PASSENGERS lets a carried vehicle move together with its riders.
                    held.teleport( loc, TeleportFlag.EntityState.RETAIN_PASSENGERS );
                    // Force rider/vehicle sync after moving the held entity.
                    resyncVehiclePassengers( held );
                    collectVehiclePassengers( held, vehiclePassengers );
                }
            }
            // Publishes the new passenger set as a single volatile write, so readers see either
            // the old set or the new one.
            heldVehiclePassengers = vehiclePassengers;
        }, 0L, 1L );

        // Refresh the mode bar of every online Sylazo every 2 ticks.
        modeBarTask = Bukkit.getScheduler().runTaskTimer( this, () -> {
            for ( final java.util.UUID uuid : dominuses ) {
                final org.bukkit.entity.Player ctrl = Bukkit.getPlayer( uuid );
                if ( ctrl == null ) continue;
                sendModeBar( ctrl );
            }
        }, 0L, 2L );

        getLogger().info( "Sylazo 15.125.3 enabled for Paper 1.21+." );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_SOUND
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    final int entityId = event.getPacket().getIntegers().read( 0 );
                    for ( final java.util.UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        if ( ctrl.getEntityId() == entityId ) {
                            final SylazoConfig cfg = getPlayerConfig( uuid );
                            // The first Sylazo whose entity id matches decides the packet, and
                            // the loop ends with it whether or not the sound is muted.
                            final boolean mute = observerIsSylazo ? cfg.isSylazoMuteSounds() : cfg.isPlayersMuteSounds();
                            if ( mute ) event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.NAMED_SOUND_EFFECT
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    // Sound positions arrive as integers in eighths of a block, so dividing by 8.0
                    // gives block coordinates; a raw value of 84 becomes 10.5.
                    final double px = event.getPacket().getIntegers().read( 0 ) / 8.0;
                    final double py = event.getPacket().getIntegers().read( 1 ) / 8.0;
                    final double pz = event.getPacket().getIntegers().read( 2 ) / 8.0;
                    for ( final java.util.UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        final SylazoConfig cfg = getPlayerConfig( uuid );
                        final boolean mute = observerIsSylazo ? cfg.isSylazoMuteSounds() : cfg.isPlayersMuteSounds();
                        if ( !mute ) continue;
                        if ( ctrl.getWorld() != event.getPlayer().getWorld() ) continue;
                        final Location l = ctrl.getLocation();
                        // Mutes sounds inside a 4x4x4 box centred on the muting Sylazo's feet
                        // (strictly under 2 blocks on each axis); the first muting Sylazo found
                        // cancels the packet.
                        if ( Math.abs( px - l.getX() ) < 2.0 && Math.abs( py - l.getY() ) < 2.0 && Math.abs( pz - l.getZ() ) < 2.0 ) {
                            event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_EQUIPMENT
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                final boolean isSylazo = isSylazo( event.getPlayer() );
                try {
                    final int entityId = event.getPacket().getIntegers().read( 0 );

                    for ( final UUID uuid : dominuses ) {
                        final Player player = Bukkit.getPlayer( uuid );
                        if ( player == null ) continue;

                        if ( player.getEntityId() == entityId ) {
                            final SylazoConfig config = getPlayerConfig( uuid );
                            final boolean toHide = isSylazo ? config.isSylazoInvisible() : config.isPlayersInvisible();
                            // Equipment is hidden only while the Sylazo is not disguised, so a
                            // disguise still shows its own equipment.
                            if ( toHide && DisguiseAPI.getDisguise( player ) == null ) {
                                event.setCancelled( true );
                            }
                            // Entity ids are unique, so the loop stops at the first match.
                            break;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_METADATA
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {

                // A Sylazo viewer with toggleGlow set gets metadata unchanged and keeps seeing
                // glow on everyone.
                if ( isSylazo( event.getPlayer() ) && getPlayerConfig( event.getPlayer().getUniqueId() ).isToggleGlow() ) return;
                if ( superMobs != null && anyOnlineSylazoWantsGlow() ) {
                    try {
                        final int entityId = event.getPacket().getIntegers().read( 0 );
                        // Only strip the glow bit from non-Sylazo players.
                        boolean isOtherPlayer = false;
                        for ( final Player p : Bukkit.getOnlinePlayers() ) {
                            if ( p.getEntityId() == entityId ) {
                                isOtherPlayer = !isSylazo( p );
                                break;
                            }
                        }
                        // Only non-Sylazo players are stripped; other entities and Sylazo
                        // players keep their glow bit.
                        if ( !isOtherPlayer ) return;
                        final List<WrappedDataValue> values = event.getPacket().getDataValueCollectionModifier().read( 0 );
                        if ( values == null ) return;
                        boolean modified = false;
                        for ( int i = 0; i < values.size(); i++ ) {
                            final WrappedDataValue val = values.get( i );
                            if ( val.getIndex() == 0 && val.getValue() instanceof Byte b ) {
                                // Clears only bit 0x40 of the index-0 flags byte and keeps the
                                // other bits, so 0x41 becomes 0x01; when the bit was already clear
                                // the value is left alone and nothing is rewritten.
                                final byte newByte = ( byte ) ( b & ~0x40 );
                                if ( newByte != b ) {
                                    values.set( i, new WrappedDataValue( 0, val.getSerializer(), newByte ) );
                                    modified = true;
                                }
                                break;
                            }
                        }
                        if ( modified ) event.getPacket().getDataValueCollectionModifier().write( 0, values );
                    } catch ( Exception ignored ) {}
                }
            }
        } );

        // Cancel PLAYER_INFO_REMOVE for players flagged in suppressTabRemoveFor
        // towards the receiving viewer.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.HIGHEST,
                PacketType.Play.Server.PLAYER_INFO_REMOVE
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                // Skips the list read when nothing is flagged, since every player-info removal
                // passes through here.
                if ( suppressTabRemoveFor.isEmpty() ) return;
                try {
                    @SuppressWarnings( "unchecked" )
                    final java.util.List<UUID> uuids = (java.util.List<UUID>) event.getPacket().getModifier().read( 0 );
                    if ( uuids == null ) return;
                    final String viewerPrefix = event.getPlayer().getUniqueId() + ":";
                    // Keys are built as "<viewerUuid>:<playerUuid>", so a flag hides the removal
                    // only from that one viewer; one flagged UUID cancels the whole packet,
                    // including any unflagged players in it.
                    if ( uuids.stream().anyMatch( u -> suppressTabRemoveFor.containsKey( viewerPrefix + u ) ) ) {
                        event.setCancelled( true );
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.PLAYER_INFO
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final Player recipient = event.getPlayer();
                // Sylazo viewers keep the display name; only regular-player viewers
                // get Sylazo entries without a display name.
                if ( recipient == null || isSylazo( recipient ) ) return;
                try {
                    // The entries are held in the last player-info list modifier.
                    final int entriesIndex = event.getPacket().getPlayerInfoDataLists().size() - 1;
                    @SuppressWarnings( "unchecked" )
                    final List<PlayerInfoData> list = ( List<PlayerInfoData> ) event.getPacket().getPlayerInfoDataLists().read( entriesIndex );
                    if ( list == null || list.isEmpty() ) return;
                    boolean modified = false;
                    final List<PlayerInfoData> out = new ArrayList<>( list.size() );
                    for ( final PlayerInfoData d : list ) {
                        // Falls back to the profile UUID when the entry has no profile id, so an
                        // entry with neither is passed through as it is.
                        UUID subjectId = d == null ? null : d.getProfileId();
                        if ( subjectId == null && d != null && d.getProfile() != null ) {
                            subjectId = d.getProfile().getUUID();
                        }
                        // Only Sylazo entries that carry a display name are rebuilt, with the
                        // display name set to null and the other fields copied; all other entries,
                        // null ones included, keep their order in the output list.
                        if ( d != null && d.getDisplayName() != null && subjectId != null && dominuses.contains( subjectId ) ) {
                            out.add( new PlayerInfoData(
                                    subjectId,
                                    d.getLatency(),
                                    d.isListed(),
                                    d.getGameMode(),
                                    d.getProfile(),
                                    null,
                                    d.getRemoteChatSessionData()
                            ) );
                            modified = true;
                        } else {
                            out.add( d );
                        }
                    }
                    // The list is written back only if an entry changed, so packets with no
                    // Sylazo entries go out untouched.
                    if ( modified ) {
                        event.getPacket().getPlayerInfoDataLists().write( entriesIndex, out );
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.WORLD_PARTICLES
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    final double px = event.getPacket().getDoubles().read( 0 );
                    final double py = event.getPacket().getDoubles().read( 1 );
                    final double pz = event.getPacket().getDoubles().read( 2 );
                    for ( final java.util.UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        final SylazoConfig cfg = getPlayerConfig( uuid );
                        final boolean hide = observerIsSylazo ? cfg.isSylazoHideParticles() : cfg.isPlayersHideParticles();
                        if ( !hide ) continue;
                        if ( ctrl.getWorld() != event.getPlayer().getWorld() ) continue;
                        final Location loc = ctrl.getLocation();
                        // Cancel particles around the Sylazo's body.
                        if ( Math.abs( px - loc.getX() ) < 1.5
                                && Math.abs( py - loc.getY() - 1.0 ) < 1.5
                                && Math.abs( pz - loc.getZ() ) < 1.5 ) {
                            event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        // A disguised Sylazo swinging the undisguiser in the main hand drops the disguise.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.ARM_ANIMATION
        ) {
            @Override
            public void onPacketReceiving( PacketEvent event ) {
                final Player player = event.getPlayer();
                if ( player == null || !isSylazo( player ) ) return;
                // Packet receipt can run off the main thread, so the inventory and disguise checks
                // are moved to a main-thread task and repeated there, because Sylazo status may
                // change before the task runs.
                Bukkit.getScheduler().runTask( Sylazo.this, () -> {
                    if ( !isSylazo( player ) ) return;
                    if ( DisguiseAPI.getDisguise( player ) == null ) return;
                    if ( !"undisguiser".equals( ItemUtils.getItemId( player.getInventory().getItemInMainHand() ) ) ) return;
                    superMobs.undisguise( player, false, true, true );
                    player.sendMessage( Lang.get( player, "mob.undisguised" ) );
                } );
            }
        } );

        // Cancel vehicle moves from passengers carried by the entity holder so they
        // don't fight the holder's teleports.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.VEHICLE_MOVE
        ) {
            @Override
            public void onPacketReceiving( PacketEvent event ) {
                final Player player = event.getPlayer();
                if ( player == null ) return;
                // Reads the set published by the holder task; that task swaps in a new set on
                // every tick and never changes an existing one, so no lock is taken here.
                if ( heldVehiclePassengers.contains( player.getUniqueId() ) ) {
                    event.setCancelled( true );
                }
            }
        } );

        // The console always has the sylazo.use permission
        Bukkit.getConsoleSender().addAttachment( this, "sylazo.use", true );

        loadWhitelists();
        loadSylazo();

        // Apply config_control overrides on top of config.yml.
        loadConfigControl();
        applyConfigControlToAll( true );

        verifyDataFiles();
        flushFileVerification();

        // Saves only when loading queued notifications, so they are written back to disk.
        if ( pendingNotifications.isEmpty() == false ) saveSylazo();

        // Re-applies hiding to players who were already online at enable, since they had no join
        // event.
        for ( final UUID uuid : dominuses ) {
            final Player ctrl = Bukkit.getPlayer( uuid );
            if ( ctrl == null ) continue;
            applyEntityVisibility( ctrl, Bukkit.getOnlinePlayers() );
            applyTabVisibility( ctrl, Bukkit.getOnlinePlayers() );
        }
        for ( final Player p : Bukkit.getOnlinePlayers() ) {
            updateTabPrefix( p );
            refreshCommandAccess( p );
        }
        refreshGlow();

        backups = new Backups( this );
        backups.start();
        updater = new Updater( this );
        updater.start();
    }

    /** Returns the plugin jar file. */
    public File pluginJarFile() {
        return getFile();
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled and mode bars cleared before saving, so no timer touches state
        // during shutdown.
        if ( entityHolderTask != null ) entityHolderTask.cancel();
        if (modeBarTask != null) modeBarTask.cancel();
        for (BossBar b : modeBars.values()) b.removeAll();
        modeBars.clear();
        stopTimeChange();
        if ( backups != null ) backups.stop();
        if ( updater != null ) updater.stop();
        // A failure in SuperMobs cleanup is logged and does not stop the Sylazo data from being
        // saved.
        try { superMobs.onDisable(); } catch (Exception e) { getLogger().log(Level.SEVERE, "Sylazo shutdown cleanup failed", e); }
        saveSylazo();

        // Clearing the static instance keeps the disabled plugin from being reached through it.
        instance = null;
    }

}
