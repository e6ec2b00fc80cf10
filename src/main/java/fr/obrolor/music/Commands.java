/*
 * Runs every /music subcommand and its tab completion on top of the plugin object `p`, which holds
 * the tracks, the shared station and jukebox state, and the menu, engine, pack and ambience
 * services. onCommand first re-splits the raw arguments with quoted, then dispatches on the
 * lowercased first word. Small helpers validate input and throw IllegalArgumentException, whose
 * message becomes the reply to the sender. Branches that change stations, jukeboxes or preferences
 * call p.persist afterwards. Other exceptions are reported briefly and logged.
 */
package fr.obrolor.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** All user commands and their tab completion */
public final class Commands implements CommandExecutor,TabCompleter{
    /**
     * Offered only as first-argument completions; onCommand lowercases the action, so the mixed
     * casing here does not affect dispatch.
     */
    private static final List<String>ACTIONS=Arrays.asList(
        "help","admin","playlist","radio","zone","trigger","disc","listSongs","listStations","play",
        "addToQueue","removeFromQueue","clearQueue","removeStation","listStationSongs","toggleRandomizeSongs",
        "setRadius","pause","resume","skip","listen","playOnce","stop","volume","box","getPack","createSong",
        "reload","status","author");
    /**
     * Plugin instance through which all state, configuration, permissions and messaging are
     * reached.
     */
    private final MusicReforged p;

    public Commands(MusicReforged p){this.p=p;}

    /** Keeps quoted track titles with their spaces */
    public static String[] quoted(String[]source){
        // Joining and re-splitting lets a quoted title span several raw arguments:
        // ["play","\"My","track\"","3"] becomes "play \"My track\" 3" and then ["play","My
        // track","3"].
        String input=String.join(" ",source);
        // `in` is true while inside quotes; `current` accumulates the token being built.
        List<String>out=new ArrayList<>();StringBuilder current=new StringBuilder();boolean in=false;
        for(char c:input.toCharArray()){
            // Quote characters are dropped, not kept, and toggle mid-word too, so a"b c"d yields
            // the single token "ab cd".
            if(c=='"')in=!in;
            else if(Character.isWhitespace(c)&&!in){
                // Runs of whitespace collapse, and an empty pair of quotes produces no token,
                // because empty buffers are never added.
                if(current.length()>0){out.add(current.toString());current.setLength(0);}
            }else current.append(c);
        }
        // An odd number of quotes is rejected instead of silently swallowing the rest of the line.
        if(in)throw new IllegalArgumentException("Unclosed quotation marks");
        // Flushes the last token, which has no trailing space to end it.
        if(current.length()>0)out.add(current.toString());
        return out.toArray(new String[0]);
    }
    /**
     * Checks the argument count, including the action word at index 0, so need(a,3,...) means two
     * parameters.
     */
    private static void need(String[]a,int min,String usage){if(a.length<min)throw new IllegalArgumentException("Usage: /music "+usage);}
    /**
     * Out-of-range values are rethrown as NumberFormatException so parse errors and range errors
     * share one message; integer("0",1,10000) reports "Expected a number between 1 and 10000".
     */
    private static int integer(String s,int min,int max){try{int v=Integer.parseInt(s);if(v<min||v>max)throw new NumberFormatException();return v;}catch(NumberFormatException e){throw new IllegalArgumentException("Expected a number between "+min+" and "+max);}}
    /**
     * Float.parseFloat accepts "NaN" and "Infinity", so isFinite is what rejects them; the upper
     * bound is 1 for personal volume and 10 for jukeboxes.
     */
    private static float volume(String s,float max){try{float v=Float.parseFloat(s);if(!Float.isFinite(v)||v<0||v>max)throw new NumberFormatException();return v;}catch(NumberFormatException e){throw new IllegalArgumentException("Volume must be between 0 and "+max);}}
    /**
     * Used by branches that act on the sender's own audio, location or inventory, so the console
     * gets a message instead of a ClassCastException.
     */
    private Player player(CommandSender s){if(!(s instanceof Player))throw new IllegalArgumentException("This command requires a player");return(Player)s;}
    private void admin(CommandSender s){if(!p.admin(s))throw new IllegalArgumentException("Administrator permission required");}
    /**
     * Looks up a station by numeric id; with write set, also requires that the sender owns it, so
     * read-only callers such as listing or tuning a jukebox skip the ownership test.
     */
    private Station station(CommandSender s,String raw,boolean write){
        // Ids outside 0 to 999999 are rejected before the map lookup.
        int id=integer(raw,0,999_999);Station station=p.state().stations.get(id);
        if(station==null)throw new IllegalArgumentException("Unknown station: "+id);
        if(write&&!p.owns(s,station.owner))throw new IllegalArgumentException("You do not own this station");
        return station;
    }
    /**
     * Finds the radio jukebox the player is looking at, or throws.
     */
    private RadioBox box(Player player){
        // The cast selects the Material-set overload; a null set treats only air as see-through,
        // up to 10 blocks away.
        Block block=player.getTargetBlock((Set<Material>)null,10);
        // Boxes are keyed by RadioBox.key of the block location, so only a block registered as a
        // radio box matches, not any jukebox.
        RadioBox box=block==null?null:p.state().boxes.get(RadioBox.key(block.getLocation()));
        if(box==null)throw new IllegalArgumentException("Look at a radio jukebox (place one while sneaking)");
        // requireBox runs on the found box before it is returned, so whatever it enforces applies
        // to every box subcommand and to disc eject.
        p.menus().requireBox(player,box);return box;
    }

