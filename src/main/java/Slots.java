    public class Slots{
        int count, index, capacity;


        /**
         * Starts empty at index 0 with a capacity of 8.
         */
        Slots(){
            index = 0;
            capacity = 8;
            count = 0;
        } // Slots

    }
