package com.ixvodex.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int veh_car_front = 2131165314;
        public static int veh_car_side = 2131165315;
        public static int veh_helmet_top = 2131165316;
        public static int veh_jetski_side = 2131165317;
        public static int veh_scooter_dash = 2131165318;
        public static int veh_scooter_front = 2131165319;
        public static int veh_scooter_rear = 2131165320;
        public static int veh_scooter_side = 2131165321;
        public static int veh_scooter_side_r = 2131165322;
        public static int veh_scooter_top = 2131165323;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int card = 2131034157;
        public static int ok = 2131034193;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }

    public static final class style {
        private style() {}

        public static int Theme_IxvoDex = 2131624202;
    }
}