    /**
     * Always returns true, and errors are shown as chat replies, so Bukkit never prints its own
     * usage text.
     */
    @Override public boolean onCommand(CommandSender sender,Command command,String label,String[]raw){
        try{
            // No arguments map to "menu"; Locale.ROOT keeps lowercasing independent of the server
            // locale.
            String[]a=quoted(raw);String action=a.length==0?"menu":a[0].toLowerCase(Locale.ROOT);
            // Diagnostic commands are checked before the general use permission, so administrator
            // rights plus the system property are their only gates.
            if(action.equals("selftest")||action.equals("playercheck")||action.equals("persistcheck")||action.equals("protocolinfo")||action.equals("migrationcheck")){admin(sender);
                // Boolean.getBoolean reads a JVM system property, here set with
                // -Dmusicreforged.test=true, and is false when it is absent.
                if(!Boolean.getBoolean("musicreforged.test"))throw new IllegalArgumentException("This command is restricted to the test server");
                ServerChecks checks=new ServerChecks(p);
                if(action.equals("selftest"))checks.run();
                if(action.equals("playercheck")){need(a,2,"playercheck <player>");checks.player(a[1]);}
                if(action.equals("persistcheck"))checks.persist();
                if(action.equals("protocolinfo"))checks.protocol();
                if(action.equals("migrationcheck"))checks.migration();
                return true;
            }
            // Every command below requires the basic use permission.
            if(!p.use(sender))throw new IllegalArgumentException("Insufficient permission");
            switch(action){
                // Players get the library menu; the console has no inventory, so it gets the help
                // text.
                case "menu"->{if(sender instanceof Player pl)p.menus().open(pl,null,0);else help(sender);}
                // Falls back to printing the URL as plain text when the sender is not a player or
                // ChatLinks.send returns false.
                case "admin"->{admin(sender);String url=p.administration().login(sender);
                    if(!(sender instanceof Player pl)||!ChatLinks.send(pl,url))p.tell(sender,"Audio administration (session valid for 30 minutes): "+url);}                case "help","?"->help(sender);
                case "author","author1"->p.tell(sender,"Music Reforged 1.0.0 — made by audiowright. Based on the functionality of Music by oldtunes_dev. GPL-2.0-or-later; no warranty. Sources included in the distribution.");
                // Listing pages hold 20 entries each; page 2 shows indices 20 to 39, and the loop
                // bound stops early on a short last page. Tracks appear in the iteration order of
                // the tracks map.
                case "status"->{p.tell(sender,"1.0.0 — made by audiowright | Server "+Bukkit.getBukkitVersion());p.tell(sender,p.tracks().size()+" tracks, "+p.state().stations.size()+" stations, "+p.state().boxes.size()+" jukeboxes, "+p.engine().listeners()+" listeners");p.tell(sender,"Pack format "+p.pack().format()+" | SHA-1 "+p.pack().sha1());}                case "listsongs","songs"->{int page=a.length>1?integer(a[1],1,10_000):1;List<Track>all=new ArrayList<>(p.tracks().values());paginated(sender,page,all.size(),"Tracks");for(int i=(page-1)*20;i<Math.min(all.size(),page*20);i++)p.tell(sender,all.get(i).id+" | "+all.get(i).seconds+" s");}
                // Paused takes precedence in the label, so a paused shuffling station shows
                // "paused".
                case "liststations","list"->{int page=a.length>1?integer(a[1],1,10_000):1;List<Station>all=new ArrayList<>(p.state().stations.values());paginated(sender,page,all.size(),"Stations");for(int i=(page-1)*20;i<Math.min(all.size(),page*20);i++){Station s=all.get(i);p.tell(sender,"#"+s.id+" | "+s.queue.size()+" tracks | "+(s.paused?"paused":s.shuffle?"shuffle":"ordered"));}}
                // Ids are limited to 0 up to max-stations minus one (0 to 249 by default). A
                // missing station is created with the sender as owner, the console using a fixed
                // UUID, and the default radius. An existing one must be owned by the sender. In
                // both cases the playlist is replaced by the single track and playback restarts
                // unpaused.
                case "play","setupstation"->{need(a,3,"play <track> <station>");Track t=p.track(a[1]);int id=integer(a[2],0,p.getConfig().getInt("max-stations",250)-1);Station s=p.state().stations.get(id);if(s==null){if(!p.admin(sender)&&!sender.hasPermission("musicreforged.create")&&!sender.hasPermission("music.commands"))throw new IllegalArgumentException("Station creation permission required");UUID owner=sender instanceof Player pl?pl.getUniqueId():AmbientManager.CONSOLE;s=new Station(id,owner);s.radius=p.getConfig().getInt("default-radius",64);p.state().stations.put(id,s);}else if(!p.owns(sender,s.owner))throw new IllegalArgumentException("You do not own this station");s.queue.clear();s.queue.add(t.id);s.paused=false;s.reset();p.persist();p.tell(sender,"Station "+id+" : "+t.id+". Place a jukebox while sneaking, then select this station.");}
                // The queue cap from max-queue-size (500 by default) is checked before adding, so
                // a full playlist is left untouched.
                case "addtoqueue","add"->{need(a,3,"addToQueue <track> <station>");Track t=p.track(a[1]);Station s=station(sender,a[2],true);if(s.queue.size()>=p.getConfig().getInt("max-queue-size",500))throw new IllegalArgumentException("Playlist is full");s.queue.add(t.id);p.persist();p.tell(sender,t.id+" added to station "+s.id);}
                // The empty check comes first because integer(a[1],0,-1) would otherwise reject
                // every index with the message "between 0 and -1".
                case "removefromqueue"->{need(a,3,"removeFromQueue <zero-based index> <station>");Station s=station(sender,a[2],true);if(s.queue.isEmpty())throw new IllegalArgumentException("Playlist is empty");int i=integer(a[1],0,s.queue.size()-1);s.queue.remove(i);s.reset();p.persist();p.tell(sender,"Track removed.");}
                // removeIf drops every case-insensitive match, so duplicate entries of a track all
                // go at once.
                case "removefromstation"->{need(a,3,"removeFromStation <track> <station>");Station s=station(sender,a[2],true);if(!s.queue.removeIf(t->t.equalsIgnoreCase(a[1])))throw new IllegalArgumentException("Track is not in the playlist");s.reset();p.persist();p.tell(sender,"Track removed.");}
                // Only the queue is emptied; the station, its settings and the jukeboxes tuned to
                // it stay.
                case "clearqueue"->{need(a,2,"clearQueue <station>");Station s=station(sender,a[1],true);s.queue.clear();s.reset();p.persist();p.tell(sender,"Playlist cleared; station retained.");}
                // Jukeboxes tuned to the removed id are detached (station -1) and switched off so
                // they do not point at a missing station.
                case "removestation"->{need(a,2,"removeStation <station>");Station s=station(sender,a[1],true);p.state().stations.remove(s.id);for(RadioBox b:p.state().boxes.values())if(b.station==s.id){b.station=-1;b.active=false;}p.persist();p.tell(sender,"Station removed.");}
                // Uses a read lookup, so anyone with use permission can view any station; index()
                // marks the current position.
                case "liststationsongs","queue"->{need(a,2,"listStationSongs <station> [page]");Station s=station(sender,a[1],false);int page=a.length>2?integer(a[2],1,10_000):1;paginated(sender,page,s.queue.size(),"Station "+s.id);for(int i=(page-1)*20;i<Math.min(s.queue.size(),page*20);i++)p.tell(sender,"["+i+"] "+s.queue.get(i)+(i==s.index()?" < now playing":""));}
                case "togglerandomizesongs","shuffle"->{need(a,2,"toggleRandomizeSongs <station>");Station s=station(sender,a[1],true);s.shuffle=!s.shuffle;p.persist();p.tell(sender,"Shuffle: "+s.shuffle);}
                case "setradius","radius"->{need(a,3,"setRadius <station> <blocks>");Station s=station(sender,a[1],true);s.radius=integer(a[2],1,p.getConfig().getInt("max-radius",512));p.persist();p.tell(sender,"Radius: "+s.radius+" blocks");}
                // Skip advances the station; pause and resume set the flag and reset playback
                // position.
                case "pause","resume","skip"->{need(a,2,action+" <station>");Station s=station(sender,a[1],true);if(action.equals("skip"))s.skip();else{s.paused=action.equals("pause");s.reset();}p.persist();p.tell(sender,"Station "+s.id+" : "+action);}
                // playOnce needs administrator rights and plays to every player in the sender's
                // world; listen plays only to the sender.
                case "listen","playonce"->{need(a,2,action+" <track>");Player pl=player(sender);Track t=p.track(a[1]);if(action.equals("playonce")){admin(sender);for(Player other:pl.getWorld().getPlayers())p.engine().once(other,t);}else p.engine().once(pl,t);p.tell(sender,"Playing: "+t.id);}
                // Muting is stored as a volume preference of 0, so it persists until /music volume
                // sets it again.
                case "stop","mute"->{Player pl=player(sender);p.state().preferences.put(pl.getUniqueId(),0F);p.engine().stop(pl);p.persist();p.tell(sender,"Personal audio muted. Use /music volume 1 to unmute.");}
                // The reply echoes the typed text, so "0.50" is shown as written and not as the
                // parsed float.
                case "volume"->{need(a,2,"volume <0 to 1>");Player pl=player(sender);p.state().preferences.put(pl.getUniqueId(),volume(a[1],1F));p.engine().stop(pl);p.persist();p.tell(sender,"Personal volume: "+a[1]);}
                // Without a subcommand this opens the box menu; `break` then leaves the outer
                // switch and skips the persist below. Tuning requires music.changesong and no
                // custom disc inside, and the station lookup is read-only, so any existing station
                // can be selected.
                case "box"->{Player pl=player(sender);RadioBox b=box(pl);if(a.length==1){p.menus().open(pl,b,0);break;}switch(a[1].toLowerCase(Locale.ROOT)){case "station"->{need(a,3,"box station <station>");if(!pl.hasPermission("music.changesong"))throw new IllegalArgumentException("Insufficient permission");if(b.disc!=null)throw new IllegalArgumentException("Eject the disc with /music disc eject");b.station=station(sender,a[2],false).id;b.active=true;}case "volume"->{need(a,3,"box volume <0 to 10>");if(!pl.hasPermission("music.changevolume"))throw new IllegalArgumentException("Insufficient permission");b.volume=volume(a[2],10F);}  case "global"->{if(!p.global(sender))throw new IllegalArgumentException("Global broadcast permission required");b.global=true;}
                    // Turning on requires that the stored station id still exists, which fails for
                    // -1 after the station was removed.
                    case "local"->b.global=false; case "off"->b.active=false; case "on"->{if(!p.state().stations.containsKey(b.station))throw new IllegalArgumentException("Select a station first");b.active=true;}
                    // The default branch throws, so persist and the confirmation run only after a
                    // valid change.
                    default->throw new IllegalArgumentException("box : station, volume, global, local, on, off");} p.persist();p.tell(sender,"Jukebox updated.");}
                case "get","getpack","pack"->p.pack().send(player(sender));
                // Existence is checked against the lowercased name, because track keys are stored
                // in lower case. Double.parseDouble errors are NumberFormatException, an
                // IllegalArgumentException, so they reach the user as a plain message.
                case "createsong"->{admin(sender);need(a,4,"createSong <name> <namespace:sound> <duration in seconds>");if(p.tracks().containsKey(a[1].toLowerCase(Locale.ROOT)))throw new IllegalArgumentException("This track already exists");Track t=new Track(a[1],a[2],Double.parseDouble(a[3]));p.library().create(t);p.refreshTracks();p.tell(sender,"Track created. Add its OGG file to audio/<namespace>/<sound>.ogg, then run /music reload.");}
                // Administrator-only reload of tracks, stations and pack through p.reloadMusic.
                case "reload"->{admin(sender);p.reloadMusic();p.tell(sender,"Tracks, stations and pack reloaded. Restart to change the HTTP server settings.");}
                // "list" shows every station with its name; create needs creation permission. For
                // add and remove, ownership is checked before the fourth argument is required, and
                // the queue cap and the empty-queue guard mirror addToQueue and removeFromQueue.
                case "playlist"->{need(a,2,"playlist create|add|remove|list <name> [track or index]");String op=a[1].toLowerCase(Locale.ROOT);if(op.equals("list")){for(Station s:p.state().stations.values())p.tell(sender,s.name+" (#"+s.id+") : "+s.queue.size()+" tracks");}else{need(a,3,"playlist "+op+" <name> [track or index]");if(op.equals("create")){if(!p.admin(sender)&&!sender.hasPermission("musicreforged.create")&&!sender.hasPermission("music.commands"))throw new IllegalArgumentException("Creation permission required");Station s=p.ambiences().createPlaylist(a[2],sender instanceof Player pl?pl.getUniqueId():AmbientManager.CONSOLE);p.tell(sender,"Playlist "+s.name+" created (#"+s.id+").");}else{Station s=p.ambiences().playlist(a[2]);if(!p.owns(sender,s.owner))throw new IllegalArgumentException("You do not own this playlist");need(a,4,"playlist "+op+" <name> <track or index>");if(op.equals("add")){if(s.queue.size()>=p.getConfig().getInt("max-queue-size",500))throw new IllegalArgumentException("Playlist is full");s.queue.add(p.track(a[3]).id);}else if(op.equals("remove")){if(s.queue.isEmpty())throw new IllegalArgumentException("Playlist is empty");s.queue.remove(integer(a[3],0,s.queue.size()-1));s.reset();}else throw new IllegalArgumentException("playlist : create, add, remove, list");p.persist();p.tell(sender,"Playlist updated.");}}}
                // The argument is passed through unchanged to the ambience manager, which resolves
                // a playlist, a station or off.
                case "radio"->{need(a,2,"radio <playlist or station|off>");p.ambiences().radio(player(sender),a[1]);p.tell(sender,"Personal radio: "+a[1]);}
                // Zone removal looks the name up through AmbientManager.key and saves the ambience
                // data right away, rather than calling p.persist.
                case "zone"->{admin(sender);need(a,2,"zone wand|create|remove|list");switch(a[1].toLowerCase(Locale.ROOT)){case "wand"->p.ambiences().wand(player(sender));case "create"->{need(a,4,"zone create <name> <playlist>");p.ambiences().selectedZone(player(sender),a[2],a[3]);p.tell(sender,"Music zone created.");}case "remove"->{need(a,3,"zone remove <name>");if(p.ambiences().zones.remove(AmbientManager.key(a[2]))==null)throw new IllegalArgumentException("Unknown zone");p.ambiences().save();p.tell(sender,"Zone removed.");}case "list"->{for(AmbientManager.Zone z:p.ambiences().zones.values())p.tell(sender,z.name+" : "+z.world+", station "+z.station);}default->throw new IllegalArgumentException("zone : wand, create, remove, list");}}
                // Optional duration defaults to 12 and priority to 70 (0 to 1000); the duration is
                // parsed without a range check, and the playlist name is resolved to its station
                // id before saving.
                case "trigger"->{admin(sender);need(a,2,"trigger set|remove|list");if(a[1].equalsIgnoreCase("set")){need(a,6,"trigger set <id> <COMBAT|BOSS|BIOME|JOIN|DEATH|RESPAWN> <filter or *> <playlist> [seconds] [priority]");p.ambiences().rule(a[2],a[3],a[4],p.ambiences().playlist(a[5]).id,a.length>6?Double.parseDouble(a[6]):12,a.length>7?integer(a[7],0,1000):70);p.tell(sender,"Trigger saved.");}else if(a[1].equalsIgnoreCase("remove")){need(a,3,"trigger remove <id>");p.ambiences().rules.remove(AmbientManager.key(a[2]));p.ambiences().save();p.tell(sender,"Trigger removed.");}else if(a[1].equalsIgnoreCase("list")){for(AmbientManager.Rule r:p.ambiences().rules.values())p.tell(sender,r.id+" : "+r.event+" / "+r.selector+" -> station "+r.station);}else throw new IllegalArgumentException("trigger : set, remove, list");}
                // Eject only needs access to the box and returns the disc item to the player,
                // leaving the box inactive. The other disc operations are administrator-only, and
                // give targets an online player by exact name or the sender.
                case "disc"->{need(a,2,"disc create|give|eject|list");String op=a[1].toLowerCase(Locale.ROOT);if(op.equals("eject")){Player pl=player(sender);RadioBox b=box(pl);if(b.disc==null)throw new IllegalArgumentException("This jukebox has no custom disc");AmbientManager.give(pl,p.ambiences().discItem(b.disc));b.disc=null;b.active=false;p.persist();p.tell(sender,"Disc ejected.");}else{admin(sender);if(op.equals("create")){need(a,4,"disc create <id> <track>");p.ambiences().disc(a[2],a[3]);p.tell(sender,"Custom disc created.");}else if(op.equals("give")){need(a,3,"disc give <id> [player]");Player target=a.length>3?Bukkit.getPlayerExact(a[3]):player(sender);if(target==null)throw new IllegalArgumentException("Player is offline");AmbientManager.give(target,p.ambiences().discItem(a[2]));p.tell(sender,"Disc given.");}else if(op.equals("list")){for(AmbientManager.Disc d:p.ambiences().discs.values())p.tell(sender,d.id+" : "+d.track);}else throw new IllegalArgumentException("disc : create, give, eject, list");}}
                // Unknown actions, including names listed in ACTIONS that have no case here, end
                // with this reply.
                default->throw new IllegalArgumentException("Unknown command. Use /music help");
            }
        }catch(IllegalArgumentException invalid){p.tell(sender,invalid.getMessage()==null?"Invalid arguments":invalid.getMessage());}
        catch(Exception error){p.tell(sender,"Error: "+error.getMessage());p.getLogger().log(Level.SEVERE,"Music command failed",error);}
        // Also reached after either catch above, so a failed command still counts as handled.
        return true;
    }
    /**
     * Page count is ceil(count/20) with a minimum of 1: 41 entries give (41+19)/20 = 3 pages, and
     * page 4 is rejected. An empty list still reports "page 1/1".
     */
    private void paginated(CommandSender s,int page,int count,String title){int pages=Math.max(1,(count+19)/20);if(page>pages)throw new IllegalArgumentException("Maximum page: "+pages);p.tell(s,title+" | page "+page+"/"+pages);}
    /**
     * Sends the usage summary line by line, one chat message each.
     */
    private void help(CommandSender s){p.tell(s,"Music Reforged — made by audiowright");p.tell(s,"/music admin | playlist create|add|remove|list | radio <playlist|off>");p.tell(s,"/music zone wand then zone create <name> <playlist> | trigger set <id> <event> <filter> <playlist>");p.tell(s,"/music disc create <id> <track> | disc give <id> [player] | disc eject");for(String line:Arrays.asList("/music: open the library; click to listen","/music play <track> <station> | addToQueue <track> <station>","/music listSongs | listStations | listStationSongs <station>","/music removeFromQueue <zero-based index> <station> | clearQueue <station>","/music setRadius <station> <blocks> | toggleRandomizeSongs <station>","/music pause|resume|skip|removeStation <station>","/music listen <track> | playOnce <track> (admin, entire world)","/music volume <0 to 1> | stop | getPack","Place a jukebox while sneaking, then right-click to select stations, volume and global mode.","/music box station <id> | box volume <0 to 10> | box global|local|on|off","Admin : createSong <name> <namespace:sound> <duration> | reload | status","Names with spaces: use quotation marks, e.g. \"My track\""))p.tell(s,line);}

