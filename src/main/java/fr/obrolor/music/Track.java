/*
 * Validated description of one playable sound: id, namespaced sound key, duration and segment
 * count, with conversion to game ticks and to per-segment tracks.
 */
package fr.obrolor.music;

import java.util.Locale;

public final class Track {
    public final String id; public final String sound; public final double seconds; public final boolean custom; public final int segments;
    public Track(String id,String sound,double seconds){this(id,sound,seconds,0);}
    public Track(String id,String sound,double seconds,int segments){
        if(id==null||!id.matches("[A-Za-z0-9 _-]{1,80}"))throw new IllegalArgumentException("Invalid track name");
        if(sound==null||!sound.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+")||sound.contains(".."))throw new IllegalArgumentException("Invalid sound key");
        if(!Double.isFinite(seconds)||seconds<.05||seconds>86400)throw new IllegalArgumentException("Duration: 0.05 to 86400 seconds");
        // A key without a namespace gets minecraft:, so song becomes minecraft:song.
        this.id=id;this.sound=sound.indexOf(':')<0?"minecraft:"+sound:sound;this.seconds=seconds;
        this.custom=!this.sound.startsWith("minecraft:music_disc.")&&!this.sound.startsWith("minecraft:records.");
        if(segments<0||segments>14400)throw new IllegalArgumentException("Invalid segment count");
        this.segments=segments;
    }
    /**
     * Rounds up: 2.01 seconds is 40.2 ticks, giving 41.
     */
    public long ticks(){return (long)Math.ceil(seconds*20);}
    public String key(){return id.toLowerCase(Locale.ROOT);}
    /**
     * Each segment is a 0.25 second track of 5 ticks whose sound, for index 7, is
     * minecraft:song_segments/00007.
     */
    public Track segment(int index){return new Track(id,sound+"_segments/"+String.format(Locale.ROOT,"%05d",index),.25);}
}
