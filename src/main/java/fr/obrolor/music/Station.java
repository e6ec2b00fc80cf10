/*
 * Steps one station's queue forward, one tick call at a time, choosing the next playable entry and
 * counting down its length; generation changes whenever the playing track changes or the station
 * is reset.
 */
package fr.obrolor.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class Station {
    public final int id; public UUID owner; public String name; public final List<String> queue=new ArrayList<>();
    public boolean shuffle,paused; public int radius=64; private int index=-1; private long remaining,generation; private Track current;
    public Station(int id,UUID owner){ if(id<0||owner==null) throw new IllegalArgumentException("Invalid station"); this.id=id;this.owner=owner;name="Station "+id; }
    public Track current(){return current;} public int index(){return index;} public long generation(){return generation;} public long remaining(){return remaining;}
    public void reset(){current=null;index=-1;remaining=0;generation++;}
    public void skip(){remaining=0;}
    /**
     * Returns true only on the call that starts a track.
     */
    public boolean tick(Map<String,Track> library,Random random){
        if(paused||queue.isEmpty()){if(current!=null){current=null;generation++;}return false;}
        // With remaining at 3, the next two calls return false and the third picks a track; at
        // zero, as after skip or reset, the call advances at once.
        if(remaining>0&&--remaining>0)return false;
        int next=shuffle?random.nextInt(queue.size()):(index+1)%queue.size();
        // Checks at most queue.size() entries, wrapping, and skips ids missing from the library.
        for(int attempts=0;attempts<queue.size();attempts++){Track candidate=library.get(queue.get(next).toLowerCase(Locale.ROOT));if(candidate!=null){index=next;current=candidate;remaining=candidate.ticks();generation++;return true;}next=(next+1)%queue.size();}
        // Nothing playable, so the next attempt comes on the 20th following call.
        if(current!=null)generation++; current=null; remaining=20; return false;
    }
}
