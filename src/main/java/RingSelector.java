/*
 * Tracks a cursor over a fixed number of entries and moves it circularly, skipping entries that
 * are disabled or locked.
 */
import javax.microedition.lcdui.Font;

public class RingSelector{
    int  current;
    int  size;

    boolean[] enabled;
    boolean[] locked;
    Font font;

    public RingSelector(int numberOfModules){
        size = numberOfModules;
        current = 0;

        enabled = new boolean[size];
        locked = new boolean[size];
        for(int i=0; i<size; i++){
            enabled[i]=true;
            locked[i]=false;
        }


    }



    // Moves forward to the next enabled, unlocked entry, wrapping around.
    public int scrollDown(){

        int target;
        int i = 1;
    // Offsets 1 through size visit every other entry once and then the current one; if none
    // qualifies, current stays put. With size 4 and current 3, offset 1 wraps to 0.
    while(i <= size)
        {
            target = (current + i) % size;
            if(enabled[target] && (!locked[target]))
            {
                current = target;
                break;
            }
            i = i + 1;
        }
    return current;
    }
    public int getSelectedIndex(){
        return current;
    }
    // Moves back to the previous enabled, unlocked entry, wrapping around.
    public int scrollUp(){
        int target;
        int i = 1;

while(i <= size)
        {
            // Adding size before the modulo keeps the index non-negative: from 0 with size 4,
            // offset 1 gives 3.
            target = (current - i + size) % size;
            if(enabled[target] && (!locked[target]))
            {
                current = target;
                break;
            }
            i = i + 1;
        }

    return  current;
    }

} // RingSelector
