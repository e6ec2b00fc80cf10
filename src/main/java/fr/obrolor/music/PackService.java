/*
 * Builds the audio resource pack from the OGG files under the data folder's audio directory and
 * keeps the zip bytes and their SHA-1 in memory. initialize copies the bundled sounds listed in
 * bundled-sounds.json into that directory when they are missing, then builds the pack, then starts
 * the HTTP server if resource-pack.serve is set. build can run again during a reload; it replaces
 * the served bytes and hash only after the new zip has been written. url chooses the address
 * players download from, and send adds the hash to that URL. close stops the server.
 */
package fr.obrolor.music;

import com.sun.net.httpserver.HttpServer;

import fr.obrolor.music.internal.gson.JsonArray;
import fr.obrolor.music.internal.gson.JsonElement;
import fr.obrolor.music.internal.gson.JsonObject;
import fr.obrolor.music.internal.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PackService implements AutoCloseable {
 /**
  * pack is volatile because HTTP worker threads read it while the main thread can replace it in
  * build. major and minor are set by detectFormat.
  */
 private final MusicReforged plugin;private HttpServer http;private ExecutorService executor;private volatile byte[]pack;private byte[]hash;private int major,minor;
 /**
  * x&255 turns a signed byte into the range 0–255, so -1 prints as "ff" rather than a negative
  * value.
  */
 public PackService(MusicReforged p){plugin=p;}public int format(){return major;}public String sha1(){return hex(hash);}public static String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
 /**
  * Each listed name is normalized and must stay inside the audio directory. Files that already
  * exist are not overwritten, so a user's replacement audio survives a restart.
  */
 public void initialize()throws Exception{Path audio=plugin.getDataFolder().toPath().resolve("audio");try(InputStream in=plugin.getResource("bundled-sounds.json")){JsonArray files=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonArray();for(JsonElement el:files){String name=el.getAsString();Path out=audio.resolve(name).normalize();if(!out.startsWith(audio))throw new IOException("Invalid audio path");if(!Files.exists(out)){Files.createDirectories(out.getParent());try(InputStream sound=plugin.getResource("audio/"+name)){Files.copy(sound,out);}}}}build();if(plugin.getConfig().getBoolean("resource-pack.serve"))start();}
 // Reads the pack format from the server's version.json, falling back to the bundled version table.
 private void detectFormat()throws IOException{try(InputStream in=Bukkit.getServer().getClass().getClassLoader().getResourceAsStream("version.json")){if(in!=null){JsonElement e=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject().get("pack_version");if(e!=null&&e.isJsonPrimitive()){major=e.getAsInt();minor=0;return;}JsonObject o=e==null?null:e.getAsJsonObject();if(o!=null){major=o.has("resource_major")?o.get("resource_major").getAsInt():o.get("resource").getAsInt();minor=o.has("resource_minor")?o.get("resource_minor").getAsInt():0;return;}}}String version=Bukkit.getBukkitVersion().split("-")[0];try(InputStream in=plugin.getResource("pack-formats.json")){JsonObject formats=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();if(!formats.has(version))throw new IOException("Unknown pack format for "+version);JsonArray f=formats.getAsJsonArray(version);major=f.get(0).getAsInt();minor=f.get(1).getAsInt();}}
 /**
  * Formats below 65 use a single pack_format field. From 65 on, min_format and max_format both
  * hold the same [major, minor] pair. The per-file limit is clamped to 1–64 MB: a setting of 100
  * gives 64 MB and 0 gives 1 MB. Files are sorted and each entry has a fixed timestamp, so the
  * same audio always produces the same zip and the same SHA-1. toRealPath rejects links that point
  * outside the directory. A name such as "music/calm/rain.ogg" gives namespace "music" and sound
  * "calm/rain", streamed as "music:calm/rain". The zip is written to a temp file and moved into
  * place. hash and pack change only after the write succeeds, so a failed build keeps serving the
  * previous pack.
  */
 public void build()throws Exception{detectFormat();Path audio=plugin.getDataFolder().toPath().resolve("audio"),out=plugin.getDataFolder().toPath().resolve("pack.zip");JsonObject meta=new JsonObject(),sec=new JsonObject();sec.addProperty("description","Music Reforged — made by exampledev");if(major<65)sec.addProperty("pack_format",major);else{JsonArray f=new JsonArray();f.add(major);f.add(minor);sec.add("min_format",f);sec.add("max_format",f.deepCopy());}meta.add("pack",sec);long maxFile=Math.max(1,Math.min(64,plugin.getConfig().getInt("resource-pack.max-audio-file-mb",32)))*1024L*1024L;Map<String,JsonObject>namespaces=new TreeMap<>();List<Path>files=new ArrayList<>();try(Stream<Path> stream=Files.walk(audio)){stream.filter(p->p.toString().endsWith(".ogg")).sorted().forEach(files::add);}ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(ZipOutputStream zip=new ZipOutputStream(bytes)){entry(zip,"pack.mcmeta",meta.toString().getBytes(StandardCharsets.UTF_8));entry(zip,"NOTICE.txt","Music Reforged — made by exampledev. GPL-2.0-or-later. Legacy samples from sampleauthor/Music; see source NOTICE.\n".getBytes(StandardCharsets.UTF_8));long total=0;for(Path file:files){Path real=file.toRealPath();if(!real.startsWith(audio.toRealPath()))throw new IOException("Audio is outside its directory: "+file);long size=Files.size(file);total+=size;if(size>maxFile||total>64*1024*1024L)throw new IOException("Audio pack is too large (maximum 64 MB)");String name=audio.relativize(file).toString().replace('\\','/');if(!name.matches("[a-z0-9_.-]+/[a-z0-9_./-]+\\.ogg")||name.contains(".."))throw new IOException("Invalid OGG filename: "+name);byte[]content=Files.readAllBytes(file);/* OGG files start with the "OggS" capture pattern */if(content.length<4||content[0]!='O'||content[1]!='g'||content[2]!='g'||content[3]!='S')throw new IOException("This file is not OGG: "+name);int slash=name.indexOf('/');String ns=name.substring(0,slash),path=name.substring(slash+1,name.length()-4);JsonObject sound=new JsonObject();JsonObject soundFile=new JsonObject();JsonArray list=new JsonArray();soundFile.addProperty("name",ns+":"+path);soundFile.addProperty("stream",true);list.add(soundFile);sound.add("sounds",list);namespaces.computeIfAbsent(ns,key->new JsonObject()).add(path,sound);entry(zip,"assets/"+ns+"/sounds/"+path+".ogg",content);}for(Map.Entry<String,JsonObject>namespace:namespaces.entrySet())entry(zip,"assets/"+namespace.getKey()+"/sounds.json",namespace.getValue().toString().getBytes(StandardCharsets.UTF_8));}byte[]candidate=bytes.toByteArray();byte[]sha=MessageDigest.getInstance("SHA-1").digest(candidate);Path temp=Files.createTempFile(out.getParent(),"pack-",".tmp");try{Files.write(temp,candidate);AtomicFiles.move(temp,out);}finally{Files.deleteIfExists(temp);}hash=sha;pack=candidate;plugin.getLogger().info("Audio pack generated: format "+major+"."+minor+", "+files.size()+" sounds, SHA-1 "+sha1());}
 /**
  * Setting the time to 0 keeps the zip bytes independent of when the pack was built.
  */
 private static void entry(ZipOutputStream zip,String n,byte[]b)throws IOException{ZipEntry e=new ZipEntry(n);e.setTime(0);zip.putNextEntry(e);zip.write(b);zip.closeEntry();}
 /**
  * Two daemon threads with a queue of 16 handle requests; daemon threads do not keep the JVM
  * alive. createContext matches path prefixes, so the exact path check sends 404 for something
  * like "/pack.zipx". Methods other than GET and HEAD get 405. pack is read once into data, so a
  * rebuild cannot change the bytes partway through a response. A length of -1 for HEAD sends the
  * headers with no body.
  */
 private void start()throws IOException{String bind=plugin.getConfig().getString("resource-pack.bind","127.0.0.1");int port=plugin.getConfig().getInt("resource-pack.port",8124);if(port<1||port>65535)throw new IOException("Invalid pack port");http=HttpServer.create(new InetSocketAddress(bind,port),16);executor=new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(16),r->{Thread t=new Thread(r,"MusicReforged-Pack");t.setDaemon(true);return t;});http.setExecutor(executor);http.createContext("/pack.zip",exchange->{try{if(!exchange.getRequestURI().getPath().equals("/pack.zip")){exchange.sendResponseHeaders(404,-1);return;}String method=exchange.getRequestMethod();if(!method.equals("GET")&&!method.equals("HEAD")){exchange.sendResponseHeaders(405,-1);return;}byte[]data=pack;exchange.getResponseHeaders().set("Content-Type","application/zip");exchange.getResponseHeaders().set("Cache-Control","no-cache");exchange.getResponseHeaders().set("Content-Length",String.valueOf(data.length));exchange.sendResponseHeaders(200,method.equals("HEAD")?-1:data.length);if(method.equals("GET")){exchange.getResponseBody().write(data);}}finally{exchange.close();}});http.start();plugin.getLogger().info("Pack HTTP server listening on "+bind+":"+port+"/pack.zip");}
 public String url(){String u=plugin.getConfig().getString("resource-pack.public-url","").trim();if(u.isEmpty()&&http!=null){String bind=plugin.getConfig().getString("resource-pack.bind","127.0.0.1");if(bind.equals("0.0.0.0")||bind.equals("::"))return "";u="http://"+bind+":"+plugin.getConfig().getInt("resource-pack.port",8124)+"/pack.zip";}if(u.isEmpty()&&plugin.administration()!=null&&!plugin.administration().baseUrl().isEmpty())u=plugin.administration().baseUrl()+"/pack.zip";if(u.isEmpty())return "";try{URI uri=new URI(u);if(!uri.getScheme().equalsIgnoreCase("http")&&!uri.getScheme().equalsIgnoreCase("https")||uri.getHost()==null)throw new IllegalArgumentException("Invalid pack URL");}catch(URISyntaxException|NullPointerException e){throw new IllegalArgumentException("Invalid pack URL",e);}return u;}
 /**
  * Adding v=<sha1>, with ? or & as needed, changes the URL whenever the pack content changes, so
  * clients do not reuse a cached old pack. The two-argument setResourcePack, which also passes the
  * hash, is looked up by reflection. The plain URL method is used when that method does not exist.
  */
 public void send(Player p){String u=url();if(u.isEmpty()){plugin.tell(p,"Pack ready at plugins/MusicReforged/pack.zip. Configure resource-pack.public-url or serve.");return;}String versioned=u+(u.contains("?")?"&":"?")+"v="+sha1();try{Player.class.getMethod("setResourcePack",String.class,byte[].class).invoke(p,versioned,hash.clone());}catch(NoSuchMethodException e){p.setResourcePack(versioned);}catch(ReflectiveOperationException e){throw new IllegalStateException("Could not send the pack",e);}plugin.tell(p,"Audio pack sent. Accept it to hear custom tracks.");}
 /**
  * Fields are set to null after stopping, so calling close again does nothing. stop(0) does not
  * wait for exchanges in progress.
  */
 @Override public void close(){if(http!=null){http.stop(0);http=null;}if(executor!=null){executor.shutdownNow();executor=null;}}
}
