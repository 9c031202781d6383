package kr.misalix.podo;

public final class R {
    public static final class drawable {
        public static final int podo = 0x7f010000;
    }
}