    @Override public List<String>onTabComplete(CommandSender sender,Command command,String alias,String[]a){
        // Senders without use permission get no suggestions at all.
        if(!p.use(sender))return Collections.emptyList();List<String>values=new ArrayList<>();String action=a.length>0?a[0].toLowerCase(Locale.ROOT):"";
        // Completes the action word from ACTIONS.
        if(a.length==1)values.addAll(ACTIONS);
        else if(a.length==2&&Arrays.asList("play","setupstation","addtoqueue","add","listen","playonce","removefromstation").contains(action))for(Track t:p.tracks().values())values.add(t.id.contains(" ")?"\""+t.id+"\"":t.id);
        else if(a.length==2&&action.equals("box"))values.addAll(Arrays.asList("station","volume","global","local","on","off"));
        else if(a.length==2&&action.equals("volume"))values.addAll(Arrays.asList("0","0.5","1"));
        else if(a.length==2||a.length==3&&Arrays.asList("play","setupstation","addtoqueue","removefromqueue","removefromstation").contains(action)||a.length==3&&action.equals("box")&&a[1].equalsIgnoreCase("station"))for(Station s:p.state().stations.values())values.add(String.valueOf(s.id));
        // Keeps only suggestions that start with the text already typed, compared in lower case:
        // "li" leaves listSongs, listStations, listStationSongs and listen.
        String prefix=a.length==0?"":a[a.length-1].toLowerCase(Locale.ROOT);values.removeIf(v->!v.toLowerCase(Locale.ROOT).startsWith(prefix));return values;
    }
}
