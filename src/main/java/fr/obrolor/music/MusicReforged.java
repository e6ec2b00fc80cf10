/*
 * Main plugin class that starts and stops the music system and gives the other classes access to
 * its shared services. onEnable checks the config, prepares the data folder, and loads the track
 * library, saved state and ambiences. It then creates the audio engine, resource-pack service,
 * importer and admin server, registers listeners and the /music command, and runs engine.tick
 * every server tick. reloadMusic loads fresh copies of the library, state and ambiences and only
 * swaps them in once the config has passed validation. Other classes reach these services through
 * the accessors at the end.
 */
package fr.obrolor.music;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MusicReforged extends JavaPlugin {
 /**
  * tracks starts as an empty TreeMap, so tracks() returns an empty map rather than failing before
  * enable finishes, and track ids stay sorted. initialized becomes true only after onEnable
  * completes and decides whether onDisable saves state.
  */
 private StateStore state;private Library library;private Map<String,Track> tracks=new TreeMap<>();private AudioEngine engine;private PackService pack;private Menus menus;private AmbientManager ambiences;private AudioImporter importer;private AdminServer adminServer;private boolean initialized;
 /**
  * validateConfig runs before any file is written. The legacy import runs before the library
  * loads, so imported music is included. If the admin server fails to start, only a warning is
  * logged. Any other exception disables the plugin with initialized still false. The tick task
  * runs every tick, starting one tick after enable.
  */
 @Override public void onEnable(){try{saveDefaultConfig();validateConfig();Path folder=getDataFolder().toPath();Files.createDirectories(folder);LegacyImporter.importFirstInstall(this,folder);library=new Library(folder.resolve("Music"),getLogger());library.defaults();tracks=library.load();state=new StateStore(folder.resolve("state.yml"));state.load();ambiences=new AmbientManager(this);ambiences.load();if(Bukkit.getPluginManager().getPlugin("Music")!=null)getLogger().warning("The legacy Music plugin is still installed: remove Music.jar to avoid a /music command conflict.");engine=new AudioEngine(this);pack=new PackService(this);pack.initialize();importer=new AudioImporter(this);adminServer=new AdminServer(this);try{adminServer.start();}catch(IOException e){getLogger().warning("Administration unavailable: "+e.getMessage()+". Change admin.port, then restart.");}getServer().getPluginManager().registerEvents(ambiences,this);menus=new Menus(this);getServer().getPluginManager().registerEvents(menus,this);Commands commands=new Commands(this);getCommand("music").setExecutor(commands);getCommand("music").setTabCompleter(commands);Bukkit.getScheduler().runTaskTimer(this,()->engine.tick(),1L,1L);initialized=true;getLogger().info("Music Reforged 1.0.0 — made by exampledev | "+tracks.size()+" tracks | "+state.stations.size()+" stations | "+Bukkit.getBukkitVersion());if(!engine.bridge.canStop())getLogger().info("This legacy API cannot stop a sound already sent to a client: it will finish naturally.");}catch(Exception e){getLogger().log(Level.SEVERE,"Initialization failed. Existing files are preserved.",e);getServer().getPluginManager().disablePlugin(this);}}
 /**
  * default-radius must lie between 1 and max-radius. For example, radius 64 with max 512 passes,
  * while radius 600 with max 512 throws. The thrown exception disables the plugin during enable,
  * and during reloadMusic it triggers the config rollback.
  */
 private void validateConfig(){int s=getConfig().getInt("max-stations",250),q=getConfig().getInt("max-queue-size",500),r=getConfig().getInt("default-radius",64),m=getConfig().getInt("max-radius",512);double v=getConfig().getDouble("default-volume",1.0);if(s<1||s>10000||q<1||q>10000||r<1||r>m||m>4096||!Double.isFinite(v)||v<0||v>10)throw new IllegalArgumentException("Invalid limits in config.yml");if(getConfig().getLong("resource-pack.join-delay-ticks",40L)<0)throw new IllegalArgumentException("Pack delay cannot be negative");double fade=getConfig().getDouble("transitions.seconds",2.0);int upload=getConfig().getInt("admin.max-upload-mb",32),duration=getConfig().getInt("admin.max-duration-seconds",600),port=getConfig().getInt("admin.port",8125);if(!Double.isFinite(fade)||fade<.25||fade>10||upload<1||upload>64||duration<1||duration>3600||port<1||port>65535)throw new IllegalArgumentException("Invalid administration or transition configuration");}
 /**
  * Scheduled tasks are cancelled first, so no tick runs against a stopped engine. The null checks
  * handle an enable that failed partway through. State is saved only after a complete enable, so a
  * partly loaded state is never written over the file.
  */
 @Override public void onDisable(){Bukkit.getScheduler().cancelTasks(this);if(engine!=null)engine.stopAll();if(pack!=null)pack.close();if(importer!=null)importer.close();if(adminServer!=null)adminServer.close();if(initialized&&state!=null)persist();}
 /**
  * The new tracks, state and ambiences are fully loaded before anything live changes, so a load
  * failure leaves everything as it was. The config is saved as text first and restored if
  * validation or the pack rebuild throws. The exception is then passed on to the caller. Playback
  * stops before the track map is replaced.
  */
 public void reloadMusic()throws Exception{Map<String,Track>nextTracks=library.load();StateStore next=new StateStore(state.file());next.load();AmbientManager nextAmbiences=new AmbientManager(this);nextAmbiences.load();String previousConfig=getConfig().saveToString();try{reloadConfig();validateConfig();pack.build();engine.stopAll();tracks=nextTracks;state=next;ambiences.replace(nextAmbiences);}catch(Exception e){getConfig().loadFromString(previousConfig);throw e;}}
 /**
  * The save error is logged with the file path and then rethrown unchecked, so command code can
  * report it to the user.
  */
 public void persist(){try{state.save();}catch(IOException e){getLogger().log(Level.SEVERE,"Could not save: "+state.file(),e);throw new IllegalStateException("Could not save; check the console",e);}}
 /**
  * Each permission check accepts either a musicreforged.* node or the older music.* node, and
  * admin implies all of them. owns is true for admins or for the player whose UUID matches. A
  * console sender without admin rights never owns anything.
  */
 public void tell(CommandSender s,String m){s.sendMessage(ChatColor.DARK_AQUA+"[Music Reforged] "+ChatColor.GRAY+m);}public boolean admin(CommandSender s){return s.hasPermission("musicreforged.admin")||s.hasPermission("music.admin");}public boolean owns(CommandSender s,UUID u){return admin(s)||s instanceof Player&&((Player)s).getUniqueId().equals(u);}public boolean use(CommandSender s){return admin(s)||s.hasPermission("musicreforged.use")||s.hasPermission("music.usejukebox");}public boolean global(CommandSender s){return admin(s)||s.hasPermission("musicreforged.global")||s.hasPermission("music.changevolumetoglobal");}
 /**
  * track lowercases the id with Locale.ROOT and throws for an unknown id, so map keys are expected
  * in lowercase. tracks() wraps the map that is current at call time, so a wrapper held across a
  * reload still shows the old tracks.
  */
 public StateStore state(){return state;}public Map<String,Track>tracks(){return Collections.unmodifiableMap(tracks);}public Library library(){return library;}public void refreshTracks()throws IOException{tracks=library.load();}public Track track(String id){Track t=tracks.get(id.toLowerCase(Locale.ROOT));if(t==null)throw new IllegalArgumentException("Unknown track: "+id);return t;}public AudioEngine engine(){return engine;}public PackService pack(){return pack;}public Menus menus(){return menus;}public AmbientManager ambiences(){return ambiences;}public AudioImporter importer(){return importer;}public AdminServer administration(){return adminServer;}
}
