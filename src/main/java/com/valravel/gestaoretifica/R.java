package com.valravel.gestaoretifica;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0b0000;
    }
}
