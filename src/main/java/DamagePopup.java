    public class DamagePopup{
        int rise, value, life;


        /**
         * Starts at value 0, not risen, with a life of 8.
         */
        DamagePopup(){
            value = 0;
            life = 8;
            rise = 0;
        } // DamagePopup

    }
